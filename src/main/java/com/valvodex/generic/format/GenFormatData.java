package com.valvodex.generic.format;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Puzzle definition: the root element carries the board's width and height.
 */
public class GenFormatData extends GenFormatObject {

    private int width;
    private int height;
    private boolean rootRead;

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        width = 0;
        height = 0;
        rootRead = false;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);
        if (!rootRead) {
            rootRead = true;
            width = Integer.parseInt(atts.getValue("width"));
            height = Integer.parseInt(atts.getValue("height"));
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
