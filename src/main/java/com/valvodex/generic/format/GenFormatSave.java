package com.valvodex.generic.format;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Saved state of a puzzle: the root "save" element carries the solved flag ("1" or "true").
 */
public class GenFormatSave extends GenFormatObject {

    private boolean solved;

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);
        if (qName.equalsIgnoreCase("save")) {
            String value = atts.getValue("solved");
            // A missing attribute gives false. "1" and "true" in any case give true; other values
            // give false.
            solved = "1".equals(value) || "true".equalsIgnoreCase(value);
        }
    }

    public boolean isSolved() {
        return solved;
    }
}
