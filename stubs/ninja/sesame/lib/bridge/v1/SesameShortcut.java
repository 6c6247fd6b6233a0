// Stand-in for the Sesame bridge library (ninja.sesame.lib.bridge.v1), which talks to the separate
// Sesame app and which no registry serves. A shortcut as the Sesame app lists it.
package ninja.sesame.lib.bridge.v1;

public class SesameShortcut {
    public final String id;
    /** "deepLink" for links into apps, other types for Sesame's own shortcuts. */
    public final String type;
    public final String label;
    public final String packageName;
    /** The intent of the shortcut as an intent URI. */
    public final String uri;

    public SesameShortcut(String id, String type, String label, String packageName, String uri) {
        this.id = id;
        this.type = type;
        this.label = label;
        this.packageName = packageName;
        this.uri = uri;
    }
}
