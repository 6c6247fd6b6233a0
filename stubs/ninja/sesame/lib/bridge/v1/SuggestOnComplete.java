// Stand-in for the Sesame bridge library (ninja.sesame.lib.bridge.v1), which talks to the separate
// Sesame app and which no registry serves. Hears the suggestions that arrive after a search.
package ninja.sesame.lib.bridge.v1;

public interface SuggestOnComplete {
    void onComplete(SearchResults results);
}
