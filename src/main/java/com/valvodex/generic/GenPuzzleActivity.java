package com.valvodex.generic;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Menu;
import android.view.View;

import com.valvodex.generic.format.GenFormatSave;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * The puzzle screen around the native puzzle engine: the engine gets the playing puzzle's
 * document, save and tutorial id on its own (GL) thread, reports its changes back through
 * onNativePuzzleChangedExt, and gives back the save that is stored when the screen is left.
 */
public class GenPuzzleActivity extends GenericActivity {
	static {
		// Runs when the class loads; the native methods below throw UnsatisfiedLinkError until the
		// library is loaded.
		System.loadLibrary("puzzleengine");
	}

	// The screen that the engine's change reports go to.
	private static GenPuzzleActivity engineActivity;

	protected boolean isPuzzleSolved = false;

	private HandlerThread glThread;
	private Handler glHandler;
	private GenVolumesManager.Puzzle puzzle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The engine renders the board; here it is a plain placeholder.
		View puzzleView = new View(this);
		puzzleView.setBackgroundColor(Color.LTGRAY);
		setContentView(puzzleView);

		glThread = new HandlerThread("GLThread");
		glThread.start();
		glHandler = new Handler(glThread.getLooper());
		// Set before the engine loads, so its first change report already finds this screen.
		engineActivity = this;

		final String tutorialId = puzzleTutorialId();
		// The playing puzzle must be set and its document stored before this screen opens.
		puzzle = GenVolumesManager.getSharedManager().getPlayingPuzzle();
		final String puzzleXML = puzzle.getPuzzleData();
		final String saveXML = puzzle.getSaveData();
		isPuzzleSolved = isSolved(saveXML);
		loadPreferences(GenericApplication.getUserDefaults());
		// This is the first task on the GL thread, so later tasks, such as the save in onPause,
		// find the puzzle loaded.
		runOnGLThread(() -> nativeLoadPuzzle(puzzleXML, saveXML, tutorialId));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Captured so the task stores the save into the puzzle this screen played.
		final GenVolumesManager.Puzzle playedPuzzle = puzzle;
		// The engine lives on the GL thread, so its save is read there. A null save leaves the
		// stored one unchanged.
		runOnGLThread(() -> {
			String save = nativeGetSave();
			if (save != null) {
				playedPuzzle.setSaveData(save);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// quitSafely still runs tasks already posted, including the save posted by onPause.
		glThread.quitSafely();
		// Cleared only when no newer puzzle screen has taken the field over.
		if (engineActivity == this) {
			engineActivity = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.puzzle_bar, menu);
		return true;
	}

	protected void invalidateAlternateBar() {
		invalidateOptionsMenu();
	}

	public void runOnGLThread(Runnable runnable) {
		glHandler.post(runnable);
	}

	protected void loadPreferences(SharedPreferences prefs) {
	}

	public String puzzleTutorialId() {
		return "";
	}

	protected void onNativePuzzleChangedExt(int changeType) {
	}

	// Called by the engine, on its thread, after each change.
	private static void onNativePuzzleChanged(int changeType) {
		// Read once into a local because the UI thread may change the field while the GL thread
		// runs this.
		GenPuzzleActivity activity = engineActivity;
		if (activity != null) {
			activity.onNativePuzzleChangedExt(changeType);
		}
	}

	private static boolean isSolved(String saveXML) {
		GenFormatSave save = new GenFormatSave();
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(saveXML)), save);
		} catch (Exception e) {
			// Any parse failure, including a null save, counts as unsolved.
			return false;
		}
		return save.isSolved();
	}

	private static native void nativeLoadPuzzle(String puzzleXML, String saveXML, String tutorialId);

	private static native String nativeGetSave();
}
