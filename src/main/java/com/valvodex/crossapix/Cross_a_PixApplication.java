/*
 * Android application class for the puzzle app. It maps the generic puzzle and settings screens to
 * their Cap versions, draws small and large thumbnails of a puzzle's current state, computes how
 * far a puzzle is solved, installs the bundled puzzle volumes from assets and writes first-run
 * preferences. Both the thumbnail and the progress methods parse the puzzle XML into a
 * CapFormatData and the save XML into a CapFormatSave with one SAX parser. The thumbnail path then
 * builds a CapModelBoard and paints it through drawThumbnail at two sizes. builtinVolumes reads
 * and updates the shared GenVolumesManager family, then passes the volumes it handled to
 * orderBuiltinVolumes.
 */
package com.valvodex.crossapix;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import com.valvodex.crossapix.format.CapFormatBlock;
import com.valvodex.crossapix.format.CapFormatData;
import com.valvodex.crossapix.format.CapFormatSave;
import com.valvodex.crossapix.model.CapModelBoard;
import com.valvodex.generic.GenAppUtils;
import com.valvodex.generic.GenGraphicUtils;
import com.valvodex.generic.GenInAppPurchaseManager;
import com.valvodex.generic.GenPuzzleActivity;
import com.valvodex.generic.GenSettingsActivity;
import com.valvodex.generic.GenVolumesManager;
import com.valvodex.generic.GenVolumesManager.Volume;
import com.valvodex.generic.GenericApplication;
import com.valvodex.generic.Log;
import com.valvodex.generic.model.GenModelPosition;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <p>
 * <b>Main application entry point: Root of application</b>
 * </p>
 */
public class Cross_a_PixApplication extends GenericApplication {

	/**
	 * Application specific initialization
	 */
	@Override
	protected void appInitialize() {
		// Each key is the generic class name and each value is the Cap subclass to use in its
		// place. The entries are added before super.appInitialize() runs, so they are already in
		// the map for anything that call does.
		concreteClasses.put(GenPuzzleActivity.class.getName(), CapPuzzleActivity.class);
		concreteClasses.put(GenSettingsActivity.class.getName(), CapSettingsActivity.class);
		super.appInitialize();
		// Runs only after the base initialization has finished.
		GenInAppPurchaseManager.getSharedManager().synchronizeCatalog();
	}

	/**
	 * Paints one filled square for each cell whose current color index is above 0. Index 0 is
	 * skipped, so the background already painted by the caller shows through. The index is used
	 * directly as a position in colors. The cell at column c and row r covers x from indent +
	 * c*cellsize to indent + (c+1)*cellsize, and likewise for y.
	 */
	private void drawThumbnail(Canvas canvas, CapModelBoard board, float cellsize, float indent, ArrayList<Integer> colors) {
		for (int index = 0; index < board.getCellsCount(); index++) {
			int colorIndex = board.getCellCurrent(index);
			if (colorIndex > 0) {
				GenModelPosition pos = board.getCellPosition(index);
				RectF rectangle = new RectF(indent + pos.getCol() * cellsize, indent + pos.getRow() * cellsize, indent
						+ (pos.getCol() + 1) * cellsize, indent + (pos.getRow() + 1) * cellsize);
				// Each edge is rounded to whole pixels, and neighbours compute their shared edge
				// from the same value, so they meet without gap or overlap. For example, with
				// cellsize 8.8, column 2 spans 17.6 to 26.4, which rounds to 18 to 26, and column
				// 3 starts at 26.4, which rounds to 26.
				final Rect intRectangle = new Rect();
				rectangle.round(intRectangle);

				Paint paint = new Paint();
				paint.setColor(colors.get(colorIndex));
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(intRectangle, paint);
			}
		}
	}

	/**
	 * Returns {small, large}. If either XML fails to parse, the method returns early and both
	 * entries are null. The same parser object is reused, first for the puzzle document and then
	 * for the save document.
	 */
	@Override
	public Bitmap[] generatePuzzleThumbnails(String puzzleXML, String saveXML) {
		CapFormatData data;
		CapFormatSave save;
		Bitmap[] result = new Bitmap[2];
		
		SAXParserFactory factory = SAXParserFactory.newInstance();

		try {
			SAXParser saxParser = factory.newSAXParser();
			InputSource puzzleInputSource = new InputSource(new StringReader(puzzleXML));

			data = new CapFormatData();
			saxParser.parse(puzzleInputSource, data);
			InputSource saveInputSource = new InputSource(new StringReader(saveXML));

			save = new CapFormatSave();
			saxParser.parse(saveInputSource, save);
		} catch (Exception e) {
			return result;
		}

		CapModelBoard board = new CapModelBoard();
		board.init(data, save);

		// Draw
		// - small
		ArrayList<Integer> colors = new ArrayList<Integer>();
		// Palette entries are ORed with 255 << 24 to set full alpha, so 0x336699 becomes
		// 0xFF336699, and each drawn cell is fully opaque.
		final int opacity = 255;		// thumbnails are always opaque
		for (Integer value : data.getPalette()) {
			colors.add(value | (opacity << 24));	// add opacity
		}

		DisplayMetrics metrics = GenAppUtils.getDisplayMetrics();
		final float density = metrics.density;

		// 44 density-independent pixels converted to device pixels. At density 2.0 the base is 88.
		final int base = (int)(44 * density);
		final float indentPadding = 0;
		final float padding = 0;
		
		// Cell size comes from the longer side so the whole board fits inside base. For a
		// 20-column by 15-row board at base 88, cellMax is 20 and cellsize is 4.4.
		final float cellMax = Math.max(board.getColsCount(), board.getRowsCount());
		final float cellsize = (base - indentPadding * 2) / cellMax;

		// The longer side takes exactly base and the shorter side is its cell count times
		// cellsize, truncated. In the 20 by 15 example, width is 88 and height is (int) 66.0 = 66.
		// A square board gets base on both sides.
		int width = board.getColsCount() >= board.getRowsCount() ? base : (int) (board.getColsCount() * cellsize + padding);
		int height = board.getColsCount() <= board.getRowsCount() ? base : (int) (board.getRowsCount() * cellsize + padding);

		// bitmap size keeps the same parity as the base size, the frame keeps the computed size
		Bitmap bitmapExport = Bitmap.createBitmap(metrics, width + (base - width) % 2, height + (base - height) % 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmapExport);
		// The frame ends one pixel short of width and height, so the 1-pixel stroke on its right
		// and bottom edges stays inside the bitmap.
		final Rect rectangle = new Rect(0, 0, width - 1, height - 1);
		
		// Pixels outside the frame, such as an extra column added for parity, keep no white fill
		// and stay transparent.
		canvas.drawColor(Color.TRANSPARENT);
		
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		// The order is the white fill, then the colored cells, then the black outline last, so the
		// border is drawn over the edges of the outer cells.
		canvas.drawRect(rectangle, paint);
		
		drawThumbnail(canvas, board, cellsize, indentPadding, colors);

		paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		canvas.drawRect(rectangle, paint);
		
		result[0] = bitmapExport;

		// - large
		final int baseLarge = (int) (GenGraphicUtils.getPuzzleLargeThumbnailSize() * density);
		final float cellsizeLarge = (baseLarge - indentPadding * 2) / cellMax;

		int largeWidth = board.getColsCount() >= board.getRowsCount() ? baseLarge : (int) (board.getColsCount() * cellsizeLarge + padding);
		int largeHeight = board.getColsCount() <= board.getRowsCount() ? baseLarge : (int) (board.getRowsCount() * cellsizeLarge + padding);

		Bitmap bitmapExportLarge = Bitmap.createBitmap(metrics, largeWidth + (baseLarge - largeWidth) % 2, largeHeight + (baseLarge - largeHeight) % 2, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmapExportLarge);
		final Rect rectangleLarge = new Rect(0, 0, largeWidth - 1, largeHeight - 1);

		canvas.drawColor(Color.TRANSPARENT);
		
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(rectangleLarge, paint);

		drawThumbnail(canvas, board, cellsizeLarge, indentPadding, colors);

		paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		canvas.drawRect(rectangleLarge, paint);
		result[1] = bitmapExportLarge;

		return result;
	}

	/**
	 * Returns the fraction of the puzzle's region cells that also appear in matching saved
	 * regions, or 0 if either XML fails to parse.
	 */
	@Override
	public float calculatePuzzleProgress(String puzzleXML, String saveXML) {
		CapFormatData data;
		CapFormatSave save;
		SAXParserFactory factory = SAXParserFactory.newInstance();
		float result = 0;

		try {
			SAXParser saxParser = factory.newSAXParser();
			InputSource puzzleInputSource = new InputSource(new StringReader(puzzleXML));

			data = new CapFormatData();
			saxParser.parse(puzzleInputSource, data);
			InputSource saveInputSource = new InputSource(new StringReader(saveXML));

			save = new CapFormatSave();
			saxParser.parse(saveInputSource, save);
		} catch (Exception e) {
			return result;
		}

		ArrayList<CapFormatBlock> regions = new ArrayList<CapFormatBlock>();
		float cellsCount = 0;
		// Coordinates are read as flat pairs, so half the list size is the cell count. The halving
		// is integer division before the sum, so 6 entries count 3 cells and 7 entries also count
		// 3.
		for (CapFormatBlock region : data.getRegions()) {
			regions.add(region);
			cellsCount += region.getCellsCoordinates().size() / 2;
		}

		float cellsDone = 0;
		for (CapFormatBlock region : save.getRegions()) {
			// A saved region counts only when the puzzle's region list contains an equal block;
			// other saved regions add nothing.
			if (regions.contains(region)) {
				cellsDone += region.getCellsCoordinates().size() / 2;
			}
		}

		// Float division. A puzzle with no region cells gives 0/0, which is NaN rather than an
		// exception.
		return cellsDone / cellsCount;
	}

	/**
	 * Handles six bundled volumes in turn. For each one it looks the volume up by id, decides
	 * whether to load it from assets, and then adds it to the list. Loading sets the name, the
	 * advertised puzzle count and the two thumbnails, parses the puzzle pack, marks the volume as
	 * purchased, recomputes its progress and stores it back in the family. An IOException from
	 * opening an image asset is not caught here and leaves the method.
	 */
	@Override
	protected void builtinVolumes() throws ParserConfigurationException, IOException, SAXException, XPathExpressionException {
		AssetManager manager = getAssets();

		Volume volume;

		int order;
		ArrayList<Volume> volumes = new ArrayList<Volume>();

	 	// Volume com.valvodex.CrossaPix.Vol.1020			
		order = 1020;
		// Lowercased with Locale.ROOT so the id used for the lookup does not depend on the device
		// locale.
		String volumeID = "com.valvodex.CrossaPix.Vol.1020".toLowerCase(Locale.ROOT);
		volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeID);
		boolean shouldParse = false;
		// The volume is loaded when it is absent, has no puzzles, or has a stored order equal to
		// this block's order (1020 here). A stored volume whose order is 1020 is therefore loaded
		// again on every call.
		if (volume == null || volume.getPuzzlesCount() == 0 || volume.getOrder() == order) {
			shouldParse = true;
		} else {
			// Just in case: even if it has puzzles, check if they
			// are really existing
			if (volume.getPuzzleAtIndex(0) == null) {
				shouldParse = true;
			}
		}
		if (shouldParse) {
			if (volume == null) {
				volume = GenVolumesManager.getSharedManager().newVolume(volumeID);
			}

			// The " - " separator in the resource string becomes a line break, so "A - B" is shown
			// as "A" and "B" on two lines.
			volume.setName(getResources().getString(R.string.CapInternalVolumeName1020).replace(" - ", "\n"));
			volume.setInfoPuzzlesCount(25);
			try (InputStream image = manager.open("volumes/images/CrossaPix.Vol.1020 - library.png")) { volume.setSmallThumbnail(BitmapFactory.decodeStream(image)); }
			try (InputStream image = manager.open("volumes/images/CrossaPix.Vol.1020 - puzzles.png")) { volume.setLargeThumbnail(BitmapFactory.decodeStream(image)); }

			InputStream stream = manager.open("volumes/CrossaPix.Vol.1020 - DualClue Intro Pack 1.xml");
			// A failed parse is only printed. The volume is then not marked purchased or stored
			// again, but it is still added to the list below.
			try {
				GenInAppPurchaseManager.volumeParser(stream, volume);
				volume.setIsPurchased(true);
				volume.calculateProgress();
				GenVolumesManager.getSharedManager().getFamily().updateVolume(volume);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closed whether or not parsing succeeded. The image streams above are closed by
				// their try-with-resources blocks.
				stream.close();
			}
		}
		// volume cannot be null here: either the lookup found it, or the shouldParse branch
		// created it.
		volumes.add(volume);
		Log.i("volume %s with %d puzzles, total volumes = %d", volume.getVolumeId(), volume.getPuzzles().size(), GenVolumesManager.getSharedManager().getFamily().getVolumes().size());

	 	// Volume com.valvodex.CrossaPix.Vol.1040			
		order = 1040;
		volumeID = "com.valvodex.CrossaPix.Vol.1040".toLowerCase(Locale.ROOT);
		volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeID);
		shouldParse = false;
		if (volume == null || volume.getPuzzlesCount() == 0 || volume.getOrder() == order) {
			shouldParse = true;
		} else {
			// Just in case: even if it has puzzles, check if they
			// are really existing
			if (volume.getPuzzleAtIndex(0) == null) {
				shouldParse = true;
			}
		}
		if (shouldParse) {
			if (volume == null) {
				volume = GenVolumesManager.getSharedManager().newVolume(volumeID);
			}

			volume.setName(getResources().getString(R.string.CapInternalVolumeName1040).replace(" - ", "\n"));
			volume.setInfoPuzzlesCount(25);
			try (InputStream image = manager.open("volumes/images/CrossaPix.Vol.1040 - library.png")) { volume.setSmallThumbnail(BitmapFactory.decodeStream(image)); }
			try (InputStream image = manager.open("volumes/images/CrossaPix.Vol.1040 - puzzles.png")) { volume.setLargeThumbnail(BitmapFactory.decodeStream(image)); }

			InputStream stream = manager.open("volumes/CrossaPix.Vol.1040 - DualClue Intro Pack 2.xml");
			try {
				GenInAppPurchaseManager.volumeParser(stream, volume);
				volume.setIsPurchased(true);
				volume.calculateProgress();
				GenVolumesManager.getSharedManager().getFamily().updateVolume(volume);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				stream.close();
			}
		}
		volumes.add(volume);
		Log.i("volume %s with %d puzzles, total volumes = %d", volume.getVolumeId(), volume.getPuzzles().size(), GenVolumesManager.getSharedManager().getFamily().getVolumes().size());

	 	// Volume com.valvodex.CrossaPix.Vol.1060			
		order = 1060;
		volumeID = "com.valvodex.CrossaPix.Vol.1060".toLowerCase(Locale.ROOT);
		volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeID);
		shouldParse = false;
		if (volume == null || volume.getPuzzlesCount() == 0 || volume.getOrder() == order) {
			shouldParse = true;
		} else {
			// Just in case: even if it has puzzles, check if they
			// are really existing
			if (volume.getPuzzleAtIndex(0) == null) {
				shouldParse = true;
			}
		}
		if (shouldParse) {
			if (volume == null) {
				volume = GenVolumesManager.getSharedManager().newVolume(volumeID);
			}

			volume.setName(getResources().getString(R.string.CapInternalVolumeName1060).replace(" - ", "\n"));
			volume.setInfoPuzzlesCount(40);
			try (InputStream image = manager.open("volumes/images/CrossaPix.Vol.1060 - library.png")) { volume.setSmallThumbnail(BitmapFactory.decodeStream(image)); }
			try (InputStream image = manager.open("volumes/images/CrossaPix.Vol.1060 - puzzles.png")) { volume.setLargeThumbnail(BitmapFactory.decodeStream(image)); }

			InputStream stream = manager.open("volumes/CrossaPix.Vol.1060 - SingleClue Intro Pack 1.xml");
			try {
				GenInAppPurchaseManager.volumeParser(stream, volume);
				volume.setIsPurchased(true);
				volume.calculateProgress();
				GenVolumesManager.getSharedManager().getFamily().updateVolume(volume);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				stream.close();
			}
		}
		volumes.add(volume);
		Log.i("volume %s with %d puzzles, total volumes = %d", volume.getVolumeId(), volume.getPuzzles().size(), GenVolumesManager.getSharedManager().getFamily().getVolumes().size());

	 	// Volume com.valvodex.CrossaPix.Vol.1080			
		order = 1080;
		volumeID = "com.valvodex.CrossaPix.Vol.1080".toLowerCase(Locale.ROOT);
		volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeID);
		shouldParse = false;
		if (volume == null || volume.getPuzzlesCount() == 0 || volume.getOrder() == order) {
			shouldParse = true;
		} else {
			// Just in case: even if it has puzzles, check if they
			// are really existing
			if (volume.getPuzzleAtIndex(0) == null) {
				shouldParse = true;
			}
		}
		if (shouldParse) {
			if (volume == null) {
				volume = GenVolumesManager.getSharedManager().newVolume(volumeID);
			}

			volume.setName(getResources().getString(R.string.CapInternalVolumeName1080).replace(" - ", "\n"));
			volume.setInfoPuzzlesCount(40);
			try (InputStream image = manager.open("volumes/images/CrossaPix.Vol.1080 - library.png")) { volume.setSmallThumbnail(BitmapFactory.decodeStream(image)); }
			try (InputStream image = manager.open("volumes/images/CrossaPix.Vol.1080 - puzzles.png")) { volume.setLargeThumbnail(BitmapFactory.decodeStream(image)); }

			InputStream stream = manager.open("volumes/CrossaPix.Vol.1080 - SingleClue Intro Pack 2.xml");
			try {
				GenInAppPurchaseManager.volumeParser(stream, volume);
				volume.setIsPurchased(true);
				volume.calculateProgress();
				GenVolumesManager.getSharedManager().getFamily().updateVolume(volume);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				stream.close();
			}
		}
		volumes.add(volume);
		Log.i("volume %s with %d puzzles, total volumes = %d", volume.getVolumeId(), volume.getPuzzles().size(), GenVolumesManager.getSharedManager().getFamily().getVolumes().size());

		// Volume com.valvodex.CrossaPix.Vol.1			
		volumeID = "com.valvodex.CrossaPix.Vol.1".toLowerCase(Locale.ROOT);
		volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeID);
		shouldParse = false;
		if (volume == null || volume.getPuzzlesCount() == 0) {
			shouldParse = true;
		} else {
			// Just in case: even if it has puzzles, check if they
			// are really existing
			if (volume.getPuzzleAtIndex(0) == null) {
				shouldParse = true;
			}
		}
		if (shouldParse) {
			if (volume == null) {
				volume = GenVolumesManager.getSharedManager().newVolume(volumeID);
			}

			volume.setName(getResources().getString(R.string.CapInternalVolumeName1).replace(" - ", "\n"));
			volume.setInfoPuzzlesCount(25);
			try (InputStream image = manager.open("volumes/images/thumbnail_library_01.png")) { volume.setSmallThumbnail(BitmapFactory.decodeStream(image)); }
			try (InputStream image = manager.open("volumes/images/thumbnail_puzzles_01.png")) { volume.setLargeThumbnail(BitmapFactory.decodeStream(image)); }

			InputStream stream = manager.open("volumes/CrossaPix.Vol.1 - SingleClue Starters 1.xml");
			try {
				GenInAppPurchaseManager.volumeParser(stream, volume);
				volume.setIsPurchased(true);
				volume.calculateProgress();
				GenVolumesManager.getSharedManager().getFamily().updateVolume(volume);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				stream.close();
			}
		}
		volumes.add(volume);
		Log.i("volume %s with %d puzzles, total volumes = %d", volume.getVolumeId(), volume.getPuzzles().size(), GenVolumesManager.getSharedManager().getFamily().getVolumes().size());

		// Volume com.valvodex.CrossaPix.Vol.2			
		volumeID = "com.valvodex.CrossaPix.Vol.2".toLowerCase(Locale.ROOT);
		volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeID);
		shouldParse = false;
		if (volume == null || volume.getPuzzlesCount() == 0) {
			shouldParse = true;
		} else {
			// Just in case: even if it has puzzles, check if they
			// are really existing
			if (volume.getPuzzleAtIndex(0) == null) {
				shouldParse = true;
			}
		}
		if (shouldParse) {
			if (volume == null) {
				volume = GenVolumesManager.getSharedManager().newVolume(volumeID);
			}

			volume.setName(getResources().getString(R.string.CapInternalVolumeName2).replace(" - ", "\n"));
			volume.setInfoPuzzlesCount(25);
			try (InputStream image = manager.open("volumes/images/thumbnail_library_02.png")) { volume.setSmallThumbnail(BitmapFactory.decodeStream(image)); }
			try (InputStream image = manager.open("volumes/images/thumbnail_puzzles_02.png")) { volume.setLargeThumbnail(BitmapFactory.decodeStream(image)); }

			InputStream stream = manager.open("volumes/CrossaPix.Vol.2 - DualClue Starters 1.xml");
			try {
				GenInAppPurchaseManager.volumeParser(stream, volume);
				volume.setIsPurchased(true);
				volume.calculateProgress();
				GenVolumesManager.getSharedManager().getFamily().updateVolume(volume);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				stream.close();
			}
		}
		volumes.add(volume);
		Log.i("volume %s with %d puzzles, total volumes = %d", volume.getVolumeId(), volume.getPuzzles().size(), GenVolumesManager.getSharedManager().getFamily().getVolumes().size());

		builtinVolumesCount = 2;

		// Receives every handled volume in the order they were processed, including any whose
		// parse failed.
		orderBuiltinVolumes(volumes);
	}

	/**
	 * Writes two default settings on the first run: the precision cursor off and blank-cell
	 * marking on. They are written before the base first-run actions.
	 */
	@Override
	protected void firstTimeActions(Activity activity) {
		SharedPreferences preferences = getAppContext().getSharedPreferences("Cocos2dxPrefsFile", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("Settings-PrecisionCursor", false);
		editor.putBoolean(CapSettingsActivity.MARK_BLANK_CELLS, true);
		// apply() commits the edit in memory at once and writes it to disk in the background.
		editor.apply();

		super.firstTimeActions(activity);
	}
}
