package de.solnotor.bpc.core.service;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.LongPredicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Identifies the owner of an index lock document to detect stale locks. The owner is defined by the host name and the process id, respectively
 * the JVM start time (to safely detect reused process ids).
 */
class IndexLockOwner {

    private static final Logger LOGGER = LogManager.getLogger(IndexLockOwner.class);

    /**
     * The maximum lock age. If exceeded, the lock document is deemed stale (e.g. because it could not be removed due to a crash).
     */
    static final Duration MAX_LOCK_AGE = Duration.ofMinutes(30);

    private static final String META_HOSTNAME = "lock_owner_hostname";
    private static final String META_PID = "lock_owner_pid";
    private static final String META_JVM_START_TIME = "lock_owner_jvm_start_time";

    private final String hostname;
    private final long pid;
    /**
     * Together with the pid, this tells a restarted JVM that reused the same pid apart from the
     * earlier one.
     */
    private final long jvmStartTime;

    IndexLockOwner(String hostname, long pid, long jvmStartTime) {
        this.hostname = hostname;
        this.pid = pid;
        this.jvmStartTime = jvmStartTime;
    }

    /**
     * @return The {@link IndexLockOwner} identifying the current JVM.
     */
    static IndexLockOwner current() {
        return new IndexLockOwner(determineHostname(), ProcessHandle.current().pid(), ManagementFactory.getRuntimeMXBean().getStartTime());
    }

    private static String determineHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            LOGGER.warn("Could not determine the host name. Stale index locks of this host will only be detected by their age.", ex);
            // With a null host name, considersStale skips the same-host checks and relies only on
            // lock age.
            return null;
        }
    }

    String getHostname() {
        return hostname;
    }

    long getPid() {
        return pid;
    }

    long getJvmStartTime() {
        return jvmStartTime;
    }

    /**
     * Serializes the owner to add it to the lock document as meta data.
     */
    Map<String, Object> toMetaData() {
        Map<String, Object> meta = new HashMap<>();
        meta.put(META_HOSTNAME, hostname);
        meta.put(META_PID, pid);
        meta.put(META_JVM_START_TIME, jvmStartTime);
        return meta;
    }

    /**
     * Deserializes the owner from the meta data section of the lock document.
     *
     * @param meta The deserialized meta data.
     * @return The {@link IndexLockOwner}, or {@code null} if not set or invalid.
     */
    static IndexLockOwner fromMetaData(Map<String, Object> meta) {
        if (meta == null) {
            return null;
        }
        // The pid and start time are required, and any Number type is accepted, so Integer and
        // Long values both work. The host name may be missing.
        if (!(meta.get(META_PID) instanceof Number lockPid)) {
            return null;
        }
        if (!(meta.get(META_JVM_START_TIME) instanceof Number lockJvmStartTime)) {
            return null;
        }
        // A host name value that is not a String makes this cast throw ClassCastException.
        return new IndexLockOwner((String) meta.get(META_HOSTNAME), lockPid.longValue(), lockJvmStartTime.longValue());
    }

    /**
     * Determines whether a lock is considered stale and may be removed.
     *
     * A lock held by this owner itself is never stale. A lock is stale if it was created on this host by an earlier JVM with the same pid
     * (because the JVM crashed and restarted reusing the same pid), if it was created on this host by a process that is no longer running,
     * or if it is older than {@link #MAX_LOCK_AGE}. The age check is a last resort: It also covers locks whose owner information could not be read.
     *
     * @param lockOwner         The owner recorded on the lock document, or {@code null}.
     * @param lockCreationMillis Creation time of the lock as of epoch milliseconds.
     * @param nowMillis         Current time as of epoch milliseconds.
     * @param isProcessAlive    Checks whether a process with the given pid is alive on this host.
     */
    boolean considersStale(IndexLockOwner lockOwner, long lockCreationMillis, long nowMillis, LongPredicate isProcessAlive) {
        if (lockOwner != null) {
            // An equal owner has the same host, pid and start time, which means the lock belongs
            // to this JVM.
            if (this.equals(lockOwner)) {
                return false;
            }
            if (hostname != null && hostname.equals(lockOwner.hostname)) {
                // Both branches apply only on the same host, since a pid means something only
                // locally. A matching pid here implies a different start time, so the lock comes
                // from an earlier JVM.
                if (pid == lockOwner.pid || !isProcessAlive.test(lockOwner.pid)) {
                    return true;
                }
            }
        }
        // Example: a lock created 31 minutes ago gives 1,860,000 > 1,800,000 and is stale; one
        // exactly 30 minutes old is not.
        return nowMillis - lockCreationMillis > MAX_LOCK_AGE.toMillis();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IndexLockOwner other)) {
            return false;
        }
        // A null host name equals only another null host name.
        return pid == other.pid && jvmStartTime == other.jvmStartTime && Objects.equals(hostname, other.hostname);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hostname, pid, jvmStartTime);
    }

    @Override
    public String toString() {
        return "IndexLockOwner{hostname=" + hostname + ", pid=" + pid + ", jvmStartTime=" + jvmStartTime + '}';
    }
}
