package com.ibm.security.krb5.internal.rcache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.internal.Config;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ReplayCacheTest {

    /**
     * Adding an entry purges by the clock skew of the configuration, whose
     * properties are read by hidden names: the job stops at Config.
     */
    @Test
    void addingAnEntryStopsAtTheConfiguration() {
        ReplayCache cache = new ReplayCache();
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> cache.addEntry("alice@EXAMPLE.COM", new ReplayEntry(System.currentTimeMillis(), 17)));
        // The exception must come from inside a Config constructor, so any other
        // IllegalArgumentException from addEntry still fails the test.
        assertTrue(Arrays.stream(e.getStackTrace()).anyMatch(
                f -> f.getClassName().equals(Config.class.getName()) && f.getMethodName().equals("<init>")));
    }

    @Test
    void olderAuthenticatorsAreKeptNewestFirst() {
        PrincipalReplayList list = new PrincipalReplayList("alice@EXAMPLE.COM", new ReplayCache());
        long now = System.currentTimeMillis();
        // The first two entries share a timestamp and the third is one second older. The expected
        // list is the insertion order, so the equal-time pair must keep the order in which it was
        // added.
        ReplayEntry[] entries = {new ReplayEntry(now, 17), new ReplayEntry(now, 5), new ReplayEntry(now - 1000, 17)};
        for (ReplayEntry e : entries) {
            try {
                list.addAndPurge(e);
            } catch (IllegalArgumentException stop) {
                // the purge after the insert stops at Config (see above)
            }
        }
        // Arrays.asList(...).equals only matches another List, so the replay list must behave as a
        // List in entry order.
        assertEquals(Arrays.asList(entries), list);
    }
}
