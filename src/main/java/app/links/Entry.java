package app.links;

/**
 * An entry named by its id. Subclasses decide equality, hash and text.
 */
public class Entry {
    public final String id;

    public Entry(String id) {
        this.id = id;
    }
}
