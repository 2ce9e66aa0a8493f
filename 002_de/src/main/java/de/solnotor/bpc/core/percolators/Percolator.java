package de.solnotor.bpc.core.percolators;

/**
 * Represents a percolator document.
 * The data is contained in UID in separate parts separated with the {@link #SEPARATOR} string.
 * <p>
 * The content of the uid field:
 * _percolator@@@{serverUUID}@@@{sessionId}@@@{componentId}@@@{customId}
 *
 * */
public class Percolator {
    private static final String UID_PREFIX = "_percolator";
    /**
     * split() treats this as a regex, but it has no metacharacters, so it matches literally. Any
     * id that itself contains it breaks the five-part layout.
     */
    private static String SEPARATOR = "@@@";
    private String index;
    private String uid;

    /**
     * Create a wildcard query that relates to the indicated session id. Can be used to perform a search query.
     *
     * @param sessionId session id
     * @return wildcard query to find all percolators related to the indicated session id
     * */
    public static String wildcardQuery(String sessionId) {
        // This matches any uid where sessionId is a whole part between two separators, not only in
        // the session position.
        return "*" + SEPARATOR + sessionId +
                SEPARATOR + "*";
    }

    public Percolator(String index, String percolatorUID) {
        this.index = index;
        this.uid = percolatorUID;
    }

    /**
     * A null id becomes the text "null". An empty customId leaves a trailing separator that
     * split() drops, so the uid then has four parts and counts as invalid.
     */
    public Percolator(String index, String serverUUID, String sessionId, String componentId, String customId) {
        this.index = index;
        this.uid = UID_PREFIX +
                SEPARATOR + serverUUID +
                SEPARATOR + sessionId +
                SEPARATOR + componentId +
                SEPARATOR + customId;
    }

    public boolean isValid() {
        return uid != null &&
                uid.startsWith(UID_PREFIX) &&
                uid.split(SEPARATOR).length == 5;
    }

    public String getIndex() {
        return index;
    }

    /**
     * Each getter splits the uid again and returns null unless there are exactly five parts. Part
     * 0 is the prefix.
     */
    public String getServerUUID() {
        String[] parts = uid.split(SEPARATOR);
        if (parts.length == 5) {
            return parts[1];
        }
        return null;
    }

    public String getSessionId() {
        String[] parts = uid.split(SEPARATOR);
        if (parts.length == 5) {
            return parts[2];
        }
        return null;
    }

    public String getComponentId() {
        String[] parts = uid.split(SEPARATOR);
        if (parts.length == 5) {
            return parts[3];
        }
        return null;
    }

    public String getCustomId() {
        String[] parts = uid.split(SEPARATOR);
        if (parts.length == 5) {
            return parts[4];
        }
        return null;
    }

    public String getUID() {
        return uid;
    }

    /**
     * index and uid must be non-null here and in hashCode, because the checker puts percolators
     * into a HashSet.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Percolator that = (Percolator) o;
        return index.equals(that.index) && uid.equals(that.uid);
    }

    @Override
    public int hashCode() {
        int result = index.hashCode();
        result = 31 * result + uid.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Percolator{" +
                "index='" + index + '\'' +
                ", uid='" + uid + '\'' +
                '}';
    }
}
