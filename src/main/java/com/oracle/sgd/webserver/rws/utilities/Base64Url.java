package com.oracle.sgd.webserver.rws.utilities;

import java.util.Base64;

/**
 * Decodes the URL-safe Base64 form of path parameters, padded or not
 */
public class Base64Url {

	/**
	 * @throws IllegalArgumentException  If the value is not valid URL-safe Base64
	 */
	public static byte[] decode(String value) {
		return Base64.getUrlDecoder().decode(value);
	}
}
