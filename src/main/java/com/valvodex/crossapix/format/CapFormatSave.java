/*
 * Reads saved progress from a SAX stream, turning each region element into a CapFormatBlock
 * collected in a list that startDocument creates. The block is fed the region's events under the
 * name "block", so it parses a region exactly like a puzzle block.
 */
package com.valvodex.crossapix.format;

import com.valvodex.generic.format.GenFormatSave;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CapFormatSave extends GenFormatSave {

    private ArrayList<CapFormatBlock> regions;
    private CapFormatBlock block = null;

    // SAX parse
    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        regions = new ArrayList<>();
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);

        if (qName.equalsIgnoreCase("region")) {
            // A region that opens while another is still open is ignored: its attributes are lost,
            // and its text goes to the outer block.
            if (block == null) {
                block = new CapFormatBlock();
                block.startParse(atts);
                // CapFormatBlock only acts on the name "block", so the region's name is replaced
                // to make it collect this element's text.
                block.startElement(namespaceURI, localName, "block", atts);
            }
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        super.endElement(namespaceURI, localName, qName);

        if (qName.equalsIgnoreCase("region")) {
            if (block != null) {
                // The same replacement on close makes the block split its gathered text into cells
                // before it is stored.
                block.endElement(namespaceURI, localName, "block");
                block.endParse();
                regions.add(block);

                block = null;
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
    public ArrayList<CapFormatBlock> getRegions() {
        return regions;
    }
}
