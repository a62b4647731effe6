package com.valvodex.generic.format;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the SAX format objects: a handler that can also be fed one part of a document by its
 * owner, between startParse and endParse.
 */
public class GenFormatObject extends DefaultHandler {

    /**
     * Set and cleared only by the owner, through startParse and endParse.
     */
    private boolean isParsing = false;

    public void startParse(Attributes atts) {
        isParsing = true;
    }

    public void endParse() {
        isParsing = false;
    }

    public boolean getIsParsing() {
        return isParsing;
    }
}
