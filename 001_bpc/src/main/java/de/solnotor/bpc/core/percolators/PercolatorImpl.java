/*
 * Identifies a percolator by an index plus a uid string. The uid is either passed in as is, or
 * built from server UUID, session id, component id and custom id, joined by a separator behind a
 * fixed prefix. Each getter splits the uid again on every call and returns null unless the split
 * gives exactly five parts.
 */
package de.solnotor.bpc.core.percolators;

import de.solnotor.bpc.api.Percolator;

import java.util.Objects;

public class PercolatorImpl implements Percolator {

    private static final String UID_PREFIX = "_percolator";
    private static final String SEPARATOR = "@@@";

    private final String index;
    private final String uid;

    public PercolatorImpl(final String index, final String percolatorUID) {
        this.index = index;
        this.uid = percolatorUID;
    }

    public PercolatorImpl(final String index, final String serverUUID, final String sessionId, final String componentId, final String customId) {
        this.index = index;
        // For example, "srv", "s1", "c7", "x" give "_percolator@@@srv@@@s1@@@c7@@@x". Null
        // arguments become the text "null".
        this.uid = UID_PREFIX + SEPARATOR + serverUUID + SEPARATOR + sessionId + SEPARATOR + componentId + SEPARATOR + customId;
    }


    @Override
    public boolean isValid() {
        // Valid means the uid has the prefix and splits into five parts. An id containing "@@@"
        // adds parts. An empty customId leaves a trailing separator that split drops, giving four
        // parts. Either case makes the uid invalid.
        return uid != null && uid.startsWith(UID_PREFIX) && uid.split(SEPARATOR).length == 5;
    }

    @Override
    public String getIndex() {
        return index;
    }

    @Override
    public String getServerUUID() {
        // Only the part count is checked here, not the prefix, so a five-part uid with another
        // first part still yields a server UUID.
        final String[] parts = uid.split(SEPARATOR);
        if (parts.length == 5) {
            return parts[1];
        }
        return null;
    }

    @Override
    public String getSessionId() {
        final String[] parts = uid.split(SEPARATOR);
        if (parts.length == 5) {
            return parts[2];
        }
        return null;
    }

    @Override
    public String getComponentId() {
        final String[] parts = uid.split(SEPARATOR);
        if (parts.length == 5) {
            return parts[3];
        }
        return null;
    }

    @Override
    public String getCustomId() {
        final String[] parts = uid.split(SEPARATOR);
        if (parts.length == 5) {
            return parts[4];
        }
        return null;
    }

    @Override
    public String getUID() {
        return uid;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        PercolatorImpl that = (PercolatorImpl) o;
        // This instance's index and uid must be non-null, since equals is called on them.
        return index.equals(that.index) && uid.equals(that.uid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, uid);
    }

    @Override
    public String toString() {
        return "Percolator{" +
                "index='" + index + '\'' +
                ", uid='" + uid + '\'' +
                '}';
    }
}
