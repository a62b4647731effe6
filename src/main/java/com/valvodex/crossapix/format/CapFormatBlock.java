/*
 * Parses one puzzle region from SAX events: startElement on a "block" element (the name check
 * ignores case) reads the color and id attributes. While the element is open, characters gathers
 * the cleaned text. endElement splits that text into integers and appends them to the cells list.
 * Callers drive one object through start, characters and end for a single block. Equality compares
 * color, id and cell count, and the hash is the id.
 */
package com.valvodex.crossapix.format;

import com.valvodex.generic.format.GenFormatObject;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CapFormatBlock extends GenFormatObject {

    /**
     * Flat list of integers in text order, appended to by endElement; CapModelBoard reads it as
     * x,y pairs.
     */
    private ArrayList<Integer> cells = new ArrayList<>();
    /**
     * Stays -1 when the element has no color attribute.
     */
    private int colorId = -1;
    private Integer regionId = -1;

    private StringBuilder blockBuilder;

    /**
     * True only between the start and end of a block, so characters ignores text outside it.
     */
    private boolean parseBlock = false;

    // Object
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        CapFormatBlock region = (CapFormatBlock) obj;
        // Only the number of cells is compared, not their values, so two blocks with different
        // coordinates but equal counts, color and id are equal.
        return colorId == region.colorId
                && cells.size() == region.cells.size()
                && regionId.equals(region.regionId);
    }

    @Override
    public int hashCode() {
        // Unboxes regionId; equal objects share regionId, so this agrees with equals.
        return regionId;
    }

    public CapFormatBlock copy()
    {
        CapFormatBlock copyRegion = new CapFormatBlock();
        copyRegion.colorId = this.colorId;
        copyRegion.regionId = this.regionId;
        // A new list, so adding to the copy's cells leaves this block's list unchanged.
        copyRegion.cells = new ArrayList<>(this.cells);
        return copyRegion;
    }

    // SAX parse
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);
        if (qName.equalsIgnoreCase("block")) {
            parseBlock = true;

            // A fresh builder per block keeps text from an earlier block out of this one.
            blockBuilder = new StringBuilder();

            // COLOR
            String colorString = atts.getValue("color");
            if (colorString != null) {
                // Integer.parseInt throws NumberFormatException for a non-numeric attribute.
                colorId = Integer.parseInt(colorString);
            }

            // ID
            String id = atts.getValue("id");
            if (id != null) {
                regionId = Integer.parseInt(id);
            }
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        super.endElement(namespaceURI, localName, qName);

        if (qName.equalsIgnoreCase("block")) {
            parseBlock = false;

            // Splitting on single spaces yields empty strings where spaces repeat, which the
            // length check drops; "3 4  5 6" gives 3, 4, 5, 6.
            String[] internalValues = blockBuilder.toString().split(" ");
            for (String val : internalValues) {
                if (val.length() > 0) {
                    cells.add(Integer.parseInt(val));
                }
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);

        // SAX may deliver one text node in several chunks, so each chunk is cleaned and appended
        // separately.
        if (parseBlock) {
            String strBlockData = new String(ch, start, length);
            strBlockData = strBlockData.replaceAll(">", "");
            // A newline plus any following tabs becomes one space, so numbers on separate lines
            // stay apart; "1 2\n\t\t3 4" becomes "1 2 3 4".
            strBlockData = strBlockData.replaceAll("\\n[\\t]*", " ");
            strBlockData = strBlockData.replaceAll("[\\t]+", "");

            blockBuilder.append(strBlockData);
        }
    }

    // Getter
    public ArrayList<Integer> getCellsCoordinates() {
        // Returns the live list, so changes by the caller affect this block.
        return cells;
    }

    public int getColorId() {
        return colorId;
    }

    public Integer getRegionId() {
        return regionId;
    }

    // Setter
    public void setColorId(int id)
    {
        colorId = id;
    }

    public void setRegionId(Integer id)
    {
        regionId = id;
    }
}
