/*
 * Test helper that starts the webapp and Jetty lazily on the first call to target, then hands
 * every test a target under the same /rws base URL. Because the server starts once and keeps
 * running, state kept by the webapp, such as live sessions, carries over from one test and class
 * to the next. The other helpers wrap the calls that tests repeat: logging in, reading one attr
 * from a response body, and encoding path parameters.
 */
package com.oracle.sgd.webserver.rws;

import com.tarantella.tta.webservices.parser.ResponseParser;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the webapp from src/main/webapp (its web.xml) in an embedded Jetty on a free port, once for
 * all tests, and calls it over HTTP.
 */
public class RunningWebapp {

    /**
     * Stays null until the first call to target, then holds the one client target that all later
     * calls build on.
     */
    private static WebTarget base;

    /**
     * Synchronized so that two tests calling at once cannot both see a null base and start two
     * servers.
     */
    public static synchronized WebTarget target(String path) throws Exception {
        if (base == null) {
            // Port 0 lets the operating system pick a free port, which can only be read back once
            // the server has started.
            Server server = new Server(new InetSocketAddress("localhost", 0));
            server.setHandler(new WebAppContext("src/main/webapp", "/"));
            server.start();
            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            // Every resource path given to target is resolved under /rws.
            base = ClientBuilder.newClient().target("http://localhost:" + port + "/rws");
        }
        // WebTarget is immutable, so path returns a new target and base is never changed.
        return base.path(path);
    }

    /**
     * Returns the raw Response rather than its body, so callers can check the status code and the
     * cookies that were set.
     */
    public static Response authenticate(String username, String password) throws Exception {
        Form form = new Form().param("username", username).param("password", password)
                              .param("client_id", "test").param("locale", "en");
        return target("webtop_session/authenticate").request().post(Entity.form(form));
    }

    /**
     * Throws if the body is not well-formed XML.
     */
    public static String attribute(String response, String name) {
        return new ResponseParser().parse(response).getAttribute(name)[0];
    }

    /**
     * URL-safe Base64 without padding: for example, "example" becomes ZXhhbXBsZQ. Base64Url.decode
     * accepts this form.
     */
    public static String encode(String value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }
}
