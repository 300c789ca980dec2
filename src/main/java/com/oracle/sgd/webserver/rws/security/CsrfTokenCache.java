package com.oracle.sgd.webserver.rws.security;

import com.oracle.sgd.webserver.rws.utilities.ConcurrentDigestCache;

public final class CsrfTokenCache
	extends ConcurrentDigestCache<CsrfToken> {

	private static CsrfTokenCache singletonInstance;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized CsrfTokenCache getInstance() {

		if (CsrfTokenCache.singletonInstance == null) {
			CsrfTokenCache.singletonInstance = new CsrfTokenCache();
			return CsrfTokenCache.singletonInstance;
		} else {
			return CsrfTokenCache.singletonInstance;
		}
	}

	/**
	 * Valid only when a token is stored for this session cookie and equals the client's token; an
	 * unknown session cookie always gives false.
	 */
	public boolean isTokenValid(String sessionCookie, CsrfToken clientToken) {
		CsrfToken storedToken = this.get(sessionCookie);
		if (storedToken != null) {
			return storedToken.equals(clientToken);
		} else {
			return false;
		}
	}

	private CsrfTokenCache() {
		super();
	}
}
