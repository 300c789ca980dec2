/*
 * Provides static helpers for the web services layer. isSessionCookieValid asks the webtop session
 * service to look up a cookie and turns one specific fault code into false, while other faults are
 * logged with getFaultDetails and then rethrown. getClientDetails formats a request's remote peer
 * as a single string.
 */
package com.oracle.sgd.webserver.rws.utilities;

import com.tarantella.tta.webservices.ITarantellaWebtopSession;
import com.tarantella.tta.webservices.ServiceLocatorHolder;
import com.tarantella.tta.webservices.TTAException;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;

public class Utils {
    private static final Logger logger =
		Logger.getLogger(Utils.class.getName());

	/* Returns
	 * true if sessionCookie is valid
	 * false if sessionCookie is invalid
	 * Any other fault is logged and rethrown.
	 */
    public static boolean isSessionCookieValid(String sessionCookie) throws RemoteException {
		// This call sits outside the try block, so failures while getting the service propagate
		// without being logged.
		ITarantellaWebtopSession wtSession = ServiceLocatorHolder.getLocator().getWebtopSession();
		try {
			// The lookup's result is ignored; only whether it throws decides the answer.
			wtSession.lookupSession(sessionCookie, new String[0]);
		} catch (RemoteException e) {

			// If the fault.getFaultCode() equals "Client.InvalidSessionCookie", then the session is invalid
			if ((e instanceof TTAException) && "Client.InvalidSessionCookie".equals(((TTAException) e).getFaultCode())) {
				// Only a TTAException with exactly this fault code means the cookie is invalid.
				return false;
			} else { // An other error occurred.
				logger.log(Level.WARNING,
							"A fault occurred whilst validating a session cookie. {0}",
							Utils.getFaultDetails(e));
				throw e;
			}
		}
		return true;
	}

	/* Returns "<contactName>[<contactAddress>:<contactPort>]"
	 *
	 */
	public static String getClientDetails(ServletRequest request) {
		String contactName;
		String contactAddress;
		String contactPort;

		if (request != null) {
			contactName = request.getRemoteHost();
			contactPort = Integer.toString(request.getRemotePort());
			contactAddress = request.getRemoteAddr();
		} else {
			throw new IllegalArgumentException("Invalid request object");
		}

	    return contactName +"[" + contactAddress + ":" + contactPort + "]";
	}

	/* Returns "Code: <faultCode>, Reason: <faultReason>"
	 *
	 */
	public static String getFaultDetails(RemoteException e) {
		String faultCode = "unknown";
		String faultReason = "unknown";

		// Any other RemoteException keeps "unknown" for both the code and the reason.
		if (e instanceof TTAException) {
			faultCode = ((TTAException) e).getFaultCode();
			faultReason = ((TTAException) e).getFaultString();
		}

		return "Code: " + faultCode + ", Reason: " + faultReason;
	}
}
