/*
 * Hands out the CSRF token tied to a session cookie, wrapped in a one-attribute tta:response XML
 * document. A token already cached under the cookie value is returned without checking the cookie
 * again. Otherwise, if the cookie is a valid session, a new token is generated with the configured
 * length, cached under that cookie value and returned. These cached tokens are what
 * admin/run_command validates against. A missing cookie gives 400, and an uncached, invalid cookie
 * gives 403.
 */
package com.oracle.sgd.webserver.rws.resources;

import com.oracle.sgd.webserver.rws.constants.InitParam;
import com.oracle.sgd.webserver.rws.security.CsrfToken;
import com.oracle.sgd.webserver.rws.security.CsrfTokenCache;
import com.oracle.sgd.webserver.rws.security.CsrfTokenFactory;
import com.oracle.sgd.webserver.rws.utilities.Utils;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.CookieParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("security")
public class Security {

    private final static Logger logger = Logger.getLogger(Security.class.getName());
    @Context
    private UriInfo uriContext;
    @Context
    private HttpServletRequest servletRequest;
    /**
     * The servlet context supplies the token-length init parameter read below.
     */
    @Context
    private ServletContext servletContext;

    @GET
    @Path("csrf/get_token")
    @Produces(MediaType.TEXT_XML)
    public String getCsrfToken(@CookieParam("scottasessioncookie") Cookie cookie) throws RemoteException {

        String client = Utils.getClientDetails(servletRequest);
        logger.log(Level.FINER, "Received security/csrf/get_token request from {0}", client);

        if(cookie == null) {
            logger.log(Level.INFO,
                       "Invalid security/csrf/get_token request received from {0}. No session cookie was present.",
                       client);
            throw new ClientErrorException(Response.Status.BAD_REQUEST);
        }

        CsrfTokenCache cache = CsrfTokenCache.getInstance();
        // A cache hit makes repeated calls for one session return the same token until the entry
        // is removed.
        if(cache.containsKey(cookie.getValue())) {
            logger.log(Level.INFO, "Retrieving token from cache on behalf of {0}", client);
            StringBuilder builder = new StringBuilder();
            builder.append("<tta:response xmlns:tta=\"http://xml.tarantella.com/2001/soapreply.xsd\">");
            // The cached object is appended through its string form, while the new-token branch
            // below appends getValue().
            builder.append("<attr name=\"csrftoken\">").append(cache.get(cookie.getValue())).append("</attr>");
            builder.append("</tta:response>");
            return builder.toString();
        } else if(Utils.isSessionCookieValid(cookie.getValue())) {
            logger.log(Level.INFO, "No token found in cache for valid user session. Generating a new token on behalf of {0}", client);

            int tokenLength;
            // The value is read from the servlet init parameter; for example "64" gives 64, and
            // when it is absent DEFAULT_TOKEN_LENGTH of 32 is used. A non-numeric value makes
            // parseInt throw NumberFormatException.
            if(servletContext.getInitParameter(InitParam.TOKEN_LENGTH) != null) {
                tokenLength = Integer.parseInt(servletContext.getInitParameter(InitParam.TOKEN_LENGTH));
            } else {
                tokenLength = InitParam.DEFAULT_TOKEN_LENGTH;
            }
            CsrfToken token = CsrfTokenFactory.generateToken(tokenLength);

            // Caching before replying means the next request for this cookie takes the cache-hit
            // branch, and admin commands can then validate this token.
            cache.put(cookie.getValue(), token);

            StringBuilder builder = new StringBuilder();
            builder.append("<tta:response xmlns:tta=\"http://xml.tarantella.com/2001/soapreply.xsd\">");
            builder.append("<attr name=\"csrftoken\">").append(token.getValue()).append("</attr>");
            builder.append("</tta:response>");
            return builder.toString();
        } else {
            logger.log(Level.INFO,
                       "Ignoring security/csrf/get_token request received from {0}. Invalid session cookie was provided.",
                       client);
            // A cookie that is neither cached nor a valid session gets no token.
            throw new ClientErrorException(Response.Status.FORBIDDEN);
        }
    }
}
