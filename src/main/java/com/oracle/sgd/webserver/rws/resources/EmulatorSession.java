/*
 * Searches emulator sessions using a Base64Url-encoded search spec from the path and a list of
 * attributes to return from the query string. Both the session cookie and the desired_attribute
 * list are required, and either being absent gives 400 before the spec is decoded. The decoded
 * spec and the attributes, as an array, go to the emulator-session service from the service
 * locator. Its XML string is returned as the body, and a RemoteException is logged and mapped to
 * 500.
 */
package com.oracle.sgd.webserver.rws.resources;

import com.oracle.sgd.webserver.rws.utilities.Base64Url;
import com.oracle.sgd.webserver.rws.utilities.Utils;
import com.tarantella.tta.webservices.ITarantellaEmulatorSession;
import com.tarantella.tta.webservices.ServiceLocatorHolder;

import java.rmi.RemoteException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.CookieParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("emulator_session")
public class EmulatorSession {

    private final static Logger logger = Logger.getLogger(EmulatorSession.class.getName());

    @Context
    private UriInfo uriContext;

    @Context
    private HttpServletRequest servletRequest;

    @GET
    @Path("search/search_spec/{search_spec}")
    @Produces(MediaType.TEXT_XML)
    public String search(@CookieParam("scottasessioncookie") Cookie cookie,
                         @PathParam("search_spec") String searchSpec,
                         @QueryParam("desired_attribute") List<String> desiredAttributes) {

        String client = Utils.getClientDetails(servletRequest);
        logger.log(Level.FINER,
                   "Received emulator_session/search request from {0} with search_spec={1}, desired_attributes={2}",
                   new Object[]{client, searchSpec, desiredAttributes});

        if(cookie == null) {
            logger.log(Level.INFO,
                       "Invalid emulator_session/search request received from {0}. No session cookie was present.",
                       client);
            throw new ClientErrorException(Response.Status.BAD_REQUEST);
        }
        // The list is checked only for null, so an empty list passes and is sent as a zero-length
        // array.
        if(desiredAttributes == null) {
            logger.log(Level.INFO,
                       "Invalid emulator_session/search request received from {0}. No desired attributes present.",
                       client);
            throw new ClientErrorException(Response.Status.BAD_REQUEST);
        }

        // The platform default charset turns the decoded bytes into text, and this runs outside
        // the try, so its failures are not mapped to 500.
        String decodedSearchSpec = new String(Base64Url.decode(searchSpec));

        try {
            ITarantellaEmulatorSession emulatorSession = ServiceLocatorHolder.getLocator().getEmulatorSession();
            logger.log(Level.INFO,
                       "Invoking emulator_session/search on behalf of {0} with search_spec={1}, desired_attributes={2}",
                       new Object[]{client, decodedSearchSpec, desiredAttributes});

            // The attribute order in the array matches the order the query parameters were
            // received.
            return emulatorSession.search(cookie.getValue(), 
                                          decodedSearchSpec, 
                                          desiredAttributes.toArray(new String[0]));            
        } catch(RemoteException e) {
            logger.log(Level.INFO,
                       "An error occurred invoking emulator_session/search on behalf of {0}. {1}",
                       new Object[]{client, Utils.getFaultDetails(e)});
            throw new ServerErrorException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }
}
