/*
 * Stand-in for the backend server's web-services API (the real server is not part of this project):
 * the members that the webapp calls, served by the in-memory InMemoryBackend.
 */
package com.tarantella.tta.webservices;

import java.rmi.RemoteException;

public interface ITarantellaEmulatorSession {

    String search(String sessionCookie, String searchSpec, String[] desiredAttributes) throws RemoteException;
}
