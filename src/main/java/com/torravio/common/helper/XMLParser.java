/*
 * Runs XPath expressions against one DOM document given at construction and returns the first
 * matching node. The XPath object is built per instance and reused for every expression.
 */
package com.torravio.common.helper;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Busquedas XPath sobre un documento.
 */
public class XMLParser {

    private final Document document;

    /**
     * JAXP XPath objects are not thread-safe, so an instance should stay on one thread.
     */
    private final XPath xpath = XPathFactory.newInstance().newXPath();

    public XMLParser(Document document) {
        this.document = document;
    }

    /**
     * The first node the expression selects, or null.
     */
    public Node findNode(String expression) throws XPathExpressionException {
        // With XPathConstants.NODE only the first node in document order is returned, or null when
        // nothing matches.
        return (Node) xpath.evaluate(expression, document, XPathConstants.NODE);
    }
}
