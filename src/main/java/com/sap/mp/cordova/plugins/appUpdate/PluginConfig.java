package com.sap.mp.cordova.plugins.appUpdate;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The parts of a Cordova config.xml that the app manager reads: the start page named by
 * {@code <content src="..."/>}.
 */
class PluginConfig {
    /**
     * Null when config.xml has no content element or its src is empty.
     */
    private String _contentFileName;

    /**
     * Parse a config.xml
     *
     * @param in
     *            the config.xml content
     * @return the parsed configuration
     */
    static PluginConfig parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        PluginConfig config = new PluginConfig();
        NodeList contents = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
            .getElementsByTagName("content");
        // Only the first content element is read. getAttribute returns an empty string for a
        // missing src attribute, and that is stored as null.
        if (contents.getLength() > 0) {
            String src = ((Element) contents.item(0)).getAttribute("src");
            config._contentFileName = src.length() > 0 ? src : null;
        }
        return config;
    }

    /**
     * @return the src of the content element, or null when there is none
     */
    String getContentFileName() {
        return _contentFileName;
    }
}
