package com.valvodex.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	/**
	 * After a sync, FREE is free and owned, PAID is priced and not owned, and TABLET is
	 * tablet-only.
	 */
	private static final String FREE = "com.valvodex.crossapix.vol.3";
	private static final String PAID = "com.valvodex.crossapix.vol.4";
	private static final String TABLET = "com.valvodex.crossapix.vol.5";

	private GenInAppPurchaseManager manager;

	@Before
	public void setUp() throws Exception {
		manager = TestSupport.idleManager();
		TestSupport.startServer();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	private static GenVolumesManager.Volume volume(String id) {
		return GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(id);
	}

	private void syncCatalog() {
		// Observers are added before the sync starts so no notification is posted unseen; the sync
		// counts as done after both notifications, with the state back at kIdle.
		List<Map> updated = TestSupport.observe("systemCatalogUpdated");
		List<Map> volumesUpdated = TestSupport.observe("systemVolumesUpdated");
		manager.synchronizeCatalog();
		TestSupport.await(() -> !updated.isEmpty() && !volumesUpdated.isEmpty());
		assertEquals(GenInAppPurchaseManager.CatalogUpdateState.kIdle, manager.getCatalogUpdateState());
	}

	@Test
	public void catalogSyncUpdatesTheVolumes() {
		syncCatalog();
		GenVolumesManager.Volume free = volume(FREE);
		assertEquals("Free Sampler\nThree Puzzles", free.getName());
		assertEquals("", free.getPrice());
		assertTrue(free.getIsPurchased());
		assertEquals("volumes/vol3.xml", free.getVolumeUrl());
		assertEquals("thumbnails/vol3-large.png", free.getLargeUrl());
		GenVolumesManager.Volume paid = volume(PAID);
		assertEquals("Big Pictures\nVolume 4", paid.getName());
		assertEquals("0.99 €", paid.getPrice());
		assertFalse(paid.getIsPurchased() || paid.getIsFree());
		assertTrue(volume(TABLET).getTabletOnly());
		assertTrue(free.getOrder() < paid.getOrder());
		// A new family counts no new volumes.
		assertEquals(0, GenVolumesManager.getSharedManager().getFamily().getMoreVolumesCount());

		// The forced pass restores a purchase the store holds.
		BillingClient.addTestPurchase(PAID);
		List<Map> updated = TestSupport.observe("systemCatalogUpdated");
		manager.synchronizePurchses();
		TestSupport.await(() -> !updated.isEmpty());
		// Only the store's test purchase changed, and the forced pass turned it into an owned
		// volume.
		assertTrue(volume(PAID).getIsPurchased());
	}

	@Test
	public void catalogSyncCountsNewVolumesOfAKnownFamily() throws Exception {
		// Dropping the shared volumes manager makes the next access read the volumes from their
		// store, so the family is no longer new and the sync counts 2 added volumes.
		TestSupport.restartVolumes();
		syncCatalog();
		assertEquals(2, GenVolumesManager.getSharedManager().getFamily().getMoreVolumesCount());
	}

	@Test
	public void catalogSyncFailsWithoutTheServer() {
		// With the server gone, the sync posts a failure whose error is the localized catalog
		// error message.
		TestSupport.stopServer();
		List<Map> failures = TestSupport.observe("systemCatalogUpdateFailure");
		manager.synchronizeCatalog();
		TestSupport.await(() -> !failures.isEmpty());
		assertEquals(GenericApplication.getAppContext().getString(R.string.GenCatalogErrorAlertMessage), failures.get(0).get("error"));
	}

	@Test
	public void productDownloadFetchesThumbnailsInfoAndPuzzles() {
		syncCatalog();
		List<Map> items = TestSupport.observe("systemProductUpdateSuccess");
		manager.downloadProduct(FREE);
		// The downloads' answers wait on the main looper, so the product is still being worked on.
		for (long end = System.currentTimeMillis() + 5000; !manager.isDownloadingProductMetadata(FREE) && System.currentTimeMillis() < end; ) {
			Thread.yield();
		}
		// While its metadata download is under way, the product still counts as missing metadata
		// and reports progress 0.
		assertTrue(manager.isMissingProductMetadata(FREE));
		assertEquals(0, manager.getProductUpdateProgress(FREE), 0);
		// await idles the main looper, which lets the queued answers through, and four product
		// update notifications arrive.
		TestSupport.await(() -> !manager.isDownloadingProducts());
		assertEquals(4, items.size());
		GenVolumesManager.Volume free = volume(FREE);
		assertTrue(free.hasSmallThumbnail() && free.hasLargeThumbnail());
		assertEquals("2 puzzles: 5x5, 6x4", free.getPuzzlesInfo());
		assertEquals("1.", free.getPuzzleAtIndex(0).getModel());
		assertEquals(2, free.getPuzzlesCount());
		assertFalse(manager.isMissingProductMetadata(FREE));
	}

	@Test
	public void purchaseEndsUnpaidUnlessTheStoreHoldsAPayment() {
		syncCatalog();
		List<Map> failures = TestSupport.observe("systemProductDownloadFailure");
		List<Map> purchases = TestSupport.observe("systemProductPurchaseSuccess");
		List<Map> downloads = TestSupport.observe("systemProductDownloadSuccess");
		manager.purchaseProduct(PAID, null);
		// Without a store purchase the flow ends in a download failure carrying the purchase
		// error, and the volume stays unowned.
		TestSupport.await(() -> !failures.isEmpty());
		assertEquals(GenericApplication.getAppContext().getString(R.string.GenProductPurchaseErrorAlertMessage), failures.get(0).get("error"));
		assertFalse(volume(PAID).getIsPurchased());

		BillingClient.addTestPurchase(PAID);
		manager.purchaseProduct(PAID, null);
		// With the store's purchase, the success notification names the product and the download
		// that follows gives 2 puzzles.
		TestSupport.await(() -> !downloads.isEmpty());
		assertEquals(PAID, purchases.get(0).get("productId"));
		assertTrue(volume(PAID).getIsPurchased());
		assertEquals(2, volume(PAID).getPuzzlesCount());
	}

	@Test
	public void downloadsOfMissingAndBonusVolumes() {
		syncCatalog();
		List<Map> failures = TestSupport.observe("systemProductDownloadFailure");
		List<Map> downloads = TestSupport.observe("systemProductDownloadSuccess");
		manager.downloadMissingProduct(FREE, null);
		TestSupport.await(() -> !downloads.isEmpty());
		assertEquals(2, volume(FREE).getPuzzlesCount());

		// An id the catalog does not hold fails, and the failure names that id.
		manager.downloadMissingProduct("com.valvodex.crossapix.vol.99", null);
		TestSupport.await(() -> !failures.isEmpty());
		assertEquals("com.valvodex.crossapix.vol.99", failures.get(0).get("productId"));

		// The bonus volume is taken before its download, so the checks below read the same object
		// after the download.
		GenVolumesManager.Volume bonus = GenVolumesManager.getSharedManager().getFamily().getBonusVolume();
		manager.downloadBonusProduct(null);
		// The earlier success for FREE is still in the list, so the bonus download brings the
		// count to 2.
		TestSupport.await(() -> downloads.size() == 2);
		assertEquals(2, bonus.getPuzzlesCount());
		assertEquals(new Date(1893456000000L), bonus.getNextUpdateDate());
	}

	@Test
	public void synchronizingAPendingVolumeAnswers() throws Exception {
		syncCatalog();
		volume(PAID).setIsPending(true);
		List<Map> failures = TestSupport.observe("systemProductDownloadFailure");
		manager.synchronizeProduct(PAID);
		TestSupport.await(() -> !failures.isEmpty());
		// A failed sync of a pending volume clears its pending flag.
		assertFalse(volume(PAID).getIsPending());

		volume(PAID).setIsPending(true);
		BillingClient.addTestPurchase(PAID);
		List<Map> downloads = TestSupport.observe("systemProductDownloadSuccess");
		manager.synchronizeProduct(PAID);
		TestSupport.await(() -> !downloads.isEmpty());
		assertTrue(volume(PAID).getIsPurchased() && !volume(PAID).getIsPending());

		// A store that is not connected answers the product at once with the purchase error.
		java.lang.reflect.Field client = GenInAppPurchaseManager.class.getDeclaredField("billingClient");
		// The manager's billingClient field is reached by reflection so the test can end the store
		// connection.
		client.setAccessible(true);
		((BillingClient) client.get(manager)).endConnection();
		// A new observer list is used, so the earlier failure for PAID cannot satisfy this wait.
		List<Map> refused = TestSupport.observe("systemProductDownloadFailure");
		manager.synchronizeProduct(TABLET);
		TestSupport.await(() -> !refused.isEmpty());
		assertEquals(TABLET, refused.get(0).get("productId"));
	}
}
