package com.mirafen;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * DOM helpers of the importers. Elements are found by tag name anywhere below the parent; a null
 * parent or stream gives null.
 */
final class XmlHelper {

    private XmlHelper() {
    }

    static Document parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        if (in == null) {
            return null;
        }
        // External entities and DTDs are not fetched: a file is read from its own bytes alone.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newDocumentBuilder().parse(in);
    }

    static NodeList children(Element parent, String name) {
        NodeList list = parent == null ? null : parent.getElementsByTagName(name);
        return list == null || list.getLength() > 0 ? list : parent.getElementsByTagName("ss:" + name);
    }

    static Element child(Element parent, String name) {
        NodeList list = children(parent, name);
        return list == null || list.getLength() == 0 ? null : (Element) list.item(0);
    }

    /**
     * The attribute as written, else with the ss: prefix of XML spreadsheets; null if absent.
     */
    static String attribute(Element element, String name) {
        if (element == null) {
            return null;
        }
        if (element.hasAttribute(name)) {
            return element.getAttribute(name);
        }
        return element.hasAttribute("ss:" + name) ? element.getAttribute("ss:" + name) : null;
    }

    /**
     * The element's text; null for a missing or empty element.
     */
    static String text(Element element) {
        return element == null || element.getFirstChild() == null ? null : element.getTextContent();
    }
}
