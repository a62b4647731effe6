/*
 * Checks the generated view-binding classes. inflate builds the layout, attaches it to a parent
 * when asked, and fills each field with the view of that id. bind on a layout that lacks a
 * required view throws a NullPointerException naming the missing id.
 */
package com.valvodex.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.valvodex.generic.databinding.ActivityPuzzlesListActionBarBinding;
import com.valvodex.generic.databinding.ActivitySettingsListItemBackupAndRestoreBinding;
import com.valvodex.generic.databinding.ActivityVolumeInfoActionBarBinding;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BindingsTest {
	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void bindingsBindTheirInflatedLayouts() {
		LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		ActivityPuzzlesListActionBarBinding list = ActivityPuzzlesListActionBarBinding.inflate(inflater, parent, true);
		// With attach set to true, the inflated root becomes the parent's first child.
		assertSame(parent.getChildAt(0), list.getRoot());
		assertSame(list.getRoot().findViewById(R.id.backBadge), list.backBadge);
		ActivityVolumeInfoActionBarBinding info = ActivityVolumeInfoActionBarBinding.inflate(inflater);
		assertSame(info.getRoot().findViewById(R.id.titleImage), info.titleImage);
		ActivitySettingsListItemBackupAndRestoreBinding row = ActivitySettingsListItemBackupAndRestoreBinding.inflate(inflater);
		assertSame(row.getRoot().findViewById(R.id.arrowSubmenuImage), row.arrowSubmenuImage);
	}

	@Test
	public void aMissingViewIsNamed() {
		try {
			ActivityVolumeInfoActionBarBinding.bind(new RelativeLayout(RuntimeEnvironment.getApplication()));
		} catch (NullPointerException e) {
			// The empty layout holds none of the binding's views, and the message ends with the id
			// name backBadge.
			assertTrue(e.getMessage().endsWith("id/backBadge"));
			return;
		}
		// This line is reached only if bind returned, and the two strings differ, so the test
		// fails.
		assertEquals("bind should fail", "");
	}
}
