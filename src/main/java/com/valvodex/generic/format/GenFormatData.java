/*
 * SAX handler that takes the board size from the puzzle element's width and height attributes;
 * every element also goes to the base handler first.
 */
package com.valvodex.generic.format;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Puzzle definition: the root "puzzle" element carries the board's width and height.
 */
public class GenFormatData extends GenFormatObject {

    private int width;
    private int height;

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);
        if (qName.equalsIgnoreCase("puzzle")) {
            // A missing or non-numeric attribute makes parseInt throw, which ends the parse with
            // an exception.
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
