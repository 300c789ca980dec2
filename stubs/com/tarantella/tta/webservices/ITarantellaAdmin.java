/*
 * Stand-in for the backend server's web-services API (the real server is not part of this project):
 * the members that the webapp calls, served by the in-memory InMemoryBackend.
 */
package com.tarantella.tta.webservices;

import java.rmi.RemoteException;

public interface ITarantellaAdmin {

    String runCommand(String sessionCookie, String command, String subCommand, String[] parameters) throws RemoteException;
}
