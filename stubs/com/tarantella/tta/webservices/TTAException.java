/*
 * Stand-in for the backend server's web-services API (the real server is not part of this project):
 * the members that the webapp calls, served by the in-memory InMemoryBackend.
 */
package com.tarantella.tta.webservices;

import java.rmi.RemoteException;

/**
 * A fault answered by the backend, such as Client.InvalidSessionCookie
 */
public class TTAException extends RemoteException {

    private final String faultCode;
    private final String faultString;

    public TTAException(String faultCode, String faultString) {
        super(faultString);
        this.faultCode = faultCode;
        this.faultString = faultString;
    }

    public String getFaultCode() {
        return faultCode;
    }

    public String getFaultString() {
        return faultString;
    }
}
