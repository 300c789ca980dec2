/*
 * Names the servlet init parameter that sets CSRF token length, and its fallback.
 */
package com.oracle.sgd.webserver.rws.constants;

public class InitParam {

    public static final String TOKEN_LENGTH = "sgdrwstokenlength";
    public static final int DEFAULT_TOKEN_LENGTH = 32;
}
