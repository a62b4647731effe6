/*
 * Mirrors two native puzzle settings, pane freeze and ruler state, in Java fields and shows them
 * as two action-bar buttons. When the native puzzle changes, its values are read on the calling
 * thread and copied into the fields on the UI thread, then the bar is invalidated so
 * onPrepareOptionsMenu redraws the icons from the fields. Button taps flip the fields, update the
 * icon at once, and push the new value to native code on the GL thread. The tutorial lookup also
 * sets the volume manager's playing volume and puzzle from the current ones.
 */
package com.valvodex.crossapix;

import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;

import com.valvodex.generic.GenAppUtils;
import com.valvodex.generic.GenGraphicUtils;
import com.valvodex.generic.GenPuzzleActivity;
import com.valvodex.generic.GenVolumesManager;

import java.util.Locale;

public class CapPuzzleActivity extends GenPuzzleActivity
{
   // puzzle specific
   private boolean puzzlePanesFreeze = false;
   /**
    * Selects the icon resource barbutton_rulers_stateN; taps cycle it between 0 and 1.
    */
   private int     puzzleRulersState = 0;
   private boolean puzzleLoaded      = false;
   
   protected void onNativePuzzleChangedExt(int changeType) {
      final boolean nativePanesFreeze = nativeGetPanesFreeze();
      final int     nativeRulersState = nativeGetRulersState();
      // The native values are fetched here but stored on the UI thread, where the menu code also
      // reads and writes these fields.
      runOnUiThread(() -> {
         // puzzle specific
         puzzlePanesFreeze = nativePanesFreeze;
         puzzleRulersState = nativeRulersState;
         
         invalidateAlternateBar();
      });
   }

   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem item;
      // puzzle specific
      {
         item = menu.findItem(R.id.barbutton_freeze);
         item.setEnabled(
               !isPuzzleSolved);
         item.setIcon(puzzlePanesFreeze ? R.drawable.barbutton_freeze_on : R.drawable.barbutton_freeze);
         // Both buttons are disabled and dimmed to alpha 130 of 255 once the puzzle is solved.
         item.getIcon().setAlpha(
               isPuzzleSolved ? 130 : 255);
         
         item = menu.findItem(R.id.barbutton_rulers);
         item.setEnabled(
               !isPuzzleSolved);
         // Resolves the icon by name at run time; with state 1 this looks up the drawable
         // barbutton_rulers_state1.
         item.setIcon(getResources().getIdentifier(
               String.format(Locale.US, "barbutton_rulers_state%d", puzzleRulersState), "drawable", getPackageName()));
         item.getIcon().setAlpha(
               isPuzzleSolved ? 130 : 255);
      }
      return super.onPrepareOptionsMenu(menu);
   }

   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean wasHandled = true;
      // puzzle specific
      if (item.getItemId() == R.id.barbutton_freeze)
      {
         puzzlePanesFreeze = !puzzlePanesFreeze;
         item.setIcon(puzzlePanesFreeze ? R.drawable.barbutton_freeze_on : R.drawable.barbutton_freeze);
         item.getIcon().setTint(GenGraphicUtils.colorRes(this, R.color.mode_white_blue_color));
         item.getIcon().setTintMode(android.graphics.PorterDuff.Mode.SRC_IN);
         // Snapshot into a final local so the GL-thread lambda sends the value from this tap, not
         // whatever the field holds when it runs.
         final boolean bNewFreeze = this.puzzlePanesFreeze;
         runOnGLThread(() -> nativeSetPanesFreeze(bNewFreeze));
      }
      else if (item.getItemId() == R.id.barbutton_rulers)
      {
         // Toggles 0 to 1 and 1 to 0, e.g. (1+1)%2 = 0.
         puzzleRulersState = (puzzleRulersState+1) % 2;
         item.setIcon(getResources().getIdentifier(
               String.format(Locale.US, "barbutton_rulers_state%d", puzzleRulersState), "drawable", getPackageName()));
         item.getIcon().setTint(GenGraphicUtils.colorRes(this, R.color.mode_white_blue_color));
         item.getIcon().setTintMode(android.graphics.PorterDuff.Mode.SRC_IN);
         final int iNewRulersState = this.puzzleRulersState;
         runOnGLThread(() -> nativeSetRulersState(iNewRulersState));
      }
      else
      {
         wasHandled = super.onOptionsItemSelected(item);
      }
      // True for the two buttons handled here; any other item gets the base class result.
      return wasHandled;
   }

   protected void loadPreferences(SharedPreferences prefs)
   {
      GenAppUtils.isDevicePhone();
   }
   
   public String puzzleTutorialId()
   {
      GenVolumesManager volumesManager = GenVolumesManager.getSharedManager();
      // Copies the current volume and puzzle ids into the playing ids ahead of the
      // getPlayingPuzzle lookup.
      volumesManager.setPlayingVolumeId(volumesManager.getCurrentVolumeId());
      volumesManager.setPlayingPuzzleId(volumesManager.getCurrentPuzzleId());
      GenVolumesManager.Puzzle puzzle = volumesManager.getPlayingPuzzle();
      final String variant = puzzle.getVariant();
      // Returns "1" when the variant is "1" or the model is "1.", ignoring case; otherwise it
      // returns the empty string.
      if (variant!=null && variant.equalsIgnoreCase("1")) {
         return "1";
      }
      final String model = puzzle.getModel();
      if (model!=null && model.equalsIgnoreCase("1.")) {
         return "1";
      }
      return "";
   }


   /**
    * Native bridge to the puzzle engine; the setters are called only through runOnGLThread in this
    * class.
    */
   private native static boolean nativeGetPanesFreeze();
   private native static void    nativeSetPanesFreeze(boolean val);
   private native static int     nativeGetRulersState();
   private native static void    nativeSetRulersState(int val);
}
