/*
 * Stand-in for the backend server's web-services API (the real server is not part of this project):
 * the members that the webapp calls, served by the in-memory InMemoryBackend.
 */
package com.tarantella.tta.webservices.parser;

public interface IResponse {

    /**
     * @return the values of the attr elements of that name, or one null value when there is none
     */
    String[] getAttribute(String name);
}
