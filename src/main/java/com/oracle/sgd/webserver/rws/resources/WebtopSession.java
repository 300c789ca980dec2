/*
 * Exposes a REST resource under webtop_session that validates HTTP input, forwards it to a remote
 * webtop session service from ServiceLocatorHolder, and returns that service's XML. authenticate
 * creates a CSRF token, caches it in CsrfTokenCache keyed by the value of the scottasessioncookie
 * attribute from the service response, injects the token into the XML with an XSLT pipeline, and
 * sets that cookie. endSession needs both the cookie and a token that matches the cached one, so
 * it only works after authenticate has cached a token for that cookie; it then removes the entry.
 * adminSearchSession needs only the cookie, decodes a Base64Url search spec, and passes the XML
 * result through an XSLT template that adds default attribute values. Missing input becomes 400, a
 * wrong CSRF token 403, and remote or transformation failures 500.
 */
package com.oracle.sgd.webserver.rws.resources;

import com.oracle.sgd.webserver.rws.constants.InitParam;
import com.oracle.sgd.webserver.rws.security.CsrfToken;
import com.oracle.sgd.webserver.rws.security.CsrfTokenCache;
import com.oracle.sgd.webserver.rws.security.CsrfTokenFactory;
import com.oracle.sgd.webserver.rws.utilities.Base64Url;
import com.oracle.sgd.webserver.rws.utilities.Utils;
import com.oracle.sgd.webserver.rws.utilities.XSLTPipeline;
import com.tarantella.tta.webservices.ITarantellaWebtopSession;
import com.tarantella.tta.webservices.ServiceLocatorHolder;
import com.tarantella.tta.webservices.parser.ResponseParser;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

/**
 * REST Web Service
 */
@Path("webtop_session")
public class WebtopSession {

    /**
     * One shared logger for every endpoint; each message includes the client details so records
     * from one request can be matched.
     */
    private static final Logger logger = Logger.getLogger(WebtopSession.class.getName());

    @Context
    private UriInfo uriContext;

    /**
     * The current HTTP request, read only to build the client details string used in log messages.
     */
    @Context
    private HttpServletRequest servletRequest;

    /**
     * Read in authenticate for the optional init parameter that sets the CSRF token length.
     */
    @Context
    private ServletContext servletContext;

    /**
     * Creates a new instance of WebtopSession
     */
    public WebtopSession() {
    }

    /**
     * Authenticates a webtop session and returns the response with a CSRF
     * token injected and the session cookie set.
     *
     * @return the transformed authentication response
     */
    @POST
    @Path("authenticate")
    @Consumes("application/x-www-form-urlencoded")
    @Produces("text/xml")
    public Response authenticate(
            @FormParam("username") String username,
            @FormParam("password") String password,
            @FormParam("client_id") String clientId,
            @FormParam("locale") String locale) {
        // Computed before validation so that rejected requests can also be traced to their sender.
        String clientDetails = Utils.getClientDetails(servletRequest);

        // Parameter validation
        if (username == null) {
            // Each required form field is checked on its own so the log names the missing one; any
            // null field ends the request with 400 before the remote service is contacted.
            logger.log(Level.INFO,
                    "Invalid webtop_session/authenticate request received from {0}. No username was present.",
                    clientDetails);
            throw new ClientErrorException(Response.Status.BAD_REQUEST);
        }
        if (password == null) {
            logger.log(Level.INFO,
                    "Invalid webtop_session/authenticate request received from {0}. No password was present.",
                    clientDetails);
            throw new ClientErrorException(Response.Status.BAD_REQUEST);
        }
        if (clientId == null) {
            logger.log(Level.INFO,
                    "Invalid webtop_session/authenticate request received from {0}. No client ID was present.",
                    clientDetails);
            throw new ClientErrorException(Response.Status.BAD_REQUEST);
        }
        if (locale == null) {
            logger.log(Level.INFO,
                    "Invalid webtop_session/authenticate request received from {0}. No locale was present.",
                    clientDetails);
            throw new ClientErrorException(Response.Status.BAD_REQUEST);
        }

        // RemoteException and the two XSLT exceptions are caught below and all become 500
        // responses.
        try {
            // The locator is asked for the webtop session service on every call, not cached in a
            // field.
            ITarantellaWebtopSession webtopSession =
                    ServiceLocatorHolder.getLocator().getWebtopSession();
            // The log record names the username, client ID and locale but leaves out the password.
            logger.log(Level.INFO,
                    "Invoking webtop_session/authenticate on behalf of {0} with username={1}, client_id={2}, locale={3}",
                    new Object[]{clientDetails, username, clientId, locale});
            // Returns the service's XML reply as a String, which is both parsed here and later fed
            // to the XSLT pipeline.
            String response = webtopSession.authenticate(username,
                    password, clientId, locale);

            // Extract the session ID from the parsed response
            ResponseParser parser = new ResponseParser();
            // Only the first value of the scottasessioncookie attribute is used; it becomes both
            // the cache key for the CSRF token and the value of the cookie sent back.
            String sessionCookie =
                    parser.parse(response).getAttribute("scottasessioncookie")[0];
            // With no session value there is nothing to key the token on and no cookie to set, so
            // the request fails with 500 even though the remote call succeeded.
            if (null == sessionCookie) {
                logger.log(Level.INFO,
                        "An error occurred invoking webtop_session/authenticate on behalf of {0}. "
                        + "No session cookie was found in response.",
                        clientDetails);
                throw new ServerErrorException(Response.Status.INTERNAL_SERVER_ERROR);
            }

            // Apply a transformation to place a CSRF token in the XML output
            logger.log(Level.FINER,
                    "Adding CSRF token transformation to webtop_session/authenticate response on behalf of {0}",
                    clientDetails);
            // Uses the TOKEN_LENGTH init parameter, parsed as an int, when present, and otherwise
            // InitParam.DEFAULT_TOKEN_LENGTH.
            int tokenLength = servletContext.getInitParameter(InitParam.TOKEN_LENGTH) != null
                    ? Integer.parseInt(servletContext.getInitParameter(InitParam.TOKEN_LENGTH))
                    : InitParam.DEFAULT_TOKEN_LENGTH;
            // The token is cached before the response is built so that a later endSession carrying
            // this cookie value can check its csrftoken against it.
            CsrfToken token = CsrfTokenFactory.generateToken(tokenLength);
            CsrfTokenCache.getInstance().put(sessionCookie, token);
            // The template's int handle from addTemplate is what addTransformation takes to attach
            // parameters to that stylesheet.
            XSLTPipeline pipeline = new XSLTPipeline(true);
            int tokenInjector = pipeline.addTemplate(WebtopSession.class.getResourceAsStream("CsrfTokenInjector.xsl"));
            // The CsrfToken object itself is passed as the csrfTokenValue stylesheet parameter,
            // not a string form of it.
            pipeline.addTransformation(tokenInjector,
                    new AbstractMap.SimpleEntry<String, Object>("csrfTokenValue", token));
            // The reply is encoded as UTF-8 bytes for the pipeline, and the result is sent with a
            // cookie named scottasessioncookie, the same name the other endpoints read through
            // @CookieParam.
            logger.log(Level.FINE,
                    "Applying transformations to webtop_session/authenticate response on behalf of {0}",
                    clientDetails);

            // Transform output and return
            return Response.ok(pipeline.applyTransformations(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8))))
                    .cookie(new NewCookie("scottasessioncookie", sessionCookie))
                    .build();
        } catch (RemoteException e) {
            // For remote faults only the details from Utils.getFaultDetails are logged, while the
            // XSLT handlers below log the full exception.
            logger.log(Level.INFO,
                    "An error occurred invoking webtop_session/authenticate on behalf of {0}. {1}",
                    new Object[]{clientDetails, Utils.getFaultDetails(e)});
            throw new ServerErrorException(Response.Status.INTERNAL_SERVER_ERROR);
        } catch (TransformerConfigurationException e) {
            logger.log(Level.INFO,
                    "An error occurred invoking webtop_session/authenticate on behalf of " + clientDetails, e);
            throw new ServerErrorException(Response.Status.INTERNAL_SERVER_ERROR);
        } catch (TransformerException e) {
            logger.log(Level.INFO,
                    "An error occurred invoking webtop_session/authenticate on behalf of " + clientDetails, e);
            throw new ServerErrorException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Ends a webtop session; the runtime reads the boolean logout flag from the path and converts
     * the csrftoken form field into a CsrfToken before this method runs.
     */
    @POST
    @Path("end_session/logout/{logout}")
    @Consumes("application/x-www-form-urlencoded")
    @Produces("text/xml")
    public String endSession(
            @CookieParam("scottasessioncookie") Cookie sessionCookie,
            @FormParam("csrftoken") CsrfToken csrfToken,
            @PathParam("logout") boolean logout) {
        // Client details are gathered first so that every rejection below can be logged against
        // the sender.
        String clientDetails = Utils.getClientDetails(servletRequest);

        // Validate parameters and CSRF token
        if (sessionCookie == null) {
            // A missing cookie or a missing token is a malformed request (400), whereas a token
            // that is present but wrong is refused with 403.
            logger.log(Level.INFO,
                    "Invalid webtop_session/end_session request received from {0}. No session cookie was present.",
                    clientDetails);
            throw new ClientErrorException(Response.Status.BAD_REQUEST);
        }
        if (csrfToken == null) {
            logger.log(Level.INFO,
                    "Invalid webtop_session/end_session request received from {0}. No CSRF token was present.",
                    clientDetails);
            throw new ClientErrorException(Response.Status.BAD_REQUEST);
        }
        // isTokenValid checks the submitted token against whatever the cache holds for this cookie
        // value, so a cookie that never went through authenticate here, or whose entry was already
        // removed, is refused.
        if (!(CsrfTokenCache.getInstance().isTokenValid(sessionCookie.getValue(), csrfToken))) {
            logger.log(Level.INFO,
                    "Invalid webtop_session/end_session request received from {0}, invalid CSRF token provided",
                    clientDetails);
            throw new ClientErrorException(Response.Status.FORBIDDEN);
        }

        try {
            ITarantellaWebtopSession webtopSession =
                    ServiceLocatorHolder.getLocator().getWebtopSession();
            // The log records the logout flag but not the session cookie or token values.
            logger.log(Level.INFO,
                    "Invoking webtop_session/end_session on behalf of {0} with logout={1}",
                    new Object[]{clientDetails, logout});
            // The cookie value is passed as given; the CSRF check above is the only local check of
            // it.
            String response = webtopSession.endSession(sessionCookie.getValue(), logout);
            // The cache entry is removed only after the remote call returns, so if endSession
            // throws RemoteException the token stays cached and the same token can be sent again.
            CsrfTokenCache.getInstance().remove(sessionCookie.getValue());
            return response;
        } catch (RemoteException e) {
            logger.log(Level.INFO,
                    "An error occurred invoking webtop_session/end_session on behalf of {0}. {1}",
                    new Object[]{clientDetails, Utils.getFaultDetails(e)});
            throw new ServerErrorException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Searches sessions through the admin service; unlike endSession this GET needs only the
     * cookie, with no CSRF token.
     */
    @GET
    @Path("admin_search_session/search_spec/{search_spec}")
    @Produces("text/xml")
    public String adminSearchSession(
            @CookieParam("scottasessioncookie") Cookie sessionCookie,
            @PathParam("search_spec") String encodedSearchSpec,
            @QueryParam("desired_attribute") List<String> desiredAttributeList) {
        String clientDetails = Utils.getClientDetails(servletRequest);

        // Parameter validation
        if (sessionCookie == null) {
            // Without the cookie there is no session value to pass to the service, so the request
            // is refused with 400.
            logger.log(Level.INFO,
                    "Invalid webtop_session/admin_search_session request received from {0}. No session cookie was present.",
                    clientDetails);
            throw new ClientErrorException(Response.Status.BAD_REQUEST);
        }
        // The check covers both null and an empty list; a request with no desired_attribute asks
        // for the three categories clientattributes, connectionattributes and serverattributes.
        // The search spec is then Base64Url-decoded from the path, so sending YWJj yields the spec
        // abc.
        if (desiredAttributeList == null || desiredAttributeList.isEmpty()) {
            logger.log(Level.FINEST,
                    "Adding default attributes to request");
            desiredAttributeList = new ArrayList<String>(3);
            desiredAttributeList.add("clientattributes");
            desiredAttributeList.add("connectionattributes");
            desiredAttributeList.add("serverattributes");
        }
        // Decode the encoded search spec
        String searchSpec = new String(Base64Url.decode(encodedSearchSpec));

        // Four exception types are caught below, and each one is logged and turned into a 500
        // response.
        try {
            ITarantellaWebtopSession webtopSession =
                    ServiceLocatorHolder.getLocator().getWebtopSession();
            logger.log(Level.INFO,
                    "Invoking webtop_session/admin_search_session on behalf of {0} with search_spec={1}, desired_attributes={2}",
                    new Object[]{clientDetails, searchSpec, desiredAttributeList});
            // toArray with an empty array argument returns a String array sized to the list, for
            // example three entries when the defaults were used.
            String response = webtopSession.adminSearchSession(
                    sessionCookie.getValue(),
                    searchSpec,
                    desiredAttributeList.toArray(new String[]{}));

            // Transform the response
            logger.log(Level.FINE,
                    "Transforming default attributes to webtop_session/admin_search_session response on behalf of {0}",
                    clientDetails);
            // One stylesheet is loaded once and then registered five times, each time with a
            // different attribute type, attribute name and default value.
            XSLTPipeline pipeline = new XSLTPipeline(true);
            int template = pipeline.addTemplate(WebtopSession.class.getResourceAsStream("WebtopSessionListAttributeInjector.xsl"));
            logger.log(Level.FINER,
                    "Adding client IP transformation to webtop_session/admin_search_session response on behalf of {0}",
                    clientDetails);
            // The client IP in connectionattributes gets the default "n/a".
            pipeline.addTransformation(template,
                    new AbstractMap.SimpleEntry<String, Object>("attributeType", "connectionattributes"),
                    new AbstractMap.SimpleEntry<String, Object>("attributeName", "connectionclientip"),
                    new AbstractMap.SimpleEntry<String, Object>("defaultValue", "n/a"));
            logger.log(Level.FINER,
                    "Adding screen width transformation to webtop_session/admin_search_session response on behalf of {0}",
                    clientDetails);
            // Screen width and height in clientattributes get the default "-1", while the text
            // attributes below use "n/a".
            pipeline.addTransformation(template,
                    new AbstractMap.SimpleEntry<String, Object>("attributeType", "clientattributes"),
                    new AbstractMap.SimpleEntry<String, Object>("attributeName", "tccscreenwidth"),
                    new AbstractMap.SimpleEntry<String, Object>("defaultValue", "-1"));
            logger.log(Level.FINER,
                    "Adding screen height transformation to webtop_session/admin_search_session response on behalf of {0}",
                    clientDetails);
            pipeline.addTransformation(template,
                    new AbstractMap.SimpleEntry<String, Object>("attributeType", "clientattributes"),
                    new AbstractMap.SimpleEntry<String, Object>("attributeName", "tccscreenheight"),
                    new AbstractMap.SimpleEntry<String, Object>("defaultValue", "-1"));
            logger.log(Level.FINER,
                    "Adding TCC binary path transformation to webtop_session/admin_search_session response on behalf of {0}",
                    clientDetails);
            // The tcccode attribute in clientattributes gets the default "n/a".
            pipeline.addTransformation(template,
                    new AbstractMap.SimpleEntry<String, Object>("attributeType", "clientattributes"),
                    new AbstractMap.SimpleEntry<String, Object>("attributeName", "tcccode"),
                    new AbstractMap.SimpleEntry<String, Object>("defaultValue", "n/a"));
            logger.log(Level.FINER,
                    "Adding TCC log file path transformation to webtop_session/admin_search_session response on behalf of {0}",
                    clientDetails);
            // The tcclogfile attribute in clientattributes gets the default "n/a", the last of the
            // five parameter sets.
            pipeline.addTransformation(template,
                    new AbstractMap.SimpleEntry<String, Object>("attributeType", "clientattributes"),
                    new AbstractMap.SimpleEntry<String, Object>("attributeName", "tcclogfile"),
                    new AbstractMap.SimpleEntry<String, Object>("defaultValue", "n/a"));
            // The pipeline output is decoded as UTF-8, the same encoding used for its input. The
            // String constructor that takes a charset name declares UnsupportedEncodingException,
            // which is why that exception is caught below.
            logger.log(Level.FINE,
                    "Applying transformations to webtop_session/admin_search_session response on behalf of {0}",
                    clientDetails);

            // Return the result
            return new String(pipeline.applyTransformations(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8))), "UTF-8");
        } catch (RemoteException e) {
            // A remote service fault is logged with only the details from Utils.getFaultDetails.
            logger.log(Level.INFO,
                    "An error occurred invoking webtop_session/admin_search_session on behalf of {0}. {1}",
                    new Object[]{clientDetails, Utils.getFaultDetails(e)});
            throw new ServerErrorException(Response.Status.INTERNAL_SERVER_ERROR);
        } catch (TransformerConfigurationException e) {
            // A failure to load or compile the stylesheet is logged with its stack trace.
            logger.log(Level.INFO,
                    "An error occurred invoking webtop_session/admin_search_session on behalf of " + clientDetails, e);
            throw new ServerErrorException(Response.Status.INTERNAL_SERVER_ERROR);
        } catch (TransformerException e) {
            // An error while running the transformations is logged the same way.
            logger.log(Level.INFO,
                    "An error occurred invoking webtop_session/admin_search_session on behalf of " + clientDetails, e);
            throw new ServerErrorException(Response.Status.INTERNAL_SERVER_ERROR);
        } catch (UnsupportedEncodingException e) {
            // This catch exists for the charset-name String constructor used in the return
            // statement above.
            logger.log(Level.INFO,
                    "An error occurred invoking webtop_session/admin_search_session on behalf of " + clientDetails, e);
            throw new ServerErrorException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }
}
