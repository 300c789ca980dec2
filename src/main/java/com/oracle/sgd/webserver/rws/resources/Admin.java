/*
 * Runs administration commands over REST. Both POST routes hand their arguments to runCommandImpl,
 * and the single-command route passes a null sub-command. runCommandImpl checks the request in a
 * fixed order: a missing session cookie or CSRF token gives 400, and a token the shared
 * CsrfTokenCache rejects for that cookie gives 403. Only after those checks does it fill in
 * defaults and forward the command to the admin service from the service locator. It returns that
 * service's XML string as the response body, and a remote failure becomes a 500.
 */
package com.oracle.sgd.webserver.rws.resources;

import com.oracle.sgd.webserver.rws.security.CsrfToken;
import com.oracle.sgd.webserver.rws.security.CsrfTokenCache;
import com.oracle.sgd.webserver.rws.utilities.Utils;
import com.tarantella.tta.webservices.ITarantellaAdmin;
import com.tarantella.tta.webservices.ServiceLocatorHolder;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("admin")
public class Admin {

    /**
     * A FINER entry is written for every received request, and INFO entries for rejections,
     * invocations and remote failures.
     */
    private final static Logger logger = Logger.getLogger(Admin.class.getName());

    @Context
    private UriInfo uriContext;

    @Context
    private HttpServletRequest servletRequest;

    /**
     * Repeated "parameter" form fields arrive as one list in the order they were posted.
     */
    @POST
    @Path("run_command/{command}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.TEXT_XML)
    public String runCommand(@CookieParam("scottasessioncookie") Cookie cookie,
                             @FormParam("csrftoken") CsrfToken token,
                             @PathParam("command") String command,
                             @FormParam("parameter") List<String> parameters) {
        // The null sub-command is turned into an empty string inside runCommandImpl.
        return runCommandImpl(cookie, token, command, null, parameters);
    }

    @POST
    @Path("run_command/{command}/sub_command/{sub_command}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.TEXT_XML)
    public String runCommand(@CookieParam("scottasessioncookie") Cookie cookie,
                             @FormParam("csrftoken") CsrfToken token,
                             @PathParam("command") String command,
                             @PathParam("sub_command") String subCommand,
                             @FormParam("parameter") List<String> parameters) {
        return runCommandImpl(cookie, token, command, subCommand, parameters);
    }

    /**
     * The cookie check must come before token validation, because validation reads
     * cookie.getValue() and would fail on a null cookie.
     */
    private String runCommandImpl(Cookie cookie,
                                  CsrfToken token,
                                  String command,
                                  String subCommand,
                                  List<String> parameters) {

        String client = Utils.getClientDetails(servletRequest);
        logger.log(Level.FINER,
                   "Received admin/run_command request from {0} with command={1}, sub_command={2}, parameters={3}",
                   new Object[]{client, command, subCommand, parameters});

        if(cookie == null) {
            logger.log(Level.INFO,
                       "Invalid admin/run_command request received from {0}. No session cookie was present.",
                       client);
            throw new ClientErrorException(Response.Status.BAD_REQUEST);
        }
        if(token == null) {
            logger.log(Level.INFO,
                       "Invalid admin/run_command request received from {0}. No CSRF token was present.",
                       client);
            throw new ClientErrorException(Response.Status.BAD_REQUEST);
        }

        // The token is judged against the entry the cache holds for this session cookie value,
        // which is the entry security/csrf/get_token stores.
        CsrfTokenCache cache = CsrfTokenCache.getInstance();
        if(!cache.isTokenValid(cookie.getValue(), token)) {
            logger.log(Level.INFO,
                       "Invalid admin/run_command request received from {0}, invalid CSRF token provided",
                       client);
            throw new ClientErrorException(Response.Status.FORBIDDEN);
        }

        // The single-command route therefore sends "" as the sub-command to the admin service.
        if(subCommand == null) {
            subCommand = "";
        }
        // A null list is replaced by an empty one, so toArray below yields a zero-length array
        // instead of failing.
        if(parameters == null) {
            parameters = new ArrayList<String>();
        }

        try {
            ITarantellaAdmin admin = ServiceLocatorHolder.getLocator().getAdmin();

            logger.log(Level.INFO,
                       "Invoking admin/run_command on behalf of {0} with command={1}, sub-command={2}, parameters={3}",
                       new Object[]{client, command, subCommand, parameters});

            // The cookie value, command, sub-command and parameter array are passed in that order,
            // and the service's string is returned unchanged as the text/xml body.
            return admin.runCommand(cookie.getValue(),
                                    command,
                                    subCommand,
                                    parameters.toArray(new String[0]));

        } catch(RemoteException e) {
            // The fault details go only to the log, and the caller sees a bare 500.
            logger.log(Level.INFO,
                       "An error occurred invoking admin/run_command on behalf of {0}. {1}",
                       new Object[]{client, Utils.getFaultDetails(e)});
            throw new ServerErrorException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }
}
