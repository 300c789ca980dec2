package com.oracle.sgd.webserver.rws.filters;

import com.oracle.sgd.webserver.rws.utilities.ConcurrentDigestCache;
import com.oracle.sgd.webserver.rws.utilities.Utils;
import com.tarantella.tta.webservices.parser.IResponse;
import com.tarantella.tta.webservices.parser.ResponseParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.message.MessageBodyWorkers;

@Provider
@PreMatching
public class EnterpriseManagerRequestFilter implements ContainerRequestFilter {

    private static final ConcurrentDigestCache<String> sessionCookieCache = new ConcurrentDigestCache<String>();
    private static final String IS_POST_REQUEST = "post";
    private static final String CSRF_TOKEN = "csrftoken";
    private static final String DEFAULT_CLIENT_ID = "sgd_enterprise_manager_plugin";
    private static final String DEFAULT_LOCALE = "";

    @Context
    private MessageBodyWorkers bodyWorkers;
    @Context
    private HttpServletRequest servletRequest;
    @Context
    private UriInfo uriContext;

    @Override
    public void filter(ContainerRequestContext context) throws IOException {

        // Only process POST requests
        if(!context.getMethod().equals("POST")) {
            return;
        }

        // A session cookie is already present, so no further processing is needed
        if(context.getCookies().get("scottasessioncookie") != null) {
            return;
        }

        // webtop_session/authenticate/
        if(context.getUriInfo().getPath().endsWith("webtop_session/authenticate")) {
            return;
        }
                
        // Must have a MessageBodyReader available to parse the form parameters
        MessageBodyReader<Form> reader = bodyWorkers.getMessageBodyReader(Form.class, Form.class, new Annotation[]{}, MediaType.APPLICATION_FORM_URLENCODED_TYPE);
        if(reader == null) {
            return;
        }

        Form form = reader.readFrom(Form.class, Form.class, new Annotation[]{}, MediaType.APPLICATION_FORM_URLENCODED_TYPE, 
                                                 context.getHeaders(), context.getEntityStream());

        // Construct the server URL to the REST webservices from the local connector
        // that received this request
        String locationUrl = servletRequest.getScheme() + "://" + servletRequest.getLocalName() +
                             ":" + Integer.toString(servletRequest.getLocalPort()) +
                             uriContext.getBaseUri().getPath();

        // Process the special EnterpriseManager supplied fields
        boolean hasPostFlag = Boolean.parseBoolean(form.asMap().getFirst(IS_POST_REQUEST));
        String userName = form.asMap().getFirst("username");
        String password = form.asMap().getFirst("password");
        String clientId = DEFAULT_CLIENT_ID;
        String locale = DEFAULT_LOCALE;

        // Get a SCott session cookie or fail if no user name or password provided
        if(userName != null && password != null) {
            IResponse response;
            String scottaSessionCookie = null;
            String csrfToken = null;

            // Use the session cookie from the cache (if one exists and is still valid)
            if(sessionCookieCache.containsKey(userName + password)) {
                scottaSessionCookie = sessionCookieCache.get(userName + password);
                if(!Utils.isSessionCookieValid(scottaSessionCookie)) {
                    scottaSessionCookie = null;
                    sessionCookieCache.remove(userName + password);
                }
            }

            // Get a new session cookie if there isn't one available
            if(scottaSessionCookie == null) {
                // webtop_session/authenticate/
                Client client = ClientBuilder.newClient();
                WebTarget target = client.target(locationUrl + "webtop_session/authenticate");

                // Execute the authentication request
                Form f = new Form();
                f.param("username", userName);
                f.param("password", password);
                f.param("client_id", clientId);
                f.param("locale", locale);

                String responseString;
                try {
                    responseString = target.request("text/xml").post(Entity.form(f), String.class);
                } finally {
                    client.close();
                }

                // Locate the SCotta session cookie and CSRF token in the authentication response
                ResponseParser parser = new ResponseParser();
                response = parser.parse(responseString);
                scottaSessionCookie = response.getAttribute("scottasessioncookie")[0];
                csrfToken = response.getAttribute(CSRF_TOKEN)[0];

                if (scottaSessionCookie == null || csrfToken == null) {
                    context.abortWith(Response.status(Response.Status.INTERNAL_SERVER_ERROR).build());
                    return;
                }
                // Cache the session cookie for future use
                sessionCookieCache.put(userName + password, scottaSessionCookie);
            }

            // Add the cookie to header for further processing
            context.getHeaders().add("Cookie", "scottasessioncookie=" + scottaSessionCookie + ";");

            // Recreate the form with only the desired parameters
            form.asMap().remove("username");
            form.asMap().remove("password");
            form.asMap().remove(IS_POST_REQUEST);

            // if end_session/logout/true or end_session/logout/false
            // remove the session cookie from the cache
            if(context.getUriInfo().getPath().endsWith("end_session/logout/true") ||
                context.getUriInfo().getPath().endsWith("end_session/logout/false")) {
                sessionCookieCache.remove(userName + password);
            }
            
            // Depending on the value of the POST flag, modify the method and body appropriately
            if(hasPostFlag) {
                // If we don't already have the CSRF token, get it
                if(csrfToken == null) { 
                    // security/csrf/get_token/
                    Client client = ClientBuilder.newClient();
                    WebTarget target = client.target(locationUrl + "security/csrf/get_token");

                    String responseString;
                    try {
                        responseString = target.request("text/xml")
                                               .cookie("scottasessioncookie", scottaSessionCookie)
                                               .get(String.class);
                    } finally {
                        client.close();
                    }

                    // Locate the token in the response
                    ResponseParser parser = new ResponseParser();
                    response = parser.parse(responseString);
                    csrfToken = response.getAttribute(CSRF_TOKEN)[0];
                } 
      
                // Add the CSRF token to the form
                form.asMap().add(CSRF_TOKEN, csrfToken);

                // Add the form to the message body for processing
                MessageBodyWriter<Form> writer = bodyWorkers.getMessageBodyWriter(Form.class, Form.class, new Annotation[]{}, MediaType.APPLICATION_FORM_URLENCODED_TYPE);
                if(writer == null) {
                    context.abortWith(Response.status(Response.Status.INTERNAL_SERVER_ERROR).build());
                    return;
                }
                ByteArrayOutputStream entityStream = new ByteArrayOutputStream();
                writer.writeTo(form, Form.class, Form.class, new Annotation[]{}, MediaType.APPLICATION_FORM_URLENCODED_TYPE, 
                               new MultivaluedHashMap<String, Object>(), entityStream);
                context.setEntityStream(new ByteArrayInputStream(entityStream.toByteArray()));
            } else {
                // Convert the request to a GET method, moving any form parameters into the query string
                UriBuilder builder = uriContext.getRequestUriBuilder();
                for(Map.Entry<String, List<String>> entry : form.asMap().entrySet()) {
                    builder = builder.queryParam(entry.getKey(), entry.getValue().toArray());
                }

                context.setMethod("GET");
                context.setRequestUri(builder.build());
            }
        } else {
            context.abortWith(Response.status(Response.Status.BAD_REQUEST).build());
        }
    }

}
