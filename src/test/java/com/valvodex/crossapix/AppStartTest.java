package com.valvodex.crossapix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvodex.generic.GenVolumesManager;
import com.valvodex.generic.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void startStoresTheBuiltinVolumesInOrder() {
		TestSupport.idleManager();
		List<String> ids = new ArrayList<>();
		for (GenVolumesManager.Volume volume : GenVolumesManager.getSharedManager().getFamily().getVolumes()) {
			ids.add(volume.getVolumeId());
		}
		assertEquals(List.of("com.valvodex.crossapix.vol.1020", "com.valvodex.crossapix.vol.1040", "com.valvodex.crossapix.vol.1060",
				"com.valvodex.crossapix.vol.1080", "com.valvodex.crossapix.vol.1", "com.valvodex.crossapix.vol.2",
				"com.valvodex.crossapix.bonus"), ids);
		GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId("com.valvodex.crossapix.vol.1020");
		assertTrue(volume.getIsPurchased());
		assertEquals(3, volume.getPuzzlesCount());
		assertTrue(volume.getPuzzleAtIndex(2) != null && volume.hasSmallThumbnail() && volume.hasLargeThumbnail());
	}
}
