/*
 * Stand-in for the backend server's web-services API (the real server is not part of this project):
 * the members that the webapp calls, served by the in-memory InMemoryBackend.
 */
package com.tarantella.tta.webservices;

import java.rmi.RemoteException;

public interface ITarantellaDatastore {

    String count(String sessionCookie, String rootName, String searchSpec, String depth) throws RemoteException;
}
