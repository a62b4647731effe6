/*
 * Collects a puzzle's colors from SAX events. startParse empties the list so a reused object
 * starts fresh, and each color element adds one integer in document order.
 */
package com.valvodex.generic.format;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import java.util.ArrayList;

/**
 * The palette of a puzzle: "color" elements with a hex RGB attribute "rgb", in document order.
 */
public class GenFormatPalette extends GenFormatObject {

    private final ArrayList<Integer> colors = new ArrayList<>();

    @Override
    public void startParse(Attributes atts) {
        super.startParse(atts);
        colors.clear();
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);
        if (qName.equalsIgnoreCase("color")) {
            // Base 16 turns "3050c0" into 0x3050c0; six hex digits leave the top byte zero, and a
            // missing or non-hex value throws.
            colors.add(Integer.parseInt(atts.getValue("rgb"), 16));
        }
    }

    public ArrayList<Integer> getColors() {
        return colors;
    }
}
