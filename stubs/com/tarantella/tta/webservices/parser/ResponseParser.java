/*
 * Stand-in for the backend server's web-services API (the real server is not part of this project):
 * the members that the webapp calls, served by the in-memory InMemoryBackend.
 */
package com.tarantella.tta.webservices.parser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ResponseParser {

    public IResponse parse(String response) {
        NodeList attrs;
        try {
            attrs = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(response)))
                    .getElementsByTagName("attr");
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new IllegalArgumentException("The response is not well-formed XML", e);
        }
        return name -> {
            List<String> values = new ArrayList<>();
            for (int i = 0; i < attrs.getLength(); i++) {
                Element attr = (Element) attrs.item(i);
                if (name.equals(attr.getAttribute("name"))) {
                    values.add(attr.getTextContent());
                }
            }
            return values.isEmpty() ? new String[]{null} : values.toArray(new String[0]);
        };
    }
}
