package com.oracle.sgd.webserver.rws.security;

import java.security.SecureRandom;
import java.util.Random;

public final class CsrfTokenFactory {

	// Characters that need no escaping in XML or in a form value
	private static final String TOKEN_CHARACTERS =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private static final Random rand = new SecureRandom();

	/**
	 * Creates a new random token of the given number of characters
	 */
	public static CsrfToken generateToken(int length) {
		StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			builder.append(TOKEN_CHARACTERS.charAt(rand.nextInt(TOKEN_CHARACTERS.length())));
		}
		return new CsrfToken(builder.toString());
	}

	private CsrfTokenFactory() {
	}
}
