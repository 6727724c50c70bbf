/*
 * Parses XML text into a DOM document with a default JAXP builder and keeps only its root element,
 * from which Detail and Table read messages; malformed text makes the constructor throw.
 */
package com.torravio.common.helper;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Lee un texto XML y entrega su elemento raiz
 */
public class XMLParser {

    private Element root;

    public XMLParser(String pXml) throws Exception {
        root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(pXml))).getDocumentElement();
    }

    public Element getRoot() {
        return root;
    }

}
