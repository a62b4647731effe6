/*
 * Robolectric tests of the game's application: built-in volumes kept across a restart, thumbnail
 * sizes and pixels, puzzle progress, and the volume and save-info parsers. TestSupport.reset runs
 * after each test.
 */
package com.valvodex.crossapix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.valvodex.generic.GenInAppPurchaseManager;
import com.valvodex.generic.GenVolumesManager;
import com.valvodex.generic.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
	private static final String VOL_1020 = "com.valvodex.crossapix.vol.1020";

	private final Cross_a_PixApplication app = (Cross_a_PixApplication) RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	private static List<String> volumeIds() {
		List<String> ids = new ArrayList<>();
		for (GenVolumesManager.Volume volume : GenVolumesManager.getSharedManager().getFamily().getVolumes()) {
			ids.add(volume.getVolumeId().replace("com.valvodex.crossapix.", ""));
		}
		return ids;
	}

	@Test
	public void startStoresTheBuiltinVolumesAndARestartKeepsThem() throws Exception {
		TestSupport.idleManager();
		assertEquals(List.of("vol.1020", "vol.1040", "vol.1060", "vol.1080", "vol.1", "vol.2", "bonus"), volumeIds());
		GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(VOL_1020);
		assertTrue(volume.getIsPurchased() && volume.hasSmallThumbnail() && volume.hasLargeThumbnail());
		assertEquals(3, volume.getPuzzlesCount());
		assertTrue(volume.getPuzzleAtIndex(2).getPuzzleData().startsWith("<puzzle"));
		assertTrue(GenVolumesManager.getSharedManager().getFamily().isNew());

		// Builds a solved save from the first puzzle by renaming the root to save and block
		// elements to region, so its regions match the puzzle's blocks.
		volume.getPuzzleAtIndex(0).setSaveData(volume.getPuzzleAtIndex(0).getPuzzleData().replace("<puzzle", "<save solved=\"1\"").replace("puzzle>", "save>").replace("block", "region"));
		volume.setName("Renamed");
		volume.calculateProgress();
		float progress = volume.getProgress();
		// One of the three puzzles is fully saved, so the volume's progress is expected near one
		// third.
		assertTrue(progress > 0.3f && progress < 0.4f);

		// Simulates a restart and stores the built-in volumes again; the edited name and progress
		// must survive, and the family is no longer new.
		TestSupport.restartVolumes();
		app.builtinVolumes();
		GenVolumesManager.Volume stored = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(VOL_1020);
		assertFalse(GenVolumesManager.getSharedManager().getFamily().isNew());
		assertEquals("Renamed", stored.getName());
		assertEquals(progress, stored.getProgress(), 0);
		assertEquals(List.of("vol.1020", "vol.1040", "vol.1060", "vol.1080", "vol.1", "vol.2", "bonus"), volumeIds());
	}

	@Test
	public void thumbnailsFollowTheBoardAndPalette() {
		// A 6 by 4 board: block 0 (palette color 1) covers x,y cells (0,0), (1,0) and (1,1); block
		// 1 (white) covers the other 21.
		String puzzle = "<puzzle width=\"6\" height=\"4\"><palette><color rgb=\"ffffff\"/><color rgb=\"3050c0\"/></palette>"
				+ "<block color=\"1\" id=\"0\">0 0 1 0 1 1</block><block color=\"0\" id=\"1\">2 0 3 0 4 0 5 0 0 1 2 1 3 1 4 1 5 1 "
				+ "0 2 1 2 2 2 3 2 4 2 5 2 0 3 1 3 2 3 3 3 4 3 5 3</block></puzzle>";
		Bitmap[] thumbnails = app.generatePuzzleThumbnails(puzzle, "<save solved=\"1\"/>");
		float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
		// At density 1 the small thumbnail is 44 wide and (int)(4 * 44 / 6f) = 29 tall, plus one
		// to make 44 - 29 even: 30.
		int base = (int) (44 * density);
		int height = (int) (4 * ((float) base / 6));
		assertEquals(base, thumbnails[0].getWidth());
		assertEquals(height + (base - height) % 2, thumbnails[0].getHeight());
		// At density 1 the large thumbnail is 120 wide, so each cell is 20 pixels: (30,30) is the
		// centre of cell (1,1) and (60,40) starts white cell (3,2).
		int large = (int) (120 * density);
		assertEquals(large, thumbnails[1].getWidth());
		assertEquals((int) (4 * ((float) large / 6)), thumbnails[1].getHeight() - (large - thumbnails[1].getHeight()) % 2);
		int cell = large / 6;
		assertEquals(0xff3050c0, thumbnails[1].getPixel(cell + cell / 2, cell + cell / 2));
		assertEquals(Color.WHITE, thumbnails[1].getPixel(3 * cell, 2 * cell));
		// Edge pixels of both thumbnails are expected to be frame pixels whose red equals blue and
		// stays at most 0x80.
		for (int frame : new int[]{thumbnails[1].getPixel(0, 3 * cell), thumbnails[0].getPixel(base / 2, 0)}) {
			assertTrue(Color.red(frame) <= 0x80 && Color.red(frame) == Color.blue(frame));
		}

		// Unparseable puzzle XML gives an array of two nulls, not an exception.
		assertArrayEquals(new Bitmap[2], app.generatePuzzleThumbnails("<puzzle", "<save/>"));
	}

	@Test
	public void progressCountsOnlyRegionsEqualToThePuzzles() {
		String puzzle = FormatModelTest.PUZZLE;
		// Only the first region is expected to match a puzzle block, giving its 3 cells out of 15.
		assertEquals(3 / 15f, app.calculatePuzzleProgress(puzzle, "<save><region color=\"1\" id=\"0\">0 0 1 0 2 0</region>"
				+ "<region color=\"0\" id=\"1\">3 0</region></save>"), 1e-6);
		// Same cells under the wrong id count nothing; empty puzzle XML gives 0.
		assertEquals(0, app.calculatePuzzleProgress(puzzle, "<save><region color=\"1\" id=\"1\">0 0 1 0 2 0</region></save>"), 0);
		assertEquals(0, app.calculatePuzzleProgress("", "<save/>"), 0);
	}

	@Test
	public void volumeAndSaveInfoParsers() throws Exception {
		GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().newVolume("test");
		// The first item's puzzle sits in CDATA, so it comes back unchanged; the nextUpdate
		// attribute is returned.
		String next = GenInAppPurchaseManager.volumeParser(new ByteArrayInputStream(("<volume nextUpdate=\"2027-01-01T00:00:00Z\">"
				+ "<item id=\"t.1\" mask=\"3\"><![CDATA[" + FormatModelTest.PUZZLE + "]]></item><item id=\"t.2\" mask=\"1\">x</item></volume>")
				.getBytes(StandardCharsets.UTF_8)), volume);
		assertEquals("2027-01-01T00:00:00Z", next);
		assertEquals("t.2", volume.getPuzzles().get(1).getPuzzleId());
		assertEquals(FormatModelTest.PUZZLE, volume.getPuzzleAtIndex(0).getPuzzleData());

		// Values come back as strings in the order TimeTotal, Solved, Empty, LastSaveDate.
		assertEquals(List.of("120", "true", "4", "2026-12-01"), GenInAppPurchaseManager.saveInfoParser("<plist version=\"1.0\"><dict>"
				+ "<key>TimeTotal</key><integer>120</integer><key>Solved</key><true/><key>Empty</key><integer>4</integer>"
				+ "<key>LastSaveDate</key><string>2026-12-01</string></dict></plist>"));

		// Both a malformed document and a non-numeric mask must throw.
		for (String bad : new String[]{"<volume><item id=\"x\"></volume>", "<volume><item id=\"x\" mask=\"m\"/></volume>"}) {
			try {
				GenInAppPurchaseManager.volumeParser(new ByteArrayInputStream(bad.getBytes(StandardCharsets.UTF_8)), volume);
				throw new AssertionError("parsed " + bad);
			} catch (Exception expected) {
				// refused
			}
		}
	}
}
