/*
 * Runs in-app purchasing for a puzzle-volume app as a singleton that coordinates three workers, a
 * single-thread executor and the main-thread Handler. The catalog worker downloads a plist catalog
 * and a bonus puzzle list, asks Google Play Billing for product details and owned purchases,
 * writes the results into volumes, and stores its current step under the "catalogUpdateState"
 * preference so an interrupted sync can resume at purchase restore. The product worker queues
 * volumes that lack thumbnails, info or puzzle data and downloads several at once. The purchase
 * worker runs one purchase or download at a time behind a timeout timer. Every outcome is posted
 * as a GenNotificationCenter notification on the main thread.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.valvodex.generic.GenURLConnection.OnDownloadCompleteListener;
import com.dd.plist.NSArray;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.AtomicDouble;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class GenInAppPurchaseManager {
    /**
     * Progress weights in percent for the catalog sync. calculateCatalogUpdate divides each by
     * 100, so the three steps add up to 1.0: 0.10 once the sync leaves kIdle, 0.45 once Play
     * product details are in, and 0.45 for the purchase restore.
     */
    private static final int kVoidProgress = 0;
    private static final int kCatalogProgress = 10;
    private static final int kAppStoreCatalogProgress = 45;
    private static final int kAppStorePurchasesProgress = 45;

    /**
     * Item names used twice: as the part after '#' in a connection key such as
     * "<productId>#Small", and as keys in a product's connection map. The download listeners split
     * the key on '#' to recover both parts.
     */
    private static final String THUMBNAIL_SMALL_SUFFIX = "Small";
    private static final String THUMBNAIL_LARGE_SUFFIX = "Large";
    private static final String PUZZLES_SUFFIX = "Puzzles";

    /**
     * Resolved once, when the class is first loaded, so GenericApplication must already have its
     * context at that point.
     */
    private static final String CATALOG_ERROR_MESSAGE = GenericApplication.getAppContext().getString(R.string.GenCatalogErrorAlertMessage);
    private static final String PRODUCT_PURCHASE_ERROR_MESSAGE = GenericApplication.getAppContext().getString(R.string.GenProductPurchaseErrorAlertMessage);
    private static final String PRODUCT_DOWNLOAD_ERROR_MESSAGE = GenericApplication.getAppContext().getString(R.string.GenProductDownloadErrorAlertMessage);
    private static final String BONUS_DOWNLOAD_ERROR_MESSAGE = GenericApplication.getAppContext().getString(R.string.GenBonusDownloadErrorAlertMessage);

    /**
     * Created by the first getSharedManager call and reused after that.
     */
    private static GenInAppPurchaseManager shared = null;
    /**
     * Single thread named with THREAD_NAME_PREFIX. Every runOnWorkerThread task runs on it one
     * after another, so worker state touched only there is never changed by two tasks at once.
     */
    private final ExecutorService executorService;
    /**
     * Bound to the main looper. It decides what counts as the UI thread in runOnUiThread and is
     * where Play Billing results get reposted.
     */
    private final Handler defaultHandler;
    private final CatalogWorker catalogWorker;
    private final ProductWorker productWorker;
    private final PurchaseWorker purchaseWorker;
    /**
     * Assigned only inside startBillingClient's main-thread runnable. A CLOSED client is replaced
     * rather than reconnected.
     */
    private BillingClient billingClient;

    /**
     * 24 h in milliseconds (86,400,000). A successful catalog sync is not repeated until this much
     * time has passed.
     */
    private static final long SUCCESS_RECHECK_TIME = 24 * 60 * 60 * 1000;
    private long lastUpdateTime; // time of the last successful catalog update; moved back on failure so the next attempt comes sooner

    /**
     * The first call also runs performTimedActions once. At that moment lastUpdateTime is 0, so
     * the time check passes, but a catalog sync starts only if the billing client already reports
     * ready.
     */
    public static GenInAppPurchaseManager getSharedManager() {
        if (shared == null) {
            shared = new GenInAppPurchaseManager();
            shared.performTimedActions();
        }

        return shared;
    }

    /**
     * Parses volume XML through GenXmlParser, replaces the volume's puzzle ids and masks, and
     * returns the next-update date string from the same document. Parser exceptions reach the
     * caller. Both callers catch them and put back the puzzle list they read before the call.
     */
    public static String volumeParser(InputStream volumeStream, GenVolumesManager.Volume volume) throws Exception {
        GenXmlParser.VolumeData volumeData = GenXmlParser.getSharedParser().volumeParser(volumeStream);

        ArrayList<String> puzzleIds = volumeData.getPuzzleIds();
        ArrayList<Integer> puzzleMasks = volumeData.getPuzzleMasks();
        String nextUpdate = volumeData.getNextUpdateDate();

        volume.setVolumeWithPuzzlesId(puzzleIds, puzzleMasks);
        return nextUpdate;
    }

    /**
     * Returns four strings in a fixed order, which callers read by position: total time, solved,
     * empty, last save date.
     */
    public static ArrayList<String> saveInfoParser(String saveInfoPlistString) throws Exception {
        GenXmlParser.SaveData saveData = GenXmlParser.getSharedParser().saveParser(saveInfoPlistString);

        String masksTime = saveData.getTimeTotal();
        String masksSolved = saveData.getSolved();
        String masksEmpty = saveData.getEmpty();
        String masksLastSaveDate = saveData.getLastSaveDate();

        ArrayList<String> parsedSaveInfo = new ArrayList<>();
        parsedSaveInfo.add(masksTime);
        parsedSaveInfo.add(masksSolved);
        parsedSaveInfo.add(masksEmpty);
        parsedSaveInfo.add(masksLastSaveDate);

        return parsedSaveInfo;
    }

    /**
     * The handler must exist before startBillingClient, because that method goes through
     * runOnUiThread. The workers must exist before the observers that use them are registered.
     */
    private GenInAppPurchaseManager() {
        executorService = Executors.newSingleThreadExecutor(
                new ThreadFactoryBuilder()
                        .setNameFormat(THREAD_NAME_PREFIX + "-%d")
                        .build()
        );
        defaultHandler = new Handler(Looper.getMainLooper());
        catalogWorker = new CatalogWorker();
        productWorker = new ProductWorker();
        purchaseWorker = new PurchaseWorker();

        lastUpdateTime = 0;

        // App closing cancels the purchase worker. Catalog success and failure move
        // lastUpdateTime, which sets when performTimedActions next starts a sync.
        GenNotificationCenter.getSharedCenter().addObserver("systemAppClosing", null, new AppClosing());
        GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdated", null, new CatalogUpdateSuccess());
        GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdateFailure", null, new CatalogUpdateFailure());

        startBillingClient();
    }

    /**
     * Runs on the main thread. It builds a client when there is none or the old one is CLOSED; a
     * client whose connection has ended cannot be reconnected. It calls startConnection only when
     * the state is DISCONNECTED, so a client that is connecting or connected is left alone. The
     * setup callbacks only log. Callers find out about readiness by polling isReady, and when it
     * is false they restart the connection and report an error instead of waiting.
     */
    private void startBillingClient() {
        runOnUiThread(() -> {
            if (billingClient == null || billingClient.getConnectionState() == BillingClient.ConnectionState.CLOSED) {
                billingClient = BillingClient.newBuilder(GenericApplication.getAppContext())
                        .setListener(new PurchaseUpdated())
                        .enablePendingPurchases()
                        .build();
                Log.d("GenInAppPurchaseManager billingClient build");
            }

            if (billingClient.getConnectionState() == BillingClient.ConnectionState.DISCONNECTED) {
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        Log.d("GenInAppPurchaseManager billingClient onBillingSetupFinished");
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        Log.d("GenInAppPurchaseManager billingClient onBillingServiceDisconnected");
                    }
                });
                Log.d("GenInAppPurchaseManager billingClient startConnection");
            }
        });
    }

    /**
     * Ending the connection leaves the client CLOSED, so the next startBillingClient builds a new
     * one.
     */
    private void stopBillingClient() {
        runOnUiThread(() -> {
            if (billingClient != null) {
                billingClient.endConnection();
                Log.d("GenInAppPurchaseManager billingClient endConnection");
            }
        });
    }

    public boolean isReady() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * Runs the task inline when already on the main looper's thread, so it finishes before this
     * method returns. From any other thread it is posted and runs later.
     */
    public void runOnUiThread(Runnable runnable) {
        if (Thread.currentThread().equals(defaultHandler.getLooper().getThread())) {
            runnable.run();
        } else {
            defaultHandler.post(runnable);
        }
    }

    public void runOnWorkerThread(Runnable task) {
        runOnWorkerThread(task, true);
    }

    /**
     * A task that is already on the executor thread, detected by the name prefix, runs inline.
     * With async false this prevents a deadlock, since the single thread would otherwise wait on
     * itself. Example: code on "com.valvodex.iapm-thread-0" calling this runs the task at once.
     * With async false the caller blocks until the task ends, and a failure or interrupt comes
     * back wrapped in RuntimeException.
     */
    public void runOnWorkerThread(Runnable task, boolean async) {
        if (Thread.currentThread().getName().startsWith(THREAD_NAME_PREFIX)) {
            task.run();
        } else {
            try {
                if (async) {
                    executorService.execute(task);
                } else {
                    executorService.submit(task).get();
                }
            } catch (ExecutionException | InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Starts a catalog sync only when all three hold: 24 h have passed since lastUpdateTime,
     * billing is ready, and no purchase is in progress. Example: last success at time T, called at
     * T + 3 h, so delta is 21 h and the log says 75600 seconds. If the stored step is not kIdle,
     * meaning an earlier sync stopped partway, running product downloads are cancelled. A sync
     * then starts unless one is already running.
     */
    public void performTimedActions() {
        Log.d("InApp Purchase Manager: performTimedActions");
        long currentTime = new Date().getTime();

        if ((currentTime < (lastUpdateTime + SUCCESS_RECHECK_TIME)) || !isReady() || purchaseWorker.isWorking()) {
            // Clamped at 0 because the early return can also come from billing not being ready or
            // a purchase running after the recheck time has passed.
            long delta = Math.max(0, (lastUpdateTime + SUCCESS_RECHECK_TIME) - currentTime);
            Log.i("InApp Purchase Manager: next catalog download in %d seconds", delta / 1000);
            return;
        }

        String updateStateVal = GenericApplication.getUserDefaults().getString("catalogUpdateState", CatalogUpdateState.kIdle.toString());
        // valueOf throws IllegalArgumentException if the stored string is not one of the enum's
        // names, so renaming a constant breaks values already saved.
        CatalogUpdateState updateState = CatalogUpdateState.valueOf(updateStateVal);

        boolean isCatalogWorking = catalogWorker.isWorking();
        boolean isProductWorking = productWorker.isWorking();

        if (updateState != CatalogUpdateState.kIdle && isProductWorking) {
            productWorker.cancel();
        }

        if (!isCatalogWorking) {
            synchronizeCatalog();
        }
    }

    public boolean isWorking() {
        return productWorker.isWorking() || purchaseWorker.isWorking() || catalogWorker.isWorking();
    }

    // Catalog

    public void synchronizeCatalog() {
        runOnWorkerThread(() -> {
            if (!catalogWorker.isWorking()) {
                if (productWorker.isWorking()) {
                    productWorker.cancel();
                }
                catalogWorker.work(false);
            }
        });
    }

    /**
     * Forced sync: any running catalog sync and product downloads are cancelled first, so
     * work(true) always starts fresh. With the force flag, downloaded product data is applied only
     * after purchases are restored, and a failed restore counts as an error rather than a success.
     */
    public void synchronizePurchses() {
        runOnWorkerThread(() -> {
            if (catalogWorker.isWorking()) {
                catalogWorker.cancel();
            }

            if (productWorker.isWorking()) {
                productWorker.cancel();
            }
            catalogWorker.work(true);
        });
    }

    public float getCatalogUpdateProgress() {
        return catalogWorker.getCatalogUpdateProgress();
    }

    /**
     * Callers see kCancelled as kIdle. The raw kCancelled state is only kept inside the worker.
     */
    public CatalogUpdateState getCatalogUpdateState() {
        CatalogUpdateState updateState = catalogWorker.getCatalogUpdateState();
        return (updateState == CatalogUpdateState.kCancelled) ? CatalogUpdateState.kIdle : updateState;
    }

    /**
     * Uses the raw state, so kIdle and kCancelled both give an empty string.
     */
    public String getCatalogUpdateStateMessage() {
        switch (catalogWorker.getCatalogUpdateState()) {
            case kDownloadCatalog:
                return GenericApplication.getAppContext().getString(R.string.GenCatalogStateDownloadCatalogMessage);

            case kConnectAppStore:
                return GenericApplication.getAppContext().getString(R.string.GenCatalogStateConnectAppStoreMessage);

            case kDownloadAppStoreCatalog:
                return GenericApplication.getAppContext().getString(R.string.GenCatalogStateUpdateVolumesMessage);

            case kRestoreAppStorePurchases:
                return GenericApplication.getAppContext().getString(R.string.GenCatalogStateRestorePurchasesMessage);

            case kCompleted:
                return GenericApplication.getAppContext().getString(R.string.GenCatalogStateCompletedMessage);

            default:
                return "";
        }

    }

    // Products

    public void downloadProducts() {
        runOnWorkerThread(() -> {
            productWorker.work(Collections.emptyList(), false);
        });
    }

    /**
     * The given ids are moved to the front of the queue in the given order. Example: ["a","b"] is
     * walked in reverse and each id is inserted at index 0, giving [a, b, ...rest].
     */
    public void downloadProductsWithOrder(List<String> productsOrder) {
        runOnWorkerThread(() -> {
            productWorker.work(productsOrder, false);
        });
    }

    /**
     * One id with force true makes a forced download: shouldQueueProduct is skipped and every item
     * with a URL is fetched again, even if already present.
     */
    public void downloadProduct(String productId) {
        runOnWorkerThread(() -> {
            productWorker.work(Lists.newArrayList(productId), true);
        });
    }

    public boolean isMissingProductMetadata(String productId) {
        return productWorker.isMissingMetadataForProduct(productId);
    }

    public boolean isDownloadingProductMetadata(String productId) {
        return productWorker.isWorkingOnProduct(productId);
    }

    public boolean isDownloadingProducts() {
        return productWorker.isWorking();
    }

    /**
     * Products with running connections plus products still waiting in the queue.
     */
    public int getProductMetadataMissingCount() {
        return productWorker.getConnectionsCount() + productWorker.getQueueCount();
    }

    /**
     * Changes only how many products downloadNextProductData starts from now on. Connections
     * already running are not stopped.
     */
    public void pauseDownloadProducts() {
        productWorker.setMaxConcurrent(4);
    }

    public void resumeDownloadProducts() {
        productWorker.setMaxConcurrent(15);
    }

    /**
     * Progress is (4 − connections still open) / 4, where 4 is the most items one product can
     * have. Example: 2 connections left gives 0.5. A product that began with only two items
     * therefore starts at 0.5.
     */
    public float getProductUpdateProgress(String productId) {
        return productWorker.getWorkingOnProductProgress(productId);
    }

    // Purchase

    public void purchaseProduct(String productId, Activity activity) {
        if (isReady()) {
            runOnWorkerThread(() -> {
                if (purchaseWorker.isWorking()) {
                    purchaseWorker.cancel();
                }
                if (productWorker.isWorking()) {
                    productWorker.cancel();
                }
                if (catalogWorker.isWorking()) {
                    catalogWorker.cancel();
                }
                purchaseWorker.work(productId, true, activity);
            });

        } else {
            startBillingClient();
            HashMap<String, String> userInfo = new HashMap<>();
            userInfo.put("error", PRODUCT_PURCHASE_ERROR_MESSAGE);
            userInfo.put("productId", productId);

            purchaseWorker.reportPurchaseError(userInfo);
        }
    }

    /**
     * Resetting the timer first makes the purchase worker busy, so processProductPayment does not
     * drop the result. The owned INAPP purchases are checked, comparing only each purchase's first
     * product id. A match goes through PurchaseUpdated, which acknowledges it if needed. No match
     * goes to processProductPayment with ERROR, which clears the volume's purchased and pending
     * flags and reports a failure. A non-OK query returns without reporting, so the timer keeps
     * running until it times out.
     */
    public void updateProductState(String productId) {
        if (isReady()) {
            purchaseWorker.timeoutTimer.reset();
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
                defaultHandler.post(() -> {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode != BillingClient.BillingResponseCode.OK) return;

                    for (Purchase purchase : purchases) {
                        String purchaseProductId = purchase.getProducts().get(0);
                        if (productId.equals(purchaseProductId)) {
                            new PurchaseUpdated().onPurchasesUpdated(billingResult, Collections.singletonList(purchase));
                            return;
                        }
                    }
                    purchaseWorker.purchaseProductId = productId;
                    purchaseWorker.processProductPayment(BillingClient.BillingResponseCode.ERROR, null);
                });
            });
        } else {
            startBillingClient();
        }
    }

    /**
     * When billing is not ready this reports a failure and still calls updateProductState, which
     * in that case only restarts the billing connection.
     */
    public void synchronizeProduct(String productId) {
        if (!isReady()) {
            HashMap<String, String> userInfo = new HashMap<>();
            userInfo.put("error", PRODUCT_PURCHASE_ERROR_MESSAGE);
            userInfo.put("productId", productId);

            purchaseWorker.reportPurchaseError(userInfo);
        }
        updateProductState(productId);
    }

    /**
     * Same cancel-then-start sequence as purchaseProduct, but with shouldPurchase false and no
     * billing readiness check, because this path downloads an already owned or free volume.
     */
    public void downloadMissingProduct(String productId, Activity activity) {
        runOnWorkerThread(() -> {
            if (purchaseWorker.isWorking()) {
                purchaseWorker.cancel();
            }

            if (productWorker.isWorking()) {
                productWorker.cancel();
            }

            if (catalogWorker.isWorking()) {
                catalogWorker.cancel();
            }
            purchaseWorker.work(productId, false, activity);
        });
    }

    /**
     * PurchaseWorker.work recognises the bonus id and fetches the bonus puzzle list instead of a
     * volume URL.
     */
    public void downloadBonusProduct(Activity activity) {
        downloadMissingProduct(GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId(), activity);
    }

    // Catalog Worker

    private class CatalogWorker {
        /**
         * Key names inside the downloaded catalog plist. The ProductWorker reuses the "Info",
         * "Puzzles" and "iPad only" keys as well.
         */
        public static final String CAT_SECTION_VOLUMES = "Volumes";
        public static final String CAT_SECTION_PUZZLES = "Puzzles";
        public static final String CAT_ITEM_DATE = "Last modified date";
        public static final String CAT_ITEM_PRODUCT_ID = "Product ID";
        public static final String CAT_ITEM_PRODUCT_NAME = "Product Name";
        public static final String CAT_ITEM_URL = "URL";
        public static final String CAT_ITEM_INFO = "Info";
        public static final String CAT_ITEM_ICONS = "Icons";

        public static final String CAT_ITEM_IPAD_ONLY = "iPad only";
        public static final String CAT_ITEM_ORDER = "Order";

        public static final String CAT_ITEM_FREE = "Free";
        public static final String CAT_ITEM_MODEL = "Model";
        public static final String CAT_ITEM_SIZE = "Size";
        public static final String CAT_ITEM_DIFFICULTY = "Difficulty";
        public static final String CAT_ITEM_VARIANT = "Variant";

        /**
         * Maps lowercased product id to that volume's catalog dictionary from the latest parse.
         * updateDownloadedData looks up each Play product id here.
         */
        private HashMap<String, NSDictionary> catalog = null;
        /**
         * Keyed by the first product id of each purchase. Entries are only added or replaced here,
         * so a purchase seen in an earlier restore is still applied by later updatePurchasedData
         * calls.
         */
        private HashMap<String, Purchase> appStorePurchases = new HashMap<>();
        /**
         * Null until product details arrive for the current sync. Whether it is null feeds the
         * 0.45 app-store term of the progress.
         */
        private List<ProductDetails> appStoreProducts = null;

        /**
         * Holds "Catalog" and "<bonusId>-sync" while those downloads run. cancel stops whatever is
         * left.
         */
        private HashMap<String, GenURLConnection> activeConnections = new HashMap<>();

        /**
         * Atomic because the UI thread reads it through the getters and reportCatalogError sets it
         * on the main thread, while the worker thread sets it during the sync.
         */
        private AtomicReference<CatalogUpdateState> catalogUpdateState = new AtomicReference<>(CatalogUpdateState.kIdle);
        private AtomicDouble catalogUpdateProgress = new AtomicDouble(0);

        /**
         * Set by every work call, including one that then returns because a sync is already
         * running, so such a call changes how the running sync finishes.
         */
        private AtomicBoolean requiresPurchasesSync = new AtomicBoolean(false);

        private TimeoutTimer timeoutTimer;

        /**
         * The timer fires on the main thread. It acts only if a sync is still running, so a late
         * firing after success or an error does nothing.
         */
        public CatalogWorker() {
            timeoutTimer = new TimeoutTimer(() -> {
                if (isWorking()) {
                    cancel();
                    HashMap<String, String> userInfo = new HashMap<>();
                    userInfo.put("error", CATALOG_ERROR_MESSAGE);
                    userInfo.put("error info", "TimeoutTimer fired");
                    reportCatalogError(userInfo);
                }
            });
        }

        /**
         * kCompleted counts as working, so the short window between completion and
         * reportCatalogSuccess switching to kIdle still reads as busy.
         */
        public boolean isWorking() {
            if (catalogUpdateState.get() == CatalogUpdateState.kIdle || catalogUpdateState.get() == CatalogUpdateState.kCancelled) {
                return false;
            }

            return true;
        }

        /**
         * Does nothing when idle. Setting kCancelled makes the later billing callbacks,
         * processProductsData and processRestoreData, see the worker as idle and stop early.
         */
        public void cancel() {
            if (!isWorking()) {
                return;
            }

            for (GenURLConnection connection : activeConnections.values()) {
                connection.cancel(true);
            }
            activeConnections.clear();
            timeoutTimer.clear();
            catalogUpdateState.set(CatalogUpdateState.kCancelled);
        }

        // Work
        private void work(boolean force) {
            requiresPurchasesSync.set(force);

            if (isWorking()) {
                return;
            }
            Log.d("InApp Purchase Manager: Started new catalog sync");

            timeoutTimer.reset();

            SharedPreferences defaults = GenericApplication.getUserDefaults();
            CatalogUpdateState updateState = CatalogUpdateState.valueOf(defaults.getString("catalogUpdateState", CatalogUpdateState.kIdle.toString()));
            // Resumes only when the saved step is the purchase restore and billing is ready.
            // Otherwise the whole catalog is downloaded again.
            boolean restorePurchases = updateState == CatalogUpdateState.kRestoreAppStorePurchases && billingClient.isReady();

            if (restorePurchases) {
                catalogUpdateState.set(CatalogUpdateState.kRestoreAppStorePurchases);
                restorePurchases();
                notifyCatalogProgress();
            } else {
                // The state and the preference both move to kDownloadCatalog before the URL is
                // checked. On an empty URL reportCatalogError sets the state back to kIdle, but
                // the preference stays at kDownloadCatalog.
                catalogUpdateState.set(CatalogUpdateState.kDownloadCatalog);
                notifyCatalogProgress();

                defaults.edit().putString("catalogUpdateState", CatalogUpdateState.kDownloadCatalog.toString()).apply();

                String urlString = GenAppUtils.getCatalogURL();
                Log.i("InApp Purchase Manager: Catalog URL: %s", urlString);
                if (urlString == null || urlString.isEmpty()) {
                    HashMap<String, String> userInfo = new HashMap<>();
                    userInfo.put("error", CATALOG_ERROR_MESSAGE);
                    userInfo.put("error info", "Catalog url is empty or null (work)");
                    reportCatalogError(userInfo);
                    return;
                }

                // The "Catalog" key matches the volumeId passed to downloadCatalogCompleted, which
                // removes the entry when it finishes.
                GenURLConnection catalogConnection = new GenURLConnection("Catalog", downloadCatalogCompleted);
                catalogConnection.execute(urlString);
                activeConnections.put("Catalog", catalogConnection);

                // Bonus list request sent alongside the catalog. Its key ends in "-sync" so it
                // does not clash with PurchaseWorker's bonus download, which uses the bare bonus
                // id. Its result only updates the bonus volume's next-update date and does not
                // move the sync state.
                urlString = "bonuspuzzles.aspx?app=" + GenAppUtils.getFamilyName();
                urlString = GenAppUtils.getFullServerURL(urlString);
                String key = GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId() + "-sync";
                GenURLConnection bonusProductConnection = new GenURLConnection(key, downloadBonusProductCompleted);
                bonusProductConnection.execute(urlString);
                activeConnections.put(key, bonusProductConnection);
            }
        }

        /**
         * Called on the worker thread with the parsed catalog. It sorts the volumes, builds the id
         * map, gives each volume its 1-based order, then asks Play for one-time product details
         * for every id. The timer is paused during that query, and processProductsData resumes and
         * resets it.
         */
        protected void processCatalog(NSDictionary catalogPlist) {
            appStoreProducts = null;

            catalogUpdateState.set(CatalogUpdateState.kConnectAppStore);
            notifyCatalogProgress();

            Log.i("InApp Purchase Manager: Catalog download success");

            timeoutTimer.reset();

            ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            // requireNonNull throws when the "Volumes" section is missing. The exception reaches
            // downloadCatalogCompleted's catch and becomes a catalog error.
            NSObject[] volumesArray = Objects.requireNonNull(((NSArray) catalogPlist.get(CAT_SECTION_VOLUMES))).getArray();
            // Volumes with an "Order" entry sort after those without, and compare by that number
            // among themselves. Without "Order", the number after the last '.' of the product id
            // decides: built-in volumes (number ≤ getBuiltinVolumesCount) first, in descending
            // order; then numbers ≥ 1000, descending; then the rest, ascending. Example with 3
            // built-ins and suffixes 1, 3, 5, 1001, 1002: 3, 1, 1002, 1001, 5. A non-numeric
            // suffix throws NumberFormatException out of the sort.
            Arrays.sort(volumesArray, (o1, o2) -> {
                NSDictionary volumeInfo1 = (NSDictionary) o1;
                NSNumber volumeOrder1 = (NSNumber) volumeInfo1.objectForKey(CAT_ITEM_ORDER);
                NSDictionary volumeInfo2 = (NSDictionary) o2;
                NSNumber volumeOrder2 = (NSNumber) volumeInfo2.objectForKey(CAT_ITEM_ORDER);

                if (volumeOrder1 != null && volumeOrder2 == null) {
                    return 1;
                } else if (volumeOrder1 == null && volumeOrder2 != null) {
                    return -1;
                } else if (volumeOrder1 != null) {
                    return volumeOrder1.compareTo(volumeOrder2);

                } else {
                    String volumeId1 = volumeInfo1.objectForKey(CAT_ITEM_PRODUCT_ID).toString();
                    String volumeId2 = volumeInfo2.objectForKey(CAT_ITEM_PRODUCT_ID).toString();
                    Integer volNum1 = Integer.valueOf(volumeId1.substring(volumeId1.lastIndexOf(".") + 1));
                    Integer volNum2 = Integer.valueOf(volumeId2.substring(volumeId2.lastIndexOf(".") + 1));


                    if (volNum1 <= GenericApplication.getBuiltinVolumesCount() && volNum2 <= GenericApplication.getBuiltinVolumesCount()) {
                        return volNum2.compareTo(volNum1);
                    } else if (volNum1 <= GenericApplication.getBuiltinVolumesCount()) {
                        return -1;
                    } else if (volNum2 <= GenericApplication.getBuiltinVolumesCount()) {
                        return 1;

                    } else if (volNum1 >= 1000 && volNum2 >= 1000) {
                        return volNum2.compareTo(volNum1);
                    } else if (volNum1 >= 1000) {
                        return -1;
                    } else if (volNum2 >= 1000) {
                        return 1;

                    } else {
                        return volNum1.compareTo(volNum2);
                    }
                }
            });

            HashMap<String, NSDictionary> map = new HashMap<>();
            int order = 0;
            for (NSObject obj : volumesArray) {
                NSDictionary volume = (NSDictionary) obj;
                // Lowercased with Locale.ROOT so the map keys and the Play product ids match
                // whatever the case in the catalog.
                String productId = volume.objectForKey(CAT_ITEM_PRODUCT_ID).toString().toLowerCase(Locale.ROOT);

                map.put(productId, volume);

                // Overwrites any catalog "Order" value with the 1-based sorted position.
                // updateDownloadedData copies this number into the volume.
                volume.put(CAT_ITEM_ORDER, ++order);

                productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build());
            }

            // The old catalog is replaced whole, and appStoreProducts is set back to null until
            // the new details arrive.
            catalog = map;
            appStoreProducts = null;

            timeoutTimer.pause();

            // A list with no product details, or a non-OK response, ends the sync with a catalog
            // error.
            if (isReady()) {
                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
                billingClient.queryProductDetailsAsync(params, ((billingResult, productDetailsList) -> {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK && productDetailsList.size() > 0) {
                        // The Play callback thread hands off to the worker thread, so all product
                        // processing runs in the same order as the other catalog steps.
                        runOnWorkerThread(() -> processProductsData(productDetailsList));
                    } else {
                        HashMap<String, String> userInfo = new HashMap<>();
                        userInfo.put("error", CATALOG_ERROR_MESSAGE);
                        userInfo.put("error info", String.format(Locale.getDefault(), "querySkuDetailsAsync error code: %d --> %s", responseCode, billingResult.getDebugMessage()));
                        reportCatalogError(userInfo);
                    }
                }));
            } else {
                startBillingClient();
                HashMap<String, String> userInfo = new HashMap<>();
                userInfo.put("error", CATALOG_ERROR_MESSAGE);
                userInfo.put("error info", "querySkuDetailsAsync Billing client is not ready");
                reportCatalogError(userInfo);
            }

        }

        /**
         * For each Play product that has a matching catalog entry, this creates the volume if it
         * is unknown and copies in name, description, price, URLs, icons, date, tablet flag and
         * order. Products without a catalog entry are skipped. New volumes are counted (phone or
         * tablet) only when the family is not new, and the counts go to setMoreVolumesCount.
         */
        private void updateDownloadedData() {
            int newPhoneVolumes = 0;
            int newTabletVolumes = 0;
            GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();

            for (final ProductDetails product : appStoreProducts) {
                final String productId = product.getProductId();
                final String priceString = product.getOneTimePurchaseOfferDetails().getFormattedPrice();
                // Price in micros, stored as a float. Example: 1,990,000 micros is stored as
                // 1990000.0.
                final long priceValue = product.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                final String productTitle = product.getTitle();
                final String productDescription = product.getDescription();

                final NSDictionary volume = catalog.get(productId);
                GenVolumesManager.Volume targetVolume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
                if (volume != null) {
                    final boolean isFree = volume.objectForKey(CAT_ITEM_FREE) != null && ((NSNumber) volume.objectForKey(CAT_ITEM_FREE)).boolValue();
                    final boolean isTabletOnly = volume.objectForKey(CAT_ITEM_IPAD_ONLY) != null && ((NSNumber) volume.objectForKey(CAT_ITEM_IPAD_ONLY)).boolValue();

                    // Free volumes get an empty price string and a value of 0, and are marked
                    // purchased further down without any Play purchase.
                    String actualPriceString = isFree ? "" : priceString;
                    float actualPriceValue = isFree ? 0 : priceValue;
                    final Date volumeDate = ((NSDate) volume.objectForKey(CatalogWorker.CAT_ITEM_DATE)).getDate();

                    // Counted only when the volume is unknown and the family is not new. Example:
                    // two unknown volumes, one with "iPad only" true, add one to each count.
                    boolean increaseNewCount = (targetVolume == null) && !family.isNew();
                    if (targetVolume == null) {
                        if (isTabletOnly && increaseNewCount) {
                            newTabletVolumes += 1;
                        } else if (increaseNewCount) {
                            newPhoneVolumes += 1;
                        }
                        targetVolume = GenVolumesManager.getSharedManager().newVolume(productId);
                    }

                    String volumename = "";
                    // The Play title wins. The catalog's "Product Name" is used only when Play
                    // gives no title.
                    if (productTitle == null && volume.objectForKey(CAT_ITEM_PRODUCT_NAME) != null)
                        volumename = volume.objectForKey(CAT_ITEM_PRODUCT_NAME).toString();
                    else
                        volumename = productTitle;
                    if (volumename == null)
                        volumename = "";
                    // Cuts at the first " (" and turns " - " into a line break. Example: "Vol 5 -
                    // Hard (Extra)" becomes "Vol 5\nHard".
                    if (volumename.indexOf(" (") >= 0) {
                        volumename = volumename.substring(0, volumename.indexOf(" ("));
                    }
                    volumename = volumename.replace(" - ", "\n");

                    String volumedescription = productDescription != null ? productDescription : "";

                    actualPriceString = actualPriceString != null ? actualPriceString : "";

                    targetVolume.setName(volumename);
                    targetVolume.setInfo(volumedescription);
                    targetVolume.setPrice(actualPriceString);
                    targetVolume.setPriceValue(actualPriceValue);
                    if (isFree) {
                        targetVolume.setIsPurchased(true);
                    }
                    targetVolume.setVolumeUrl(volume.objectForKey(CatalogWorker.CAT_ITEM_URL).toString());
                    targetVolume.setInfoUrl(volume.objectForKey(CatalogWorker.CAT_ITEM_INFO).toString());

                    NSArray iconsArray = ((NSArray) volume.objectForKey(CatalogWorker.CAT_ITEM_ICONS));
                    // The first icon is the small thumbnail URL and the second is the large one.
                    // Icons past the first two are ignored.
                    if (iconsArray.count() > 0)
                        targetVolume.setSmallUrl(iconsArray.objectAtIndex(0).toString());
                    if (iconsArray.count() > 1)
                        targetVolume.setLargeUrl(iconsArray.objectAtIndex(1).toString());

                    if (volumeDate != null)
                        targetVolume.setCatalogDate(volumeDate);
                    targetVolume.setTabletOnly(isTabletOnly);
                    targetVolume.setOrder(Integer.parseInt(volume.objectForKey(CatalogWorker.CAT_ITEM_ORDER).toString()));

                    family.updateVolume(targetVolume);
                }
            }

            family.setMoreVolumesCount(newPhoneVolumes, newTabletVolumes);
        }

        /**
         * Volumes with no entry in appStorePurchases keep their current flags. A volume with an
         * entry becomes purchased only in the PURCHASED state and pending only in the PENDING
         * state.
         */
        private void updatePurchasedData() {
            for (GenVolumesManager.Volume v : GenVolumesManager.getSharedManager().getFamily().getVolumes()) {
                Purchase p = appStorePurchases.get(v.getVolumeId());

                if (p != null) {
                    v.setIsPurchased(p.getPurchaseState() == Purchase.PurchaseState.PURCHASED);
                    v.setIsPending(p.getPurchaseState() == Purchase.PurchaseState.PENDING);
                    v.setPurchaseDate(new Date(p.getPurchaseTime()));
                }

            }
        }

        /**
         * Stops if the sync was cancelled while Play was answering. resume then reset restarts a
         * full timeout window. A non-forced sync applies the product data and saves the restore
         * step with commit, so the step is written before the restore starts. A forced sync waits
         * and applies the product data in processRestoreData after purchases are known.
         */
        private void processProductsData(List<ProductDetails> productDetailsList) {
            if (!isWorking()) {
                return;
            }

            timeoutTimer.resume();
            timeoutTimer.reset();

            appStoreProducts = productDetailsList;
            activeConnections.remove("products");

            catalogUpdateState.set(CatalogUpdateState.kDownloadAppStoreCatalog);
            notifyCatalogProgress();

            boolean force = requiresPurchasesSync.get();
            if (!force) {
                updateDownloadedData();
                GenericApplication.getUserDefaults().edit().putString("catalogUpdateState", CatalogUpdateState.kRestoreAppStorePurchases.toString()).commit();
            }

            // Only non-forced syncs finish without a restore when billing is no longer ready. A
            // forced sync goes to restorePurchases, which reports an error in that case.
            if (!force && !isReady()) {
                catalogUpdateState.set(CatalogUpdateState.kCompleted);
                reportCatalogSuccess();
                GenericApplication.getUserDefaults().edit().putString("catalogUpdateState", CatalogUpdateState.kIdle.toString()).commit();
            } else {
                catalogUpdateState.set(CatalogUpdateState.kRestoreAppStorePurchases);
                restorePurchases();
                notifyCatalogProgress();
            }
        }

        /**
         * An OK answer goes to the worker thread. On failure a forced sync reports a catalog
         * error, while a normal sync still finishes as a success, since its product data has
         * already been applied.
         */
        private void restorePurchases() {
            if (isReady()) {
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
                billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        runOnWorkerThread(() -> processRestoreData(purchases));
                    } else {
                        boolean force = requiresPurchasesSync.get();
                        if (force) {
                            HashMap<String, String> userInfo = new HashMap<>();
                            userInfo.put("error", CATALOG_ERROR_MESSAGE);
                            userInfo.put("error info", String.format(Locale.getDefault(), "queryPurchasesAsync error code: %d --> %s", responseCode, billingResult.getDebugMessage()));
                            reportCatalogError(userInfo);
                        } else {
                            catalogUpdateState.set(CatalogUpdateState.kCompleted);
                            reportCatalogSuccess();
                            GenericApplication.getUserDefaults().edit().putString("catalogUpdateState", CatalogUpdateState.kIdle.toString()).apply();
                        }
                    }
                });
            } else {
                startBillingClient();
                HashMap<String, String> userInfo = new HashMap<>();
                userInfo.put("error", CATALOG_ERROR_MESSAGE);
                userInfo.put("error info", "queryPurchasesAsync Billing client is not ready");
                reportCatalogError(userInfo);
            }
        }

        /**
         * After a cancel this still refreshes the volumes from purchases already stored and posts
         * the updated notifications, but it does not merge the new list. Results that arrive when
         * the state is no longer the restore step are dropped. Purchases in UNSPECIFIED_STATE are
         * skipped.
         */
        protected void processRestoreData(List<Purchase> purchases) {
            if (!isWorking()) {
                updatePurchasedData();
                runOnUiThread(() -> {
                    GenNotificationCenter.getSharedCenter().postNotification("systemCatalogUpdated", CatalogWorker.this, null);
                    GenNotificationCenter.getSharedCenter().postNotification("systemVolumesUpdated", CatalogWorker.this, null);
                });
                return;
            }

            if (catalogUpdateState.get() != CatalogUpdateState.kRestoreAppStorePurchases) {
                return;
            }

            timeoutTimer.resume();
            timeoutTimer.reset();

            for (Purchase product : purchases) {
                if (product.getPurchaseState() != Purchase.PurchaseState.UNSPECIFIED_STATE) {
                    String productId = product.getProducts().get(0);
                    appStorePurchases.put(productId, product);
                }
            }

            notifyCatalogProgress();

            // A forced sync applies the product data here, before the purchases. That order
            // matters because updateDownloadedData creates the volumes that updatePurchasedData
            // then walks through.
            if (requiresPurchasesSync.get()) {
                updateDownloadedData();
                updatePurchasedData();
            } else {
                updatePurchasedData();
            }

            // kCompleted must be set first, because reportCatalogSuccess returns without doing
            // anything in any other state.
            catalogUpdateState.set(CatalogUpdateState.kCompleted);
            reportCatalogSuccess();
            GenericApplication.getUserDefaults().edit().putString("catalogUpdateState", CatalogUpdateState.kIdle.toString()).apply();

        }

        /**
         * The root of the downloaded plist must be a dictionary. A cast or parse failure is caught
         * and reported as a catalog error. The connection entry is removed in finally, whether or
         * not processCatalog succeeded.
         */
        private final OnDownloadCompleteListener downloadCatalogCompleted = (volumeId, success, data) -> {
            // Success
            if (success) {
                runOnWorkerThread(() -> {
                    try {
                        NSDictionary propertyList = (NSDictionary) PropertyListParser.parse(data);
                        processCatalog(propertyList);

                    } catch (Exception e) {
                        HashMap<String, String> userInfo = new HashMap<>();
                        userInfo.put("error", CATALOG_ERROR_MESSAGE);
                        userInfo.put("error info", "Catalog url connection - data parse exception: " + e.getLocalizedMessage());
                        reportCatalogError(userInfo);
                    } finally {
                        activeConnections.remove(volumeId);
                    }
                });

            } else {
                HashMap<String, String> userInfo = new HashMap<>();
                userInfo.put("error", CATALOG_ERROR_MESSAGE);
                userInfo.put("error info", "Catalog url connection failure");
                reportCatalogError(userInfo);
                activeConnections.remove(volumeId);
            }
        };

        /**
         * Decides the bonus volume's next-update date from the downloaded id list. If the volume
         * has no puzzles and the list is not empty, or if any incoming id is not yet in the
         * volume, the date becomes the epoch (Date(0)). Otherwise the server's string is parsed in
         * UTC with the yyyy-MM-dd'T'HH:mm:ss'Z' pattern. A parse failure only logs and keeps the
         * old date. A failed download just removes the connection.
         */
        private final OnDownloadCompleteListener downloadBonusProductCompleted = (volumeId, success, data) -> {
            // Success
            if (success) {
                runOnWorkerThread(() -> {
                    try {
                        InputStream volumeStream = new ByteArrayInputStream(data);
                        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getBonusVolume();

                        GenXmlParser.PuzzleIdsData puzzleIdsData = GenXmlParser.getSharedParser().puzzleIdsParser(volumeStream);
                        ArrayList<String> incomingPuzzles = puzzleIdsData.getVolumePuzzleId();
                        Date nextUpdate = null;

                        if ((volume.getPuzzles().size() == 0) && (incomingPuzzles.size() > 0)) {
                            nextUpdate = new Date(0);
                        }

                        String stringNextUpdate = puzzleIdsData.nextUpdateDate();
                        if (nextUpdate == null) {
                            // Stops at the first id not found in the volume, since one unknown id
                            // is enough to set the epoch.
                            for (int i = 0; (i < incomingPuzzles.size()) && (nextUpdate == null); ++i) {
                                if (volume.getPuzzleIndexWithId(incomingPuzzles.get(i)) < 0) {
                                    nextUpdate = new Date(0);
                                }
                            }
                        }
                        if (nextUpdate == null && !stringNextUpdate.isEmpty()) {
                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                                nextUpdate = sdf.parse(stringNextUpdate);
                            } catch (Exception e) {
                                Log.w("Catalog Worker failed to parse next update date of downloaded volume. Error: %s", e.getMessage());
                            }
                        }
                        if (nextUpdate != null) {
                            volume.setNextUpdateDate(nextUpdate);
                        }
                    } catch (Exception e) {
                        HashMap<String, String> userInfo = new HashMap<>();
                        userInfo.put("error", CATALOG_ERROR_MESSAGE);
                        userInfo.put("error info", "Bonus url connection - data parse exception: " + e.getLocalizedMessage());
                        reportCatalogError(userInfo);
                    }
                    activeConnections.remove(volumeId);
                });
            } else {
                activeConnections.remove(volumeId);
            }
        };

        private float getCatalogUpdateProgress() {
            return catalogUpdateProgress.floatValue();
        }

        public CatalogUpdateState getCatalogUpdateState() {
            return catalogUpdateState.get();
        }

        /**
         * Recomputes the progress on the calling thread and posts the progress and state to the UI
         * thread, so observers get a snapshot taken when this was called.
         */
        private void notifyCatalogProgress() {
            calculateCatalogUpdate();
            HashMap<String, Object> userInfo = new HashMap<>();
            userInfo.put("progress", getCatalogUpdateProgress());
            userInfo.put("state", getCatalogUpdateState());

            runOnUiThread(() -> GenNotificationCenter.getSharedCenter().postNotification("systemCatalogUpdateProgress", CatalogWorker.this, userInfo));
        }

        /**
         * Examples of the sum: kDownloadCatalog and kConnectAppStore give 0.10.
         * kDownloadAppStoreCatalog with products loaded gives 0.55. kRestoreAppStorePurchases
         * gives 1.0 with products loaded and 0.55 when a resumed sync has none. kCancelled gives
         * 0, because it does not count as working.
         */
        private void calculateCatalogUpdate() {
            if (!isWorking()) {
                catalogUpdateProgress.set(kVoidProgress);
            } else if (catalogUpdateState.get() == CatalogUpdateState.kCompleted) {
                catalogUpdateProgress.set(1.0);
            } else {
                float progress = kVoidProgress;
                progress += (catalogUpdateState.get() != CatalogUpdateState.kIdle) ? kCatalogProgress / 100f : 0f;
                progress += (catalogUpdateState.get().ordinal() >= CatalogUpdateState.kDownloadAppStoreCatalog.ordinal()) ? kAppStoreCatalogProgress / 100f * ((appStoreProducts == null ? 0f : 1f)) : 0f;
                progress += (catalogUpdateState.get().ordinal() >= CatalogUpdateState.kRestoreAppStorePurchases.ordinal()) ? kAppStorePurchasesProgress / 100f * (catalogUpdateState.get().ordinal() < CatalogUpdateState.kRestoreAppStorePurchases.ordinal() ? 0.5f : 1f) : 0f;
                catalogUpdateProgress.set(progress);
            }
        }

        /**
         * Posts progress 1.0 while the state is still kCompleted, then clears the timer and goes
         * to kIdle. systemCatalogUpdated also reaches the manager's CatalogUpdateSuccess, which
         * starts the next 24 h wait.
         */
        private void reportCatalogSuccess() {
            if (catalogUpdateState.get() != CatalogUpdateState.kCompleted) {
                return;
            }

            notifyCatalogProgress();

            timeoutTimer.clear();
            catalogUpdateState.set(CatalogUpdateState.kIdle);

            runOnUiThread(() -> {
                GenNotificationCenter.getSharedCenter().postNotification("systemCatalogUpdated", CatalogWorker.this, null);
                GenNotificationCenter.getSharedCenter().postNotification("systemVolumesUpdated", CatalogWorker.this, null);
            });
        }

        /**
         * The state goes to kIdle on the main thread, so from other threads the worker still reads
         * as busy until that runnable runs. The saved step is left as it is, so the next work call
         * can still resume at the purchase restore.
         */
        public void reportCatalogError(HashMap<String, String> userInfo) {
            timeoutTimer.clear();

            runOnUiThread(() -> {
                catalogUpdateState.set(CatalogUpdateState.kIdle);
                GenNotificationCenter.getSharedCenter().postNotification("systemCatalogUpdateFailure", CatalogWorker.this, userInfo);
            });
        }

    }

    // Product Worker

    private class ProductWorker {
        private final Object activeConnectionsLock = new Object();
        private final Object downloadQueueLock = new Object();

        private HashMap<String, HashMap<String, GenURLConnection>> activeConnections = new HashMap<>();
        private HashMap<String, Boolean> successState = new HashMap<>();
        private HashSet<String> forcedProducts = new HashSet<>();
        /**
         * downloadQueue gives the order and downloadQueueSet gives fast membership checks. Both
         * are changed together under downloadQueueLock.
         */
        private ArrayList<String> downloadQueue = new ArrayList<>();
        private HashSet<String> downloadQueueSet = new HashSet<>();
        /**
         * Most products downloading at once, counted in products, not connections. Changed by
         * pause/resumeDownloadProducts.
         */
        private int maxConcurrent = 15;

        private TimeoutTimer timeoutTimer;

        public ProductWorker() {
            timeoutTimer = new TimeoutTimer(() -> {
                cancel();
                HashMap<String, String> userInfo = new HashMap<>();
                userInfo.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
                reportProductError(userInfo);
            });
        }

        /**
         * Posts a "systemProductUpdateFailure" with "Operation was cancelled" for each product
         * that has running connections. Queued products are dropped without any notification.
         */
        public void cancel() {
            synchronized (activeConnectionsLock) {
                for (Map.Entry<String, HashMap<String, GenURLConnection>> entry : this.activeConnections.entrySet()) {
                    for (GenURLConnection connection : entry.getValue().values()) {
                        connection.cancel(true);
                    }

                    HashMap<String, String> userInfo = new HashMap<>();
                    userInfo.put("error", "Operation was cancelled");
                    userInfo.put("productId", entry.getKey());

                    runOnUiThread(() -> GenNotificationCenter.getSharedCenter().postNotification("systemProductUpdateFailure", ProductWorker.this, userInfo));
                }
                this.activeConnections.clear();
            }

            synchronized (downloadQueueLock) {
                this.downloadQueue.clear();
                this.downloadQueueSet.clear();
            }

            this.successState.clear();
            this.forcedProducts.clear();
        }

        public int getConnectionsCount() {
            synchronized (activeConnectionsLock) {
                return activeConnections.size();
            }
        }

        public int getQueueCount() {
            synchronized (downloadQueueLock) {
                return downloadQueue.size();
            }
        }

        /**
         * Busy while any product has connections open or is waiting in the queue.
         */
        public boolean isWorking() {
            synchronized (activeConnectionsLock) {
                if (activeConnections.size() > 0) {
                    return true;
                }
            }

            synchronized (downloadQueueLock) {
                return downloadQueue.size() > 0;
            }
        }

        public boolean isWorkingOnProduct(String productId) {
            synchronized (activeConnectionsLock) {
                return activeConnections.containsKey(productId);
            }
        }

        public float getWorkingOnProductProgress(String productId) {
            synchronized (activeConnectionsLock) {
                float count = 4 - Collections3.emptyMapIfNull(activeConnections.get(productId)).size();
                return count / 4f;
            }
        }

        /**
         * True while the product is downloading or waiting in the queue.
         */
        public boolean isMissingMetadataForProduct(String productId) {
            synchronized (activeConnectionsLock) {
                if (activeConnections.containsKey(productId)) {
                    return true;
                }
            }

            synchronized (downloadQueueLock) {
                if (downloadQueueSet.contains(productId)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * False for unknown volumes and for products already downloading. Otherwise true if
         * anything is missing or out of date: a thumbnail with a URL but no image, empty puzzle
         * info or data with an info URL, a missing puzzle file this device may use (tablet-only
         * volumes only on tablets), or a local date earlier than the catalog date. Ownership is
         * not checked here; downloadNextProductData checks it when choosing the puzzle item.
         */
        public boolean shouldQueueProduct(String productId) {
            GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
            if (volume == null) {
                return false;
            }

            if (activeConnections.containsKey(productId)) {
                return false;
            }

            boolean needsSmallThumbnail = !volume.hasSmallThumbnail() && !Strings.isNullOrEmpty(volume.getSmallUrl());
            boolean needsLargeThumbnail = !volume.hasLargeThumbnail() && !Strings.isNullOrEmpty(volume.getLargeUrl());
            boolean needsPuzzlesInfo = (Strings.isNullOrEmpty(volume.getPuzzlesInfo())) && !Strings.isNullOrEmpty(volume.getInfoUrl());
            boolean needsPuzzlesData = (volume.getPuzzlesData() != null) && (volume.getPuzzlesData().size() == 0) && !TextUtils.isEmpty(volume.getInfoUrl());
            boolean needsPuzzles = volume.getIsMissing() && !Strings.isNullOrEmpty(volume.getVolumeUrl()) && (!volume.getTabletOnly() || GenAppUtils.isDeviceTablet());
            boolean needsUpdate = volume.getDate().before(volume.getCatalogDate()) && !Strings.isNullOrEmpty(volume.getVolumeUrl());

            return (needsSmallThumbnail || needsLargeThumbnail || needsPuzzlesInfo || needsPuzzlesData || needsPuzzles || needsUpdate);
        }

        /**
         * forced is true only for force with exactly one id. A non-forced call that finds the
         * worker idle first queues every volume that shouldQueueProduct accepts. The given ids
         * then go to the front. If nothing ends up active or queued, reportProductSuccess(null)
         * posts no notification.
         */
        public void work(List<String> volumeIds, boolean force) {
            GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
            boolean forced = force & (volumeIds.size() == 1);

            if (!forced && !isWorking()) {
                synchronized (downloadQueueLock) {
                    for (GenVolumesManager.Volume volume : family.getVolumes()) {
                        String volumeId = volume.getVolumeId();

                        if ((!downloadQueueSet.contains(volumeId)) && shouldQueueProduct(volumeId)) {
                            downloadQueue.add(volumeId);
                            downloadQueueSet.add(volumeId);
                            successState.put(volumeId, true);
                        }
                    }
                }
            }

            List<String> reverseVolumeIds = Lists.reverse(volumeIds);
            for (String volumeId : reverseVolumeIds) {
                if (!forced && !shouldQueueProduct(volumeId)) {
                    continue;
                }

                synchronized (downloadQueueLock) {
                    if (downloadQueueSet.contains(volumeId)) {
                        downloadQueue.remove(volumeId);
                        downloadQueueSet.remove(volumeId);
                    }

                    // Marks the product as succeeding so far. A forced id is remembered so
                    // downloadNextProductData fetches every item again.
                    successState.put(volumeId, true);
                    if (forced) {
                        forcedProducts.add(volumeId);
                    }

                    downloadQueue.add(0, volumeId);
                    downloadQueueSet.add(volumeId);
                }
            }

            // Download starts are always run on the worker thread. When this is already that
            // thread, downloadNextProductData runs inline.
            if (isWorking()) {
                runOnWorkerThread(this::downloadNextProductData);
            } else {
                reportProductSuccess(null);
            }

        }

        /**
         * Returns without changing the queue when the network is unreachable. The next work call
         * or completion report calls this again. For each product taken from the queue it opens
         * connections for the items that are missing or stale, or for every item when forced. A
         * product that needs nothing is reported as a success at once, and that report calls this
         * method again inline to keep emptying the queue.
         */
        private void downloadNextProductData() {
            if (!GenNetworkManager.getSharedManager().isReachable()) {
                return;
            }

            while ((activeConnections.size() < maxConcurrent) && (downloadQueue.size() > 0)) {
                String productId = downloadQueue.remove(0);

                GenVolumesManager.Volume vol = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
                boolean shouldBeForced = forcedProducts.contains(productId);
                HashMap<String, GenURLConnection> connections = new HashMap<>();

                boolean volumeForPhoneOnTablet = vol.getTabletOnly();
                // A forced product, or one whose local date is earlier than the catalog date,
                // refetches items it already has.
                boolean update = shouldBeForced || vol.getDate().before(vol.getCatalogDate());

                String connectionKey = String.format("%s#%s", productId, THUMBNAIL_SMALL_SUFFIX);
                if ((shouldBeForced || vol.getSmallUrl() != null) && (!vol.hasSmallThumbnail() || update)) {
                    String methodName = vol.getSmallUrl();
                    String urlString = GenAppUtils.getFullServerURL(methodName);
                    GenURLConnection connection = new GenURLConnection(connectionKey, thumbnailDownloadCompleteListener);
                    connection.execute(urlString);
                    connections.put(THUMBNAIL_SMALL_SUFFIX, connection);
                }

                connectionKey = String.format("%s#%s", productId, THUMBNAIL_LARGE_SUFFIX);
                if ((shouldBeForced || vol.getLargeUrl() != null) && (!vol.hasLargeThumbnail() || update)) {
                    String methodName = vol.getLargeUrl();
                    String urlString = GenAppUtils.getFullServerURL(methodName);
                    GenURLConnection connection = new GenURLConnection(connectionKey, thumbnailDownloadCompleteListener);
                    connection.execute(urlString);
                    connections.put(THUMBNAIL_LARGE_SUFFIX, connection);
                }

                connectionKey = String.format("%s#%s", productId, CatalogWorker.CAT_ITEM_INFO);
                // The info plist is fetched when either the puzzle info text or the per-puzzle
                // data list is empty, because that one file fills both.
                if ((shouldBeForced || vol.getInfoUrl() != null) && ((vol.getPuzzlesInfo().length() == 0) || (vol.getPuzzlesData().size() == 0) || update)) {
                    String methodName = vol.getInfoUrl();
                    String urlString = GenAppUtils.getFullServerURL(methodName);
                    GenURLConnection connection = new GenURLConnection(connectionKey, infoDownloadCompleteListener);
                    connection.execute(urlString);
                    connections.put(CatalogWorker.CAT_ITEM_INFO, connection);
                }

                connectionKey = String.format("%s#%s", productId, PUZZLES_SUFFIX);
                // Puzzles are fetched only for purchased or free volumes, and tablet-only volumes
                // only on tablets.
                if ((shouldBeForced || vol.getVolumeUrl() != null) && (vol.getIsMissing() || update) && (vol.getIsPurchased() || vol.getIsFree()) && (!volumeForPhoneOnTablet || GenAppUtils.isDeviceTablet())) {
                    String methodName = vol.getVolumeUrl();
                    String urlString = GenAppUtils.getFullServerURL(methodName);
                    GenURLConnection connection = new GenURLConnection(connectionKey, puzzlesDownloadCompleteListener);
                    connection.execute(urlString);
                    connections.put(PUZZLES_SUFFIX, connection);
                }

                // Registering the connections and removing the id from the queue happen under both
                // locks, so isWorking and isMissingMetadataForProduct never see the product as
                // neither active nor queued.
                if (connections.size() > 0) {
                    synchronized (activeConnectionsLock) {
                        synchronized (downloadQueueLock) {
                            this.activeConnections.put(productId, connections);
                            this.downloadQueue.remove(productId);
                            this.downloadQueueSet.remove(productId);

                        }
                    }

                    this.forcedProducts.remove(productId);

                    HashMap<String, String> userInfo = new HashMap<>();
                    userInfo.put("productId", productId);
                    // The started item names as a bracketed list, for example "[Small, Info]"; the
                    // order follows the HashMap.
                    userInfo.put("items", Arrays.toString(connections.keySet().toArray()));

                    runOnUiThread(() -> GenNotificationCenter.getSharedCenter().postNotification("systemProductUpdateBegin", ProductWorker.this, userInfo));

                } else {
                    synchronized (downloadQueueLock) {
                        this.downloadQueue.remove(productId);
                        this.downloadQueueSet.remove(productId);

                    }
                    this.forcedProducts.remove(productId);
                    // No item was needed, so successState is true and reportProductSuccess stamps
                    // the catalog date on the volume as if every item had downloaded.
                    this.successState.put(productId, true);

                    HashMap<String, String> userInfo = new HashMap<>();
                    userInfo.put("productId", productId);
                    reportProductSuccess(userInfo);
                }
            }

        }

        /**
         * The item is removed from the product's connection map before the report, so
         * reportProductSuccess and reportProductError can tell whether it was the product's last
         * open item.
         */
        private OnDownloadCompleteListener thumbnailDownloadCompleteListener = (key, success, data) -> {
            runOnWorkerThread(() -> {
                String[] components = key.split("#");
                String productId = components[0];
                String thumbnailType = components[1];
                boolean smallThumbnail = thumbnailType.equals(THUMBNAIL_SMALL_SUFFIX);

                synchronized (activeConnectionsLock) {
                    if (activeConnections.containsKey(productId)) {
                        HashMap<String, GenURLConnection> connections = activeConnections.get(productId);
                        connections.remove(thumbnailType);
                    }
                }

                if (!success) {
                    // thumbnail download failed

                    HashMap<String, String> userInfo = new HashMap<>();
                    userInfo.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
                    userInfo.put("productId", productId);
                    userInfo.put("item", thumbnailType);

                    reportProductError(userInfo);
                    return;
                }

                Log.i("InApp Purchase Manager: product %s thumbnail download success", key);

                GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);

                // With inJustDecodeBounds only the header is read. outWidth stays negative when
                // the bytes are not a decodable image, and then the stored thumbnail is set to
                // null instead of keeping bad data.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);

                if (options.outWidth < 0) {
                    if (smallThumbnail) {
                        volume.setSmallThumbnail((byte[]) null);
                    } else {
                        volume.setLargeThumbnail((byte[]) null);
                    }
                } else {
                    if (smallThumbnail) {
                        volume.setSmallThumbnail(data);
                    } else {
                        volume.setLargeThumbnail(data);
                    }
                }

                if (data != null) {
                    // Example: 20,480 bytes logs as 20.000 KB.
                    Log.i("InApp Purchase Manager: product %s thumbnail SAVE success. Image size: %.3f KB", key, data.length / 1024d);
                } else {
                    Log.i("InApp Purchase Manager: product %s thumbnail SAVE FAILURE", key);
                }

                HashMap<String, String> userInfo = new HashMap<>();
                userInfo.put("productId", productId);
                userInfo.put("item", thumbnailType);

                reportProductSuccess(userInfo);
            });
        };

        /**
         * Parses the info plist into per-puzzle string maps and stores them on the volume. A
         * download failure, an unknown volume, or bytes that are not a dictionary plist each
         * report an error for this item and skip it.
         */
        private OnDownloadCompleteListener infoDownloadCompleteListener = (key, success, data) -> {
            runOnWorkerThread(() -> {
                String[] components = key.split("#");
                String productId = components[0];
                String itemType = components[1];
                NSDictionary propertyList;

                synchronized (activeConnectionsLock) {
                    if (activeConnections.containsKey(productId)) {
                        HashMap<String, GenURLConnection> connections = activeConnections.get(productId);
                        connections.remove(itemType);
                    }
                }


                if (!success) {
                    HashMap<String, String> userInfo = new HashMap<>();
                    userInfo.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
                    userInfo.put("productId", productId);
                    userInfo.put("item", itemType);

                    reportProductError(userInfo);
                    return;
                }

                Log.i("InApp Purchase Manager: product %s info download success", key);

                GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);

                if (volume == null) {
                    HashMap<String, String> userInfo = new HashMap<>();
                    userInfo.put("error", "Volume not found");
                    userInfo.put("productId", productId);
                    userInfo.put("item", itemType);

                    reportProductError(userInfo);
                    return;
                }

                try {
                    propertyList = (NSDictionary) PropertyListParser.parse(data);
                } catch (Exception e) {
                    HashMap<String, String> userInfo = new HashMap<>();
                    userInfo.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
                    userInfo.put("productId", productId);
                    userInfo.put("item", itemType);

                    reportProductError(userInfo);
                    return;
                }

                // For a volume that is itself tablet-only, every puzzle's "iPad only" flag is set
                // to false.
                if (volume.getTabletOnly()) {
                    for (NSObject obj : ((NSArray) propertyList.objectForKey(CatalogWorker.CAT_SECTION_PUZZLES)).getArray()) {
                        NSDictionary puzzleData = (NSDictionary) obj;
                        NSNumber puzzleTabletOnly = (NSNumber) puzzleData.objectForKey(CatalogWorker.CAT_ITEM_IPAD_ONLY);
                        if (puzzleTabletOnly.boolValue()) {
                            puzzleData.put(CatalogWorker.CAT_ITEM_IPAD_ONLY, false);
                        }
                    }
                }

                ArrayList<Map<String, String>> volumeData = new ArrayList<>();
                for (NSObject obj : ((NSArray) propertyList.objectForKey(CatalogWorker.CAT_SECTION_PUZZLES)).getArray()) {
                    NSDictionary puzzleData = (NSDictionary) obj;
                    // Guava's transformValues gives a live view that turns each plist value into
                    // its string form.
                    volumeData.add(Maps.transformValues(puzzleData, NSObject::toString));
                }
                volume.setPuzzlesData(volumeData);

                Log.i("----------------");
                Log.i(" Update Volume: %s", volume.getVolumeId());
                Log.i(" volume info: %s", volume.getInfo());
                Log.i(" puzzlesInfo: %s", volume.getPuzzlesInfo());
                Log.i("----------------");

                HashMap<String, String> userInfo = new HashMap<>();
                userInfo.put("productId", productId);
                userInfo.put("item", itemType);

                reportProductSuccess(userInfo);
            });

        };

        /**
         * Replaces the volume's puzzle list from the downloaded file through volumeParser, then
         * recalculates its progress. If parsing fails, the list read before parsing is put back
         * and an error is reported, so the volume keeps its old puzzles.
         */
        private OnDownloadCompleteListener puzzlesDownloadCompleteListener = (key, success, data) -> {
            runOnWorkerThread(() -> {
                String[] components = key.split("#");
                String productId = components[0];
                String itemType = components[1];

                synchronized (activeConnectionsLock) {
                    if (activeConnections.containsKey(productId)) {
                        HashMap<String, GenURLConnection> connections = activeConnections.get(productId);
                        connections.remove(itemType);
                    }

                }

                if (!success) {
                    HashMap<String, String> userInfo = new HashMap<>();
                    userInfo.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
                    userInfo.put("productId", productId);
                    userInfo.put("item", itemType);
                    reportProductError(userInfo);
                    synchronized (activeConnectionsLock) {
                        activeConnections.remove(key);
                    }
                    return;
                }

                Log.i("InApp Purchase Manager: product %s puzzles download success", key);

                GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);

                if (volume == null) {
                    HashMap<String, String> userInfo = new HashMap<>();
                    userInfo.put("error", "Volume not found");
                    userInfo.put("productId", productId);
                    userInfo.put("item", itemType);
                    reportProductError(userInfo);
                    return;
                }

                InputStream volumeStream;
                try {
                    volumeStream = new ByteArrayInputStream(data);
                } catch (Exception e) {
                    HashMap<String, String> userInfo = new HashMap<>();
                    userInfo.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
                    userInfo.put("productId", productId);
                    userInfo.put("item", itemType);
                    reportProductError(userInfo);
                    return;
                }

                List<GenVolumesManager.Puzzle> volumePuzzles = volume.getPuzzles();
                try {
                    volumeParser(volumeStream, volume);
                    volume.calculateProgress();
                } catch (Exception e) {
                    // parsing failure
                    volume.setPuzzles(volumePuzzles);

                    HashMap<String, String> userInfo = new HashMap<>();
                    userInfo.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
                    userInfo.put("productId", productId);
                    userInfo.put("item", itemType);

                    reportProductError(userInfo);
                    return;
                }

                HashMap<String, String> userInfo = new HashMap<>();
                userInfo.put("productId", productId);
                userInfo.put("item", itemType);
                reportProductSuccess(userInfo);
            });

        };

        /**
         * Example for a product with Small and Info items: Small finishes, one connection is left,
         * so the date is not stamped. Info finishes, none are left and successState is true, so
         * the volume date is set to the catalog date and the product's entries are removed. A
         * product with no entry in activeConnections counts as finished.
         */
        private void reportProductSuccess(HashMap<String, String> userInfo) {
            final String productId = userInfo != null ? userInfo.get("productId") : null;
            if (productId != null) {
                Map<String, GenURLConnection> connections = activeConnections.containsKey(productId) ? activeConnections.get(productId) : Collections.emptyMap();
                if (connections.size() == 0 && Boolean.TRUE.equals(successState.get(productId))) {
                    GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
                    if (volume.getCatalogDate() != null) {
                        volume.setDate(volume.getCatalogDate());
                    }
                }

                if (connections.size() == 0) {
                    synchronized (activeConnectionsLock) {
                        activeConnections.remove(productId);
                    }
                    successState.remove(productId);
                }

                // Each completed product frees a slot, so the next queued product is started here.
                runOnWorkerThread(this::downloadNextProductData);
            }

            runOnUiThread(() -> {
                if (userInfo != null) {
                    GenNotificationCenter.getSharedCenter().postNotification("systemProductUpdateSuccess", ProductWorker.this, userInfo);
                    // Checked when the runnable runs on the main thread. "systemVolumesUpdated" is
                    // posted only once nothing is active or queued.
                    if (!isWorking()) {
                        GenNotificationCenter.getSharedCenter().postNotification("systemVolumesUpdated", ProductWorker.this, null);
                    }
                }
            });

        }

        /**
         * If no connections of the product are left, its entries are dropped with no date stamp.
         * Otherwise successState is set to false, so the later success of its last item does not
         * stamp the date either. The queue then moves on like after a success.
         */
        public void reportProductError(HashMap<String, String> userInfo) {
            final String productId = userInfo.get("productId");

            HashMap<String, GenURLConnection> connections;
            synchronized (activeConnectionsLock) {
                connections = activeConnections.get(productId);
            }

            if (connections == null || connections.size() == 0) {
                synchronized (activeConnectionsLock) {
                    this.activeConnections.remove(productId);
                }
                this.successState.remove(productId);

            } else {
                this.successState.put(productId, false);
            }

            runOnUiThread(() -> {
                GenNotificationCenter.getSharedCenter().postNotification("systemProductUpdateFailure", ProductWorker.this, userInfo);
                if (!isWorking()) {
                    GenNotificationCenter.getSharedCenter().postNotification("systemVolumesUpdated", ProductWorker.this, null);
                }
            });

            runOnWorkerThread(this::downloadNextProductData);
        }

        public void setMaxConcurrent(int maxConcurrent) {
            this.maxConcurrent = maxConcurrent;
        }

    } // ProductWorker

    // Purchase Worker

    private class PurchaseWorker {
        private final HashMap<String, String> paymentProducts = new HashMap<>();
        private final HashMap<String, GenURLConnection> activeConnections = new HashMap<>();
        /**
         * Product whose billing flow is waiting for PurchaseUpdated. processProductPayment uses it
         * when the callback carries no purchase, then sets it back to "".
         */
        private String purchaseProductId;
        /**
         * Set by cancel. It is sent as the "cancelled" field of purchase-success notifications and
         * stops the download that would follow.
         */
        private boolean isCancelled;
        /**
         * When it fires, the running work is cancelled and a download failure with an empty
         * productId is posted.
         */
        private final TimeoutTimer timeoutTimer = new TimeoutTimer(() -> {
            cancel();
            HashMap<String, String> userInfo = new HashMap<>();
            userInfo.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
            userInfo.put("productId", "");
            reportPurchaseError(userInfo);
        });

        public boolean isWorking() {
            return timeoutTimer.isRunning();
        }

        /**
         * Goes through the worker thread, so when called from elsewhere the timer may still be
         * running right after this returns.
         */
        public void cancel() {
            runOnWorkerThread(() -> {
                for (GenURLConnection connection : activeConnections.values()) {
                    connection.cancel(true);
                }
                activeConnections.clear();
                timeoutTimer.clear();
                isCancelled = true;
            });
        }

        /**
         * Rejects a second job while one is running. Otherwise it starts the timeout and picks a
         * route: an unknown volume gives an error; the bonus volume or a volume with a known URL
         * is handled at once; any other volume first downloads the catalog again to fill in its
         * URLs.
         */
        public void work(String productId, boolean shouldPurchase, Activity activity) {
            if (isWorking()) {
                // already purchasing or downloading something else
                Log.i("InApp Purchase Manager: Product Worker already working. Failed to purchase %s", productId);

                HashMap<String, String> userInfo = new HashMap<>();
                userInfo.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
                userInfo.put("productId", productId);
                reportPurchaseError(userInfo);
                return;
            }

            Log.d("InApp Purchase Manager: Started new product download");

            timeoutTimer.reset();
            isCancelled = false;

            boolean isBonusProduct = productId.equals(GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId());
            GenVolumesManager.Volume targetVolume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
            if (targetVolume == null) {
                Log.w("InApp Purchase Manager: Product %s failed - matching volume not found", shouldPurchase ? "purchase" : "download");

                HashMap<String, String> userInfo = new HashMap<>();
                userInfo.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
                userInfo.put("productId", productId);
                reportPurchaseError(userInfo);

            } else if (isBonusProduct || !TextUtils.isEmpty(targetVolume.getVolumeUrl())) {
                if (isBonusProduct) {
                    downloadBonusProduct();
                } else if (!shouldPurchase) {
                    downloadProduct(productId);
                } else {
                    purchaseProduct(productId, activity);
                }

            } else {
                String urlString = GenAppUtils.getCatalogURL();
                if (TextUtils.isEmpty(urlString)) {
                    Log.w("InApp Purchase Manager: Product %s failed - volume url is missing", shouldPurchase ? "purchase" : "download");

                    HashMap<String, String> userInfo = new HashMap<>();
                    userInfo.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
                    userInfo.put("productId", productId);
                    reportPurchaseError(userInfo);
                    return;
                }

                // The parse is tried even when the download failed. An error is reported if the
                // download failed or the parse threw.
                GenURLConnection catalogConnection = new GenURLConnection("Catalog", (key, success, data) -> {
                    GenInAppPurchaseManager.this.runOnWorkerThread(() -> {
                        Exception parseException = null;
                        try {
                            NSDictionary propertyList = (NSDictionary) PropertyListParser.parse(data);
                            processCatalog(propertyList, productId, shouldPurchase, activity);
                        } catch (Exception e) {
                            parseException = e;
                        }

                        if (!success || parseException != null) {
                            Log.w("InApp Purchase Manager: Product %s failed - volume url is missing", shouldPurchase ? "purchase" : "download");

                            HashMap<String, String> userInfo = new HashMap<>();
                            userInfo.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
                            userInfo.put("productId", productId);
                            reportPurchaseError(userInfo);
                        }
                        activeConnections.remove("Catalog");
                    });
                });

                catalogConnection.execute(urlString);
                activeConnections.put("Catalog", catalogConnection);
            }
        }

        /**
         * Fills in URLs and icon URLs only for volumes the family already has; catalog entries for
         * unknown ids are ignored. It then routes exactly as work does.
         */
        private void processCatalog(NSDictionary propertyList, String productId, boolean shouldPurchase, Activity activity) {
            GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();

            NSArray volumesArray = (NSArray) propertyList.get(CatalogWorker.CAT_SECTION_VOLUMES);
            for (int i = 0; i < volumesArray.count(); ++i) {
                NSDictionary volumeData = (NSDictionary) volumesArray.objectAtIndex(i);

                String volumeId = volumeData.objectForKey(CatalogWorker.CAT_ITEM_PRODUCT_ID).toString().toLowerCase(Locale.ROOT);
                GenVolumesManager.Volume vol = family.getVolumeWithId(volumeId);
                if (vol != null) {
                    vol.setVolumeUrl(volumeData.objectForKey(CatalogWorker.CAT_ITEM_URL).toString());
                    vol.setInfoUrl(volumeData.objectForKey(CatalogWorker.CAT_ITEM_INFO).toString());
                    NSArray iconsArray = (NSArray) volumeData.objectForKey(CatalogWorker.CAT_ITEM_ICONS);
                    if (iconsArray.count() > 0) {
                        vol.setSmallUrl(iconsArray.objectAtIndex(0).toString());
                    }
                    if (iconsArray.count() > 1) {
                        vol.setLargeUrl(iconsArray.objectAtIndex(1).toString());
                    }
                }
            }

            boolean isBonusProduct = productId.equals(GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId());

            if (isBonusProduct) {
                downloadBonusProduct();

            } else if (!shouldPurchase) {
                downloadProduct(productId);
            } else {
                purchaseProduct(productId, activity);
            }
        }

        /**
         * Loads the single product's details, then on the main thread pauses the timer and
         * launches the billing flow; Play Billing needs launchBillingFlow on the main thread.
         * While paused the timer neither fires nor stops, so the worker stays busy with no time
         * limit while the Play screen is open. An empty details list is treated as ERROR.
         */
        private void purchaseProduct(String productId, Activity activity) {
            if (!isReady()) {
                startBillingClient();
                HashMap<String, String> userInfo = new HashMap<>();
                userInfo.put("error", PRODUCT_PURCHASE_ERROR_MESSAGE);
                userInfo.put("productId", productId);
                userInfo.put("error info", "purchaseProduct Billing client is not ready");
                reportPurchaseError(userInfo);
                return;
            }

            try {
                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build();
                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(Lists.newArrayList(product)).build();

                billingClient.queryProductDetailsAsync(params, (billingResult, productDetails) -> {
                    defaultHandler.post(() -> {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            timeoutTimer.pause();
                            if (productDetails.size() > 0) {
                                BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails.get(0)).build();
                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(Lists.newArrayList(productDetailsParams)).build();

                                BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
                                responseCode = result.getResponseCode();
                            } else {
                                responseCode = BillingClient.BillingResponseCode.ERROR;
                            }
                        }

                        // Already owned: the volume is marked purchased and a purchase success is
                        // posted with "cancelled" set to "true", so listeners do not start a
                        // download from it.
                        if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                            GenVolumesManager.Volume targetVolume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
                            if (targetVolume != null) {
                                targetVolume.setIsPending(false);
                                targetVolume.setIsPurchased(true);
                            }

                            HashMap<String, String> userInfo = new HashMap<>();
                            userInfo.put("productId", productId);
                            userInfo.put("cancelled", Boolean.toString(true));

                            GenNotificationCenter.getSharedCenter().postNotification("systemProductPurchaseSuccess", PurchaseWorker.this, userInfo);
                        } else if (responseCode == BillingClient.BillingResponseCode.OK) {
                            purchaseProductId = productId;
                        } else {
                            startBillingClient();
                            Log.w("InApp Purchase Manager: Products download from playstore failed with code: %d", responseCode);

                            HashMap<String, String> userInfo = new HashMap<>();
                            userInfo.put("error", PRODUCT_PURCHASE_ERROR_MESSAGE);
                            userInfo.put("productId", productId);
                            reportPurchaseError(userInfo);
                        }
                    });

                });
            } catch (Exception e) {
                Log.w("InApp Purchase Manager: Products download from playstore failed with response: %s", e.getMessage());
                HashMap<String, String> userInfo = new HashMap<>();
                userInfo.put("error", e.getLocalizedMessage().length() > 0 ? e.getLocalizedMessage() : PRODUCT_PURCHASE_ERROR_MESSAGE);
                userInfo.put("productId", productId);
                reportPurchaseError(userInfo);
            }
        }

        /**
         * Ignored when the worker is not busy, so purchase updates that arrive after a timeout or
         * report are dropped. A real purchase sets the pending flag; a completed one also stores
         * its token, marks the volume purchased and downloads it unless cancelled. Already owned
         * marks purchased and downloads. ERROR clears both flags; other codes such as a user
         * cancel leave them as they are. Both of these report a failure.
         */
        public void processProductPayment(int responseCode, Purchase purchase) {
            if (!isWorking()) return;

            runOnWorkerThread(() -> {
                // Uses the purchase's first product id when there is one, otherwise the remembered
                // purchaseProductId.
                String productId = purchase != null && purchase.getProducts().size() > 0 ? purchase.getProducts().get(0) : purchaseProductId;
                if ((responseCode == BillingClient.BillingResponseCode.OK) && (purchase != null) && (purchase.getPurchaseState() != Purchase.PurchaseState.UNSPECIFIED_STATE)) {
                    boolean isPending = purchase.getPurchaseState() == Purchase.PurchaseState.PENDING;

                    GenVolumesManager.Volume vol = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
                    vol.setIsPending(isPending);

                    if (!isPending) {
                        String payload = purchase.getPurchaseToken();
                        paymentProducts.put(productId, payload);

                        vol.setIsPurchased(true);
                        vol.setPurchaseDate(new Date(purchase.getPurchaseTime()));
                    }

                    HashMap<String, String> userInfo = new HashMap<>();
                    userInfo.put("productId", productId);
                    userInfo.put("cancelled", Boolean.toString(isCancelled));

                    GenNotificationCenter.getSharedCenter().postNotification("systemProductPurchaseSuccess", PurchaseWorker.this, userInfo);

                    if (!isCancelled && !isPending) {
                        downloadProduct(productId);
                    }

                } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    GenVolumesManager.Volume targetVolume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
                    if (targetVolume != null) {
                        targetVolume.setIsPending(false);
                        targetVolume.setIsPurchased(true);
                    }

                    HashMap<String, String> userInfo = new HashMap<>();
                    userInfo.put("productId", productId);
                    userInfo.put("cancelled", Boolean.toString(isCancelled));

                    GenNotificationCenter.getSharedCenter().postNotification("systemProductPurchaseSuccess", PurchaseWorker.this, userInfo);

                    if (!isCancelled) {
                        downloadProduct(productId);
                    }

                } else {
                    if (responseCode == BillingClient.BillingResponseCode.ERROR) {
                        GenVolumesManager.Volume targetVolume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);

                        if (targetVolume != null) {
                            targetVolume.setIsPending(false);
                            targetVolume.setIsPurchased(false);
                        }
                    }

                    HashMap<String, String> userInfo = new HashMap<>();
                    userInfo.put("error", PRODUCT_PURCHASE_ERROR_MESSAGE);
                    userInfo.put("productId", productId == null ? "" : productId);
                    reportPurchaseError(userInfo);
                }

                purchaseProductId = "";

            });
        }

        /**
         * Needs a known volume that is purchased or free. A volume whose puzzles are already
         * present is reported as a success without downloading. Otherwise the volume URL is
         * fetched and its connection is keyed by the product id, which
         * productDownloadCompleteListener takes as the volume id.
         */
        private void downloadProduct(String productId) {
            GenVolumesManager.Volume targetVolume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);

            boolean isFree = targetVolume != null && targetVolume.getIsFree();
            boolean isPurchased = targetVolume != null && targetVolume.getIsPurchased();
            if (targetVolume == null || (!isPurchased && !isFree)) {
                HashMap<String, String> userInfo = new HashMap<>();
                userInfo.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
                userInfo.put("productId", productId);
                reportPurchaseError(userInfo);
                return;
            }

            if (!targetVolume.getIsMissing()) {
                HashMap<String, String> userInfo = new HashMap<>();
                userInfo.put("productId", productId);
                reportPurchaseSuccess(userInfo);
                return;
            }

            timeoutTimer.reset();

            String methodName = targetVolume.getVolumeUrl();
            String urlString = GenAppUtils.getFullServerURL(methodName);

            GenURLConnection connection = new GenURLConnection(productId, productDownloadCompleteListener);
            connection.execute(urlString);

            this.activeConnections.put(productId, connection);
        }

        /**
         * The bonus list goes to the same listener, keyed by the bare bonus id. The listener
         * recognises that key to apply the bonus date rules.
         */
        private void downloadBonusProduct() {
            timeoutTimer.reset();
            String methodName = String.format("bonuspuzzles.aspx?app=%s", GenAppUtils.getFamilyName());
            String urlString = GenAppUtils.getFullServerURL(methodName);

            String key = GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId();
            GenURLConnection connection = new GenURLConnection(key, productDownloadCompleteListener);
            connection.execute(urlString);

            this.activeConnections.put(key, connection);
        }

        /**
         * Runs on the connection's callback thread. The timer is paused when the data arrives and
         * reset only after a successful download. On a parse failure the earlier puzzle list is
         * put back and an error is reported.
         */
        private OnDownloadCompleteListener productDownloadCompleteListener = (key, success, data) -> {
            InputStream volumeStream;

            timeoutTimer.pause();

            boolean isBonusVolume = key.equals(GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId());

            if (!success) {
                // download failed
                HashMap<String, String> userInfo = new HashMap<>();
                userInfo.put("error", isBonusVolume ? BONUS_DOWNLOAD_ERROR_MESSAGE : PRODUCT_DOWNLOAD_ERROR_MESSAGE);
                userInfo.put("productId", key);
                reportPurchaseError(userInfo);

                this.activeConnections.remove(key);
                return;
            }

            Log.d("InApp Purchase Manager: product download success: %s", key);
            timeoutTimer.reset();

            GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(key);

            List<GenVolumesManager.Puzzle> volumePuzzles = volume != null ? volume.getPuzzles() : Collections.emptyList();

            volumeStream = new ByteArrayInputStream(data);
            String nextUpdateDate;
            try {
                nextUpdateDate = volumeParser(volumeStream, volume);
            } catch (Exception e) {
                if (volume != null) {
                    volume.setPuzzles(volumePuzzles);
                }

                HashMap<String, String> userInfo = new HashMap<>();
                userInfo.put("error", isBonusVolume ? BONUS_DOWNLOAD_ERROR_MESSAGE : PRODUCT_DOWNLOAD_ERROR_MESSAGE);
                userInfo.put("productId", key);
                reportPurchaseError(userInfo);

                this.activeConnections.remove(key);
                return;
            }

            // For the bonus volume, a parsed date later than the server date becomes the next
            // update. Otherwise a next-update date still at the epoch is moved to
            // Date(Long.MAX_VALUE). Any exception in this block is logged and skipped.
            if (isBonusVolume && !nextUpdateDate.isEmpty()) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    Date newNextUpdate = sdf.parse(nextUpdateDate);
                    if (newNextUpdate.after(GenServerInfoManager.getSharedManager().getServerDate())) {
                        volume.setNextUpdateDate(newNextUpdate);
                    } else if (volume.getNextUpdateDate().equals(new Date(0))) {
                        volume.setNextUpdateDate(new Date(Long.MAX_VALUE));
                    }
                } catch (Exception e) {
                    Log.w("InApp Purchase Manager: productDownloadCompleteListener failed to set update date for bonus volume. Error: %s", e.getMessage());
                }
            }

            volume.calculateProgress();

            HashMap<String, String> userInfo = new HashMap<>();
            userInfo.put("productId", key);

            reportPurchaseSuccess(userInfo);

            this.activeConnections.remove(key);

        };

        /**
         * Clearing the timer ends the job, so isWorking becomes false and the next work call is
         * accepted.
         */
        private void reportPurchaseSuccess(HashMap<String, String> userInfo) {
            timeoutTimer.clear();
            runOnUiThread(() -> {
                GenNotificationCenter.getSharedCenter().postNotification("systemProductDownloadSuccess", PurchaseWorker.this, userInfo);
                GenNotificationCenter.getSharedCenter().postNotification("systemVolumesUpdated", PurchaseWorker.this, null);
            });
        }

        /**
         * Also clears the timer, so every failure frees the worker for the next job.
         */
        public void reportPurchaseError(HashMap<String, String> userInfo) {
            timeoutTimer.clear();
            runOnUiThread(() -> GenNotificationCenter.getSharedCenter().postNotification("systemProductDownloadFailure", PurchaseWorker.this, userInfo));

        }

    }

    // Enums

    public enum CatalogUpdateState {
        kIdle,
        kDownloadCatalog,
        kConnectAppStore,
        kDownloadAppStoreCatalog,
        kRestoreAppStorePurchases,
        kCancelled,
        kCompleted;

        /**
         * 1-based: kIdle gives 1 and kCompleted gives 7.
         */
        public int getValue() {
            return ordinal() + 1;
        }
    }

    /**
     * Runs its task on the main thread after TIMEOUT ms unless cleared, paused or reset first.
     * timeoutStart is in nanoTime units and is 0 only after clear, which is how isRunning tells
     * stopped from running or paused.
     */
    private static class TimeoutTimer {
        private long timeoutStart;
        private long timeoutDelay;
        private final Runnable timeoutTask;
        private final Handler timeoutHandler;

        public TimeoutTimer(Runnable task) {
            timeoutTask = task;

            timeoutStart = 0;
            timeoutDelay = 0;
            timeoutHandler = new Handler(Looper.getMainLooper());
        }

        public void clear() {
            timeoutStart = 0;
            timeoutDelay = 0;

            timeoutHandler.removeCallbacks(timeoutTask);
        }

        /**
         * Removes any pending firing and starts a full window. The delay is kept in nanoseconds
         * (TIMEOUT × 1,000,000 = 1.2 × 10^11) while postDelayed takes TIMEOUT in milliseconds.
         */
        public void reset() {
            clear();
            timeoutDelay = TIMEOUT * 1000000;
            timeoutStart = System.nanoTime();

            timeoutHandler.postDelayed(timeoutTask, TIMEOUT);
            Log.d("InApp Purchase Manager resetTimer: fire changed to %.2f seconds", TIMEOUT / 1000.);
        }

        /**
         * Removes the pending firing and stores now − timeoutStart in timeoutDelay, which resume
         * uses as its delay. timeoutStart stays non-zero, so isRunning is still true while paused.
         */
        public void pause() {
            timeoutHandler.removeCallbacks(timeoutTask);
            long now = System.nanoTime();
            timeoutDelay = now - timeoutStart;
            timeoutStart = now;
        }

        /**
         * Does nothing after clear, because timeoutDelay is then 0. Otherwise the stored
         * nanoseconds are reposted as milliseconds.
         */
        public void resume() {
            if (timeoutDelay > 0) {
                timeoutStart = System.nanoTime();
                timeoutHandler.postDelayed(timeoutTask, timeoutDelay / 1000000);

                Log.d("InApp Purchase Manager resumeTimer: fire in %.2f seconds", timeoutDelay / 1000000000.);
            }
        }

        public boolean isRunning() {
            return timeoutStart > 0;
        }
    }

    /**
     * Registered as the billing client's listener and also called directly by updateProductState.
     * Purchased but unacknowledged purchases are acknowledged first, as Play Billing requires, and
     * the acknowledge result code decides the outcome. Other purchases pass on the listener's
     * code. An empty or null list still reaches processProductPayment, which falls back to
     * purchaseProductId.
     */
    private final class PurchaseUpdated implements PurchasesUpdatedListener {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            int responseCode = billingResult.getResponseCode();

            if (purchases != null && purchases.size() > 0) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                        billingClient.acknowledgePurchase(params, ackResult -> defaultHandler.post(() -> {
                            int ackCode = ackResult.getResponseCode();

                            purchaseWorker.processProductPayment(ackCode, purchase);
                        }));
                    } else {
                        purchaseWorker.processProductPayment(responseCode, purchase);
                    }
                }
            } else {
                purchaseWorker.processProductPayment(responseCode, null);
            }
        }
    }

    /**
     * Each successful sync starts a new 24 h wait before performTimedActions syncs again.
     */
    private final class CatalogUpdateSuccess implements GenNotificationCenter.Observer {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            lastUpdateTime = new Date().getTime();
        }
    }

    /**
     * Moves the stamp back 23 h per failure, unless the network monitor is running and reports no
     * connection. Example: last success at T, then one failure, so the next sync is allowed from T
     * + 1 h. A second failure moves that to T − 22 h, which allows the next performTimedActions
     * call to sync at once.
     */
    private final class CatalogUpdateFailure implements GenNotificationCenter.Observer {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            if (!GenNetworkManager.getSharedManager().isMonitoring() || GenNetworkManager.getSharedManager().isReachable()) {
                lastUpdateTime -= SUCCESS_RECHECK_TIME - FAILURE_RECHECK_TIME;
            }
        }
    }

    /**
     * Only purchase work is stopped. Catalog and product downloads are not cancelled here.
     */
    private final class AppClosing implements GenNotificationCenter.Observer {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            purchaseWorker.cancel();
        }
    }

    /**
     * 1 h in milliseconds (3,600,000). Used only in the failure adjustment, through
     * SUCCESS_RECHECK_TIME − FAILURE_RECHECK_TIME = 23 h.
     */
    private static final long FAILURE_RECHECK_TIME = 60 * 60 * 1000;
    /**
     * 120,000 ms, or 2 minutes, for each stage of the workers' timeout timers.
     */
    private static final long TIMEOUT = 30 * 4 * 1000;
    /**
     * Executor thread names start with this. runOnWorkerThread checks it to tell whether it is
     * already on the worker thread.
     */
    private static final String THREAD_NAME_PREFIX = "com.valvodex.iapm-thread";
}
