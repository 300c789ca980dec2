/*
 * Stand-in for the backend server's web-services API (the real server is not part of this project):
 * the members that the webapp calls, served by the in-memory InMemoryBackend.
 */
package com.tarantella.tta.webservices;

public class ServiceLocatorHolder {

    private static final InMemoryBackend locator = new InMemoryBackend();

    public static InMemoryBackend getLocator() {
        return locator;
    }
}
