package com.ibm.security.krb5.internal.rcache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class ReplayCacheTest {

    @Test
    void authenticatorSeenTwiceIsFound() {
        ReplayCache cache = new ReplayCache();
        long now = System.currentTimeMillis();
        cache.addEntry("alice@EXAMPLE.COM", new ReplayEntry(now, 17));

        ReplayEntry again = new ReplayEntry(now, 17);
        assertSame(again, cache.find(again, "alice@EXAMPLE.COM"));
        assertNull(cache.find(new ReplayEntry(now, 18), "alice@EXAMPLE.COM"));
        assertNull(cache.find(again, "bob@EXAMPLE.COM"));
    }

    @Test
    void entriesAreKeptNewestFirstAndOldOnesPurged() {
        ReplayCache cache = new ReplayCache();
        long now = System.currentTimeMillis();
        cache.addEntry("alice", new ReplayEntry(now - 1000, 0));
        cache.addEntry("alice", new ReplayEntry(now, 5));
        cache.addEntry("alice", new ReplayEntry(now - 500, 1));
        PrincipalReplayList list = (PrincipalReplayList) cache.get("alice");
        assertEquals(new ReplayEntry(now, 5), list.get(0));
        assertEquals(new ReplayEntry(now - 500, 1), list.get(1));
        assertEquals(3, list.size());

        // older than the 300 second window: dropped when the next entry comes in
        cache.addEntry("alice", new ReplayEntry(now - 400000, 0));
        assertEquals(3, list.size());
        assertNull(cache.find(new ReplayEntry(now - 400000, 0), "alice"));
    }
}
