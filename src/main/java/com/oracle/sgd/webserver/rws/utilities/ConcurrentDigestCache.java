package com.oracle.sgd.webserver.rws.utilities;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Thread-safe map wrapper that uses salted key values by applying a message digest function
 */
public class ConcurrentDigestCache<T> {
	protected static final String DEFAULT_DIGEST = "SHA-256";
	protected static final int DEFAULT_SALT_LENGTH = 64;

	protected final ConcurrentMap<String, T> cache;
	protected final MessageDigest digester;
	protected final String salt;

	/**
	 *  Creates a map with values indexed using a SHA-256 digest with a 64-byte salt
	 */
	public ConcurrentDigestCache() {
		this(ConcurrentDigestCache.DEFAULT_DIGEST, ConcurrentDigestCache.DEFAULT_SALT_LENGTH);
	}

	/**
	 *  Creates a map with values indexed using the specified digest algorithm with a random salt
	 *  @param digestAlgorithm  The MessageDigest algorithm to apply to the key value
	 *  @param saltLength  The length in bytes of a random salt to be used for the key value
	 *  @throws IllegalArgumentException  If the salt length is not greater than zero, or
	 *               the digest algorithm is not supported
	 */
	public ConcurrentDigestCache(String digestAlgorithm, int saltLength)
	throws IllegalArgumentException {
		this.cache = new ConcurrentHashMap<String, T>();

		// Zero or negative lengths are rejected before the digest algorithm is looked up.
		if (saltLength <= 0) {
			throw new IllegalArgumentException("Salt length must be a postive integer");
		}

		try {
			this.digester = MessageDigest.getInstance(digestAlgorithm);
		} catch(NoSuchAlgorithmException e) {
			throw new IllegalArgumentException("No Provider supports the message digest algorithm specified", e);
		}

		// Create a secure random salt for the instance
		Random rand = new SecureRandom();
		// Each instance draws its own random salt, so the same key gives different map keys in
		// different instances. Entries can only be found through the instance that stored them.
		byte[] saltBytes = new byte[saltLength];
		rand.nextBytes(saltBytes);

		this.salt = new String(saltBytes);
	}

	public T put(String key, T value) {
		String digestedKey = this.createSaltedDigest(key);
		return this.cache.put(digestedKey, value);
	}

	public T get(String key) {
		String digestedKey = this.createSaltedDigest(key);
		return this.cache.get(digestedKey);
	}

	public boolean containsKey(String key) {
		String digestedKey = this.createSaltedDigest(key);
		return this.cache.containsKey(digestedKey);
	}

	public T remove(String key) {
		String digestedKey = this.createSaltedDigest(key);
		return this.cache.remove(digestedKey);
	}

	/**
	 * Every put, get, containsKey and remove passes through here, so all of them share the lock on
	 * the single digester.
	 */
	protected String createSaltedDigest(String key) {
		// MessageDigest keeps internal state and is not safe for concurrent use
		synchronized (this.digester) {
			// Hashes key plus salt once, then re-hashes the result 1000 more times, giving 1001
			// digests per lookup. digest() resets the digester after each call, so no state
			// carries over between lookups.
			byte[] digest = this.digester.digest((key + this.salt).getBytes());

			for(int i = 0; i < 1000; i++) {
				digest = this.digester.digest(digest);
			}

			return new String(digest);
		}
	}
}
