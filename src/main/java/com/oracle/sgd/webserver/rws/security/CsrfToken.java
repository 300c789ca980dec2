package com.oracle.sgd.webserver.rws.security;

/**
 * A CSRF token value, equal to another token with the same value
 */
public final class CsrfToken {

	private final String value;

	/**
	 * Also used by JAX-RS to build a token from a form parameter
	 */
	public CsrfToken(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}

	@Override
	public boolean equals(Object other) {
		return (other instanceof CsrfToken) && this.value.equals(((CsrfToken) other).value);
	}

	@Override
	public int hashCode() {
		return this.value.hashCode();
	}

	@Override
	public String toString() {
		return this.value;
	}
}
