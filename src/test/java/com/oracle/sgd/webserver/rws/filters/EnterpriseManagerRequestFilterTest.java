/*
 * Checks that a resource accepts a username and password posted as form fields in place of a
 * session cookie. Alice's cookie gives a reference result, and an admin search for bob's sessions
 * shows whether a session made from those fields is live. With post set to true on end_session,
 * that same session is ended.
 */
package com.oracle.sgd.webserver.rws.filters;

import static com.oracle.sgd.webserver.rws.RunningWebapp.attribute;
import static com.oracle.sgd.webserver.rws.RunningWebapp.authenticate;
import static com.oracle.sgd.webserver.rws.RunningWebapp.encode;
import static com.oracle.sgd.webserver.rws.RunningWebapp.target;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;

import org.junit.Test;

public class EnterpriseManagerRequestFilterTest {

    /**
     * Bob's credentials together with a post field; the tests send "false" for a plain request and
     * "true" for the logout.
     */
    private static Form login(String post) {
        return new Form().param("username", "bob").param("password", "bob-secret").param("post", post);
    }

    @Test
    public void formLoginCountsThenLogsOut() throws Exception {
        String cookie = attribute(authenticate("alice", "alice-secret").readEntity(String.class), "scottasessioncookie");
        // Counts objects of any type directly under example, at most one level down.
        String count = "datastore/count/root_name/" + encode("example") + "/search_spec/" + encode("(type=*)") + "/depth/1";
        String bobSessions = "webtop_session/admin_search_session/search_spec/" + encode("(user=bob)");

        // Bob's form login must give exactly the body that alice's cookie gives for the same
        // count.
        String viaForm = target(count).request().post(Entity.form(login("false")), String.class);
        assertEquals(target(count).request().cookie("scottasessioncookie", cookie).get(String.class), viaForm);
        // The form login leaves a live session for bob behind.
        assertTrue(target(bobSessions).request().cookie("scottasessioncookie", cookie).get(String.class).contains("webtopsession"));

        // The second login takes the cached session cookie and fetches its CSRF token
        String ended = target("webtop_session/end_session/logout/true").request().post(Entity.form(login("true")), String.class);
        // The user in the end_session response shows that bob's session, not alice's, was the one
        // ended.
        assertEquals("bob", attribute(ended, "user"));
        // Once bob logs out, the admin search no longer finds any session for him.
        assertFalse(target(bobSessions).request().cookie("scottasessioncookie", cookie).get(String.class).contains("webtopsession"));
    }

    @Test
    public void formLoginWithoutPasswordIsRejected() throws Exception {
        Form form = new Form().param("username", "bob").param("post", "false");
        // A form with no password field is rejected with 400.
        assertEquals(400, target("datastore/count/root_name/eA/search_spec/eA/depth/1").request().post(Entity.form(form)).getStatus());
    }
}
