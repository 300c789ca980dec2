/*
 * Counts datastore objects for a root name, search spec and depth taken from the GET path. A
 * request without the session cookie is rejected with 400 before anything is decoded. Root name
 * and search spec arrive Base64Url-encoded and are decoded into strings. Depth is passed through
 * as a string without checks. The datastore service from the service locator does the count, and
 * its XML string is returned; a RemoteException is logged and becomes a 500.
 */
package com.oracle.sgd.webserver.rws.resources;

import com.oracle.sgd.webserver.rws.utilities.Base64Url;
import com.oracle.sgd.webserver.rws.utilities.Utils;
import com.tarantella.tta.webservices.ITarantellaDatastore;
import com.tarantella.tta.webservices.ServiceLocatorHolder;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("datastore")
public class Datastore {

    private final static Logger logger = Logger.getLogger(Datastore.class.getName());

    @Context
    private UriInfo uriContext;

    @Context
    private HttpServletRequest servletRequest;

    @GET
    @Path("count/root_name/{root_name}/search_spec/{search_spec}/depth/{depth}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.TEXT_XML)
    public String count(@CookieParam("scottasessioncookie") Cookie cookie,
                        @PathParam("root_name") String rootName,
                        @PathParam("search_spec") String searchSpec,
                        @PathParam("depth") String depth) {

        // The client description is computed once and reused in every log entry for this request.
        String client = Utils.getClientDetails(servletRequest);
        logger.log(Level.FINER,
                   "Received datastore/count request from {0} with root_name={1}, search_spec={2}, depth={3}",
                   new Object[]{client, rootName, searchSpec, depth});

        if(cookie == null) {
            logger.log(Level.INFO,
                       "Invalid datastore/count request received from {0}. No session cookie was present.",
                       client);
            throw new ClientErrorException(Response.Status.BAD_REQUEST);
        }

        // new String(byte[]) uses the platform default charset. Decoding happens outside the try,
        // so anything it throws is not turned into the 500 below.
        String decodedRootName = new String(Base64Url.decode(rootName));
        String decodedSearchSpec = new String(Base64Url.decode(searchSpec));

        try {
            // The service is looked up per request from the locator rather than held in a field.
            ITarantellaDatastore datastore = ServiceLocatorHolder.getLocator().getDatastore();
            logger.log(Level.INFO,
                       "Invoking datastore/count on behalf of {0} with root_name={1}, search_spec={2}, depth={3}",
                       new Object[]{client, decodedRootName, decodedSearchSpec, depth});

            // The session cookie value is the first argument, followed by the decoded root name,
            // decoded search spec and raw depth.
            return datastore.count(cookie.getValue(),
                                   decodedRootName,
                                   decodedSearchSpec,
                                   depth);
        } catch(RemoteException e) {
            logger.log(Level.INFO, 
                       "An error occurred invoking datastore/count on behalf of {0}. {1}", 
                       new Object[]{client, Utils.getFaultDetails(e)});
            throw new ServerErrorException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }
}
