/*
 * Stand-in for the backend server's web-services API (the real server is not part of this project):
 * the members that the webapp calls, served by the in-memory InMemoryBackend.
 */
package com.tarantella.tta.webservices;

import java.rmi.RemoteException;

public interface ITarantellaWebtopSession {

    String authenticate(String username, String password, String clientId, String locale) throws RemoteException;

    String lookupSession(String sessionCookie, String[] desiredAttributes) throws RemoteException;

    String endSession(String sessionCookie, boolean logout) throws RemoteException;

    String adminSearchSession(String sessionCookie, String searchSpec, String[] desiredAttributes) throws RemoteException;
}
