/*
 * Stand-in for the backend server (the real server authenticates users and runs their sessions on
 * other machines, and is not part of this project): one in-memory state behind the four services
 * the webapp calls. Users, datastore objects and emulator sessions come from stubs/backend.txt.
 * A search spec has the form (name=value), where * in the value matches any characters.
 */
package com.tarantella.tta.webservices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InMemoryBackend implements ITarantellaWebtopSession, ITarantellaDatastore,
        ITarantellaEmulatorSession, ITarantellaAdmin {

    private static final Pattern SEARCH_SPEC = Pattern.compile("\\(([^=()]+)=([^()]*)\\)");
    private static final Map<String, String[]> SESSION_ATTRIBUTE_GROUPS = new LinkedHashMap<>();
    static {
        SESSION_ATTRIBUTE_GROUPS.put("clientattributes", new String[]{"client_id", "locale"});
        SESSION_ATTRIBUTE_GROUPS.put("connectionattributes", new String[0]);
        SESSION_ATTRIBUTE_GROUPS.put("serverattributes", new String[]{"user", "logintime"});
    }

    // Records by kind (user, object, emulator) as read from the data file, only read after that; each has a name attribute
    private final Map<String, List<Map<String, String>>> records = new HashMap<>();
    // Live webtop sessions by session cookie
    private final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    InMemoryBackend() {
        try (BufferedReader data = new BufferedReader(new InputStreamReader(
                InMemoryBackend.class.getResourceAsStream("/backend.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = data.readLine()) != null; ) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length < 2 || fields[0].startsWith("#")) {
                    continue;
                }
                Map<String, String> record = new LinkedHashMap<>();
                record.put("name", fields[1]);
                for (int i = 2; i < fields.length; i++) {
                    String[] pair = fields[i].split("=", 2);
                    record.put(pair[0], pair.length > 1 ? pair[1] : "");
                }
                records.computeIfAbsent(fields[0], kind -> new ArrayList<>()).add(record);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the backend data", e);
        }
    }

    public ITarantellaWebtopSession getWebtopSession() {
        return this;
    }

    public ITarantellaDatastore getDatastore() {
        return this;
    }

    public ITarantellaEmulatorSession getEmulatorSession() {
        return this;
    }

    public ITarantellaAdmin getAdmin() {
        return this;
    }

    @Override
    public String authenticate(String username, String password, String clientId, String locale) {
        for (Map<String, String> user : records("user")) {
            if (user.get("name").equals(username) && user.get("password").equals(password)) {
                byte[] bytes = new byte[24];
                random.nextBytes(bytes);
                String cookie = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
                Map<String, String> session = new LinkedHashMap<>();
                session.put("user", username);
                session.put("client_id", clientId);
                session.put("locale", locale);
                session.put("logintime", new Date().toString());
                sessions.put(cookie, session);
                return response(attr("scottasessioncookie", cookie) + attr("user", username));
            }
        }
        return response(attr("user", username));
    }

    @Override
    public String lookupSession(String sessionCookie, String[] desiredAttributes) throws TTAException {
        return response(attrs(session(sessionCookie), desiredAttributes));
    }

    @Override
    public String endSession(String sessionCookie, boolean logout) throws TTAException {
        Map<String, String> session = session(sessionCookie);
        sessions.remove(sessionCookie);
        return response(attr("user", session.get("user")) + attr("logout", Boolean.toString(logout)));
    }

    @Override
    public String adminSearchSession(String sessionCookie, String searchSpec, String[] desiredAttributes)
            throws TTAException {
        session(sessionCookie);
        Predicate<Map<String, String>> matches = matcher(searchSpec);
        StringBuilder body = new StringBuilder();
        for (Map<String, String> session : sessions.values()) {
            if (matches.test(session)) {
                body.append("<attr name=\"webtopsession\">");
                for (String group : desiredAttributes) {
                    if (SESSION_ATTRIBUTE_GROUPS.containsKey(group)) {
                        body.append('<').append(group).append('>')
                            .append(attrs(session, SESSION_ATTRIBUTE_GROUPS.get(group)))
                            .append("</").append(group).append('>');
                    }
                }
                body.append("</attr>");
            }
        }
        return response(body.toString());
    }

    @Override
    public String count(String sessionCookie, String rootName, String searchSpec, String depth)
            throws TTAException {
        session(sessionCookie);
        Predicate<Map<String, String>> matches = matcher(searchSpec);
        int levels = Integer.parseInt(depth);
        int count = 0;
        for (Map<String, String> object : records("object")) {
            String name = object.get("name");
            if (name.startsWith(rootName + "/")
                    && name.substring(rootName.length()).split("/").length - 1 <= levels
                    && matches.test(object)) {
                count++;
            }
        }
        return response(attr("count", Integer.toString(count)));
    }

    @Override
    public String search(String sessionCookie, String searchSpec, String[] desiredAttributes) throws TTAException {
        session(sessionCookie);
        Predicate<Map<String, String>> matches = matcher(searchSpec);
        StringBuilder body = new StringBuilder();
        for (Map<String, String> emulatorSession : records("emulator")) {
            if (matches.test(emulatorSession)) {
                body.append("<attr name=\"emulatorsession\">")
                    .append(attrs(emulatorSession, desiredAttributes))
                    .append("</attr>");
            }
        }
        return response(body.toString());
    }

    @Override
    public String runCommand(String sessionCookie, String command, String subCommand, String[] parameters)
            throws TTAException {
        Map<String, String> session = session(sessionCookie);
        StringBuilder commandLine = new StringBuilder(command);
        if (!subCommand.isEmpty()) {
            commandLine.append(' ').append(subCommand);
        }
        for (String parameter : parameters) {
            commandLine.append(' ').append(parameter);
        }
        return response(attr("commandline", commandLine.toString()) + attr("user", session.get("user")));
    }

    private List<Map<String, String>> records(String kind) {
        return records.getOrDefault(kind, Collections.emptyList());
    }

    private Map<String, String> session(String sessionCookie) throws TTAException {
        Map<String, String> session = sessions.get(sessionCookie);
        if (session == null) {
            throw new TTAException("Client.InvalidSessionCookie", "No live session has this session cookie");
        }
        return session;
    }

    private static Predicate<Map<String, String>> matcher(String searchSpec) throws TTAException {
        Matcher spec = SEARCH_SPEC.matcher(searchSpec);
        if (!spec.matches()) {
            throw new TTAException("Client.InvalidSearchSpec", "A search spec has the form (name=value): " + searchSpec);
        }
        String name = spec.group(1);
        String valuePattern = Pattern.quote(spec.group(2)).replace("*", "\\E.*\\Q");
        return record -> record.get(name) != null && record.get(name).matches(valuePattern);
    }

    private static String attrs(Map<String, String> record, String[] names) {
        StringBuilder body = new StringBuilder();
        for (String name : names) {
            if (record.containsKey(name)) {
                body.append(attr(name, record.get(name)));
            }
        }
        return body.toString();
    }

    private static String attr(String name, String value) {
        return "<attr name=\"" + escape(name) + "\">" + escape(value) + "</attr>";
    }

    private static String response(String body) {
        return "<tta:response xmlns:tta=\"http://xml.tarantella.com/2001/soapreply.xsd\">" + body + "</tta:response>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
