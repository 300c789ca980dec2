/*
 * Checks that getFaultDetails takes the code and reason from a TTAException, and gives "unknown"
 * for both for any other RemoteException, even one that has a message.
 */
package com.oracle.sgd.webserver.rws.utilities;

import static org.junit.Assert.assertEquals;

import com.tarantella.tta.webservices.TTAException;

import java.rmi.RemoteException;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void faultDetailsComeFromTheFault() {
        assertEquals("Code: Client.InvalidSessionCookie, Reason: expired",
                     Utils.getFaultDetails(new TTAException("Client.InvalidSessionCookie", "expired")));
        assertEquals("Code: unknown, Reason: unknown", Utils.getFaultDetails(new RemoteException("down")));
    }
}
