/*
 * Exercises the webapp's REST resources over HTTP against the in-memory backend. Before each test,
 * alice logs in afresh and the test keeps her session cookie and CSRF token. Each POST carries the
 * token as the form field csrftoken together with the cookie, while each GET carries only the
 * cookie. Some tests send a wrong token or a bogus cookie on purpose and expect 403.
 */
package com.oracle.sgd.webserver.rws.resources;

import static com.oracle.sgd.webserver.rws.RunningWebapp.attribute;
import static com.oracle.sgd.webserver.rws.RunningWebapp.authenticate;
import static com.oracle.sgd.webserver.rws.RunningWebapp.encode;
import static com.oracle.sgd.webserver.rws.RunningWebapp.target;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;

import org.junit.Before;
import org.junit.Test;

public class ResourcesTest {

    private String cookie;
    private String token;

    @Before
    public void authenticateAlice() throws Exception {
        String body = authenticate("alice", "alice-secret").readEntity(String.class);
        cookie = attribute(body, "scottasessioncookie");
        token = attribute(body, "csrftoken");
    }

    /**
     * The token is a parameter so tests can send a wrong one. Each parameter becomes another value
     * of the repeated field "parameter", and the values keep their order: "--name", "xterm"
     * reaches the command line as "--name xterm".
     */
    private Response post(String path, String csrfToken, String... parameters) throws Exception {
        Form form = new Form("csrftoken", csrfToken);
        for (String parameter : parameters) {
            form.param("parameter", parameter);
        }
        return target(path).request().cookie("scottasessioncookie", cookie).post(Entity.form(form));
    }

    /**
     * The cast passes the array itself as the varargs array, so each name becomes its own
     * desired_attribute query value.
     */
    private String get(String path, String... desiredAttributes) throws Exception {
        return target(path).queryParam("desired_attribute", (Object[]) desiredAttributes)
                           .request().cookie("scottasessioncookie", cookie).get(String.class);
    }

    @Test
    public void authenticateGivesTokenAndSessionCookie() throws Exception {
        Response response = authenticate("alice", "alice-secret");
        assertEquals(200, response.getStatus());
        String body = response.readEntity(String.class);
        // The expected 32 characters match a token made by CsrfTokenFactory.generateToken(32).
        assertEquals(32, attribute(body, "csrftoken").length());
        // The cookie named in the body must equal the one set on the HTTP response.
        assertEquals(attribute(body, "scottasessioncookie"), response.getCookies().get("scottasessioncookie").getValue());

        Form noLocale = new Form().param("username", "alice").param("password", "alice-secret").param("client_id", "test");
        // The same login without a locale field is rejected with 400.
        assertEquals(400, target("webtop_session/authenticate").request().post(Entity.form(noLocale)).getStatus());
        // For a wrong password the backend answers with no scottasessioncookie attribute rather
        // than with a fault, yet the client gets 500.
        assertEquals(500, authenticate("alice", "wrong").getStatus());
    }

    @Test
    public void getTokenGivesTheIssuedToken() throws Exception {
        assertEquals(token, attribute(get("security/csrf/get_token"), "csrftoken"));
        // A cookie that belongs to no session gets 403, not a token.
        assertEquals(403, target("security/csrf/get_token").request().cookie("scottasessioncookie", "bogus").get().getStatus());
    }

    @Test
    public void endSessionNeedsTheRightToken() throws Exception {
        // A wrong token gets 403 and leaves the session live, since the next call with the right
        // token succeeds.
        assertEquals(403, post("webtop_session/end_session/logout/true", "wrong").getStatus());
        assertEquals(200, post("webtop_session/end_session/logout/true", token).getStatus());
        // After logout the token can no longer be fetched with that cookie.
        assertEquals(403, target("security/csrf/get_token").request().cookie("scottasessioncookie", cookie).get().getStatus());
    }

    @Test
    public void adminSearchSessionAddsDefaults() throws Exception {
        String body = get("webtop_session/admin_search_session/search_spec/" + encode("(user=alice)"));
        // The backend's connectionattributes group holds no attributes, so connectionclientip and
        // tccscreenwidth can only come from defaults the webapp adds. locale comes from the
        // session itself.
        assertTrue(body.contains("<attr name=\"connectionclientip\">n/a</attr>"));
        assertTrue(body.contains("<attr name=\"tccscreenwidth\">-1</attr>"));
        assertTrue(body.contains("<attr name=\"locale\">en</attr>"));
    }

    @Test
    public void datastoreCount() throws Exception {
        String body = get("datastore/count/root_name/" + encode("example") + "/search_spec/" + encode("(type=person)") + "/depth/2");
        // Expects two person objects under example within two levels.
        assertEquals("2", attribute(body, "count"));
    }

    @Test
    public void emulatorSessionSearch() throws Exception {
        // Only the user attribute is asked for. No session whose application matches x* may be
        // named calc.
        String body = get("emulator_session/search/search_spec/" + encode("(application=x*)"), "user");
        assertEquals("alice", attribute(body, "user"));
        assertFalse(body.contains("calc"));
    }

    @Test
    public void runCommandRunsWithAndWithoutSubCommand() throws Exception {
        // The path gives the command and sub command, and the form gives the parameters; the
        // backend joins them with single spaces.
        String body = post("admin/run_command/object/sub_command/list", token, "--name", "xterm").readEntity(String.class);
        assertEquals("object list --name xterm", attribute(body, "commandline"));
        assertEquals("alice", attribute(body, "user"));
        // Without a sub_command segment the command line is the command alone. The backend calls
        // isEmpty on the sub command, so this 200 shows the webapp passed an empty string rather
        // than null.
        Response response = post("admin/run_command/status", token);
        assertEquals(200, response.getStatus());
        assertEquals("status", attribute(response.readEntity(String.class), "commandline"));
        assertEquals(403, post("admin/run_command/status", "wrong").getStatus());
    }
}
