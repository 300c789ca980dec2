/*
 * Checks ConcurrentDigestCache as a map keyed by strings, and that its constructor rejects a salt
 * length of zero and an unknown digest algorithm with IllegalArgumentException.
 */
package com.oracle.sgd.webserver.rws.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConcurrentDigestCacheTest {

    @Test
    public void entriesAreFoundThroughTheSaltedDigest() {
        ConcurrentDigestCache<String> cache = new ConcurrentDigestCache<String>();
        // As with Map.put, adding a new key returns null.
        assertNull(cache.put("alice", "one"));
        assertTrue(cache.containsKey("alice"));
        assertFalse(cache.containsKey("bob"));
        assertEquals("one", cache.get("alice"));
        // remove returns the value that was removed.
        assertEquals("one", cache.remove("alice"));
        assertFalse(cache.containsKey("alice"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void zeroSaltLengthIsRejected() {
        new ConcurrentDigestCache<String>("SHA-256", 0);
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownDigestIsRejected() {
        // An unknown algorithm name is reported as IllegalArgumentException.
        new ConcurrentDigestCache<String>("NO-SUCH-DIGEST", 64);
    }
}
