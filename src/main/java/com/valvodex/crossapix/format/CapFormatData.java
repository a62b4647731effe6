/*
 * Collects a puzzle's regions and palette from a SAX stream. startDocument must run first, because
 * it creates the region list and the palette. Each block element gets a CapFormatBlock that
 * receives the start, text and end events and is stored when the element closes. Palette elements
 * start and end palette parsing. Other elements go to the palette only while it reports that it is
 * parsing.
 */
package com.valvodex.crossapix.format;

import com.valvodex.generic.format.GenFormatData;
import com.valvodex.generic.format.GenFormatPalette;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CapFormatData extends GenFormatData {

    private GenFormatPalette palette;
    private ArrayList<CapFormatBlock> regions;

    /**
     * Block under construction; it is non-null only between a block's start and end, and
     * characters uses that to decide where text goes.
     */
    private CapFormatBlock block;

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        regions = new ArrayList<>();
        palette = new GenFormatPalette();
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);

        if (qName.equalsIgnoreCase("block")) {
            // When a block opens inside another, the open object is reused, so the inner
            // attributes overwrite the outer ones and both texts share one list.
            if (block == null) {
                block = new CapFormatBlock();
            }

            block.startParse(atts);
            block.startElement(namespaceURI, localName, qName, atts);
        } else if (qName.equalsIgnoreCase("palette")) {
            palette.startParse(atts);
        } else {
            // The palette's child elements are forwarded only while the palette reports parsing is
            // active.
            if (palette.getIsParsing()) {
                palette.startElement(namespaceURI, localName, qName, atts);
            }
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        super.endElement(namespaceURI, localName, qName);

        if (qName.equalsIgnoreCase("block")) {
            if (block != null) {
                block.endElement(namespaceURI, localName, qName);

                block.endParse();
                // Added after endElement, so its text has already been split into cells.
                regions.add(block);

                block = null;
            }
        } else if (qName.equalsIgnoreCase("palette")) {
            palette.endParse();
        } else {
            if (palette.getIsParsing()) {
                palette.endElement(namespaceURI, localName, qName);
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        if (block != null) {
            block.characters(ch, start, length);
        }
    }

    // Getter
    public ArrayList<Integer> getPalette() {
        // Colors come from the palette parsed between the palette tags.
        return palette.getColors();
    }

    public ArrayList<CapFormatBlock> getRegions() {
        return regions;
    }
}
