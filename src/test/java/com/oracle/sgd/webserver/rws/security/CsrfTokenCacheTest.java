/*
 * Uses the shared singleton cache, so the cookie name is chosen not to clash with entries that
 * other tests add. A token is valid only for the cookie it was cached under, and only when its
 * value matches.
 */
package com.oracle.sgd.webserver.rws.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CsrfTokenCacheTest {

    @Test
    public void onlyTheCachedTokenOfTheCookieIsValid() {
        CsrfTokenCache cache = CsrfTokenCache.getInstance();
        cache.put("cookie-of-csrf-test", new CsrfToken("token"));
        assertTrue(cache.isTokenValid("cookie-of-csrf-test", new CsrfToken("token")));
        assertFalse(cache.isTokenValid("cookie-of-csrf-test", new CsrfToken("other")));
        assertFalse(cache.isTokenValid("unknown-cookie", new CsrfToken("token")));
    }
}
