// Stand-in for the Sesame bridge library (ninja.sesame.lib.bridge.v1), which talks to the separate
// Sesame app and which no registry serves. The answer to one search: iter grows with each search.
package ninja.sesame.lib.bridge.v1;

import java.util.List;

public class SearchResults {
    public final long iter;
    public final String queryTerm;
    public final List<SesameShortcut> shortcutResults;
    public final List<SesameShortcut> suggestions;

    public SearchResults(long iter, String queryTerm, List<SesameShortcut> shortcutResults,
                         List<SesameShortcut> suggestions) {
        this.iter = iter;
        this.queryTerm = queryTerm;
        this.shortcutResults = shortcutResults;
        this.suggestions = suggestions;
    }
}
