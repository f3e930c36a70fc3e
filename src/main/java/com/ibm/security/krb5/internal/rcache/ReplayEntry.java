package com.ibm.security.krb5.internal.rcache;

/**
 * An authenticator seen by a server: its client time (milliseconds) and
 * microseconds. Two entries are the same authenticator when both agree.
 */
public class ReplayEntry {

    /**
     * The fields are public and mutable. Changing one after the entry is in a hash set or map
     * changes its hash.
     */
    public long time;
    public int usec;

    public ReplayEntry(long time, int usec) {
        this.time = time;
        this.usec = usec;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ReplayEntry)) {
            return false;
        }
        ReplayEntry e = (ReplayEntry) o;
        return time == e.time && usec == e.usec;
    }

    public int hashCode() {
        // Folds the 64-bit time into 32 bits and then mixes in usec, so entries that are equal get
        // equal hashes.
        return (int) (time ^ (time >>> 32)) * 31 + usec;
    }
}
