/*
 * Holds one link record: a name and a URL on top of the inherited id. Equality covers all three
 * fields, and the text form is short.
 */
package app.links;

import java.util.Objects;

public final class LinkEntry extends Entry {
    public final String name;
    public final String url;

    public LinkEntry(String id, String name, String url) {
        super(id);
        this.name = name;
        this.url = url;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        // Equality needs the exact same runtime class, so a LinkEntry never equals an instance of
        // another Entry subclass. A null name or url equals only another null.
        if (obj == null || getClass() != obj.getClass()) return false;
        LinkEntry that = (LinkEntry) obj;
        return id.equals(that.id)
                && Objects.equals(name, that.name)
                && Objects.equals(url, that.url);
    }

    @Override
    public final int hashCode() {
        // Hashes id, name and url, the same fields equals compares, so equal entries hash alike. A
        // null field adds 0.
        int result = 17 * 31 + id.hashCode();
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }

    @Override
    public final String toString() {
        // The name is left out of the text form.
        return id + ": url=" + url;
    }
}
