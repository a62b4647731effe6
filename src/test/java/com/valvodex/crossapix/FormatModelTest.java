/*
 * Tests the SAX handlers that read puzzle and save XML into a size, a palette and cell blocks. It
 * also tests the board model built from one parsed puzzle plus one save. Coordinates arrive as
 * whitespace-separated column and row pairs in one flat list. The board turns each pair into a
 * row-major cell index over the puzzle width and keeps a solution colour and a current colour for
 * each cell.
 */
package com.valvodex.crossapix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.valvodex.crossapix.format.CapFormatBlock;
import com.valvodex.crossapix.format.CapFormatData;
import com.valvodex.crossapix.format.CapFormatSave;
import com.valvodex.crossapix.model.CapModelBoard;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class FormatModelTest {
	/**
	 * A 5 by 3 puzzle: block 0 paints cells (0,0), (1,0) and (2,0) with colour 1, and block 1
	 * paints the other twelve with colour 0. The double space, newline and tabs show that any
	 * whitespace run separates numbers.
	 */
	static final String PUZZLE = "<puzzle width=\"5\" height=\"3\"><palette><color rgb=\"ffffff\"/><color rgb=\"d03030\"/></palette>"
			+ "<block color=\"1\" id=\"0\">0 0  1 0\n\t\t2 0</block><block color=\"0\" id=\"1\">3 0 4 0 0 1 1 1 2 1 3 1 4 1 0 2 1 2 2 2 3 2 4 2</block></puzzle>";

	/**
	 * Runs a new SAX parser over the string and returns the same handler, so a caller can read the
	 * parsed fields in one expression.
	 */
	static <T extends DefaultHandler> T parse(String xml, T handler) throws Exception {
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		return handler;
	}

	private static CapFormatBlock block(int color, int id, Integer... cells) {
		CapFormatBlock block = new CapFormatBlock();
		block.setColorId(color);
		block.setRegionId(id);
		block.getCellsCoordinates().addAll(List.of(cells));
		return block;
	}

	@Test
	public void puzzleDocumentGivesPaletteAndBlocksInOrder() throws Exception {
		CapFormatData data = parse(PUZZLE, new CapFormatData());
		assertEquals(5, data.getWidth());
		// The rgb attributes are read as hexadecimal, so d03030 becomes 0xd03030.
		assertEquals(List.of(0xffffff, 0xd03030), data.getPalette());
		assertEquals(2, data.getRegions().size());
		assertEquals(List.of(0, 0, 1, 0, 2, 0), data.getRegions().get(0).getCellsCoordinates());
		assertEquals(1, data.getRegions().get(1).getRegionId().intValue());

		// Text arriving in several chunks joins into one list.
		CapFormatData chunked = new CapFormatData();
		AttributesImpl atts = new AttributesImpl();
		atts.addAttribute("", "", "width", "CDATA", "2");
		atts.addAttribute("", "", "height", "CDATA", "1");
		chunked.startDocument();
		chunked.startElement("", "", "puzzle", atts);
		chunked.startElement("", "", "block", new AttributesImpl());
		for (String chunk : new String[]{"1", "0 ", "0\n", "\t1"}) {
			chunked.characters(chunk.toCharArray(), 0, chunk.length());
		}
		chunked.endElement("", "", "block");
		// The chunks are joined before the text is split on whitespace, so the first two chunks
		// give the single number 10 rather than 1 and 0.
		assertEquals(List.of(10, 0, 1), chunked.getRegions().get(0).getCellsCoordinates());
	}

	@Test
	public void saveDocumentGivesRegionsAndSolvedFlag() throws Exception {
		CapFormatSave save = parse("<save solved=\"1\"><region color=\"1\" id=\"0\">0 0 1 0</region><region color=\"0\" id=\"1\">3 0</region></save>", new CapFormatSave());
		assertTrue(save.isSolved());
		assertEquals(block(1, 0, 0, 0, 1, 0), save.getRegions().get(0));
		assertEquals(List.of(3, 0), save.getRegions().get(1).getCellsCoordinates());
		assertFalse(parse("<save solved=\"0\"/>", new CapFormatSave()).isSolved());
	}

	@Test
	public void boardRules() throws Exception {
		CapFormatData data = parse(PUZZLE, new CapFormatData());
		// This leaves an odd coordinate count, and the init and assertions below still succeed
		// with it.
		data.getRegions().get(0).getCellsCoordinates().add(4);  // trailing unpaired coordinate
		CapModelBoard board = new CapModelBoard();
		board.init(data, parse("<save solved=\"0\"><region color=\"1\" id=\"0\">1 0</region></save>", new CapFormatSave()));
		assertEquals(15, board.getCellsCount());
		// The index is row times width plus column, so row 2, column 3 gives 2 * 5 + 3 = 13, and
		// position 13 maps back to column 3.
		assertEquals(13, board.getCellIndex(2, 3));
		assertEquals(3, board.getCellPosition(13).getCol());
		// Cell 2 is the pair (2,0) of block 0, so its solution is 1; cell 4 is (4,0) of block 1,
		// so its solution is 0.
		assertEquals(1, (int) board.getCellSolution(2));
		assertEquals(0, (int) board.getCellSolution(4));
		assertTrue(board.getIsCellSolved(1));   // coloured as in the solution
		assertFalse(board.getIsCellSolved(0));  // empty, solution colour 1
		assertTrue(board.getIsCellSolved(5));   // empty, solution 0

		// A save marked solved fills the current colours from the solution: cell 0 takes 1 from
		// block 0 and cell 14 takes 0 from block 1.
		board.init(data, parse("<save solved=\"1\"/>", new CapFormatSave()));
		assertEquals(1, (int) board.getCellCurrent(0));
		assertEquals(0, (int) board.getCellCurrent(14));
	}

	@Test
	public void blocksEqualByColourIdAndCellCount() {
		// Blocks are compared by colour, region id and the number of coordinates, not by their
		// values, so these two four-number lists match.
		assertEquals(block(1, 2, 0, 0, 1, 0), block(1, 2, 5, 5, 6, 6));
		assertNotEquals(block(1, 2, 0, 0), block(1, 3, 0, 0));
		assertNotEquals(block(1, 2, 0, 0), block(2, 2, 0, 0));
		assertNotEquals(block(1, 2, 0, 0), block(1, 2, 0, 0, 1, 0));
	}
}
