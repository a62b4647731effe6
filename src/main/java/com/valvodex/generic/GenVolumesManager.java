/*
 * Keeps the game's volumes, their puzzles and the current and playing choices. Volume records and
 * puzzle documents and saves live in a SQLite database; the chosen ids and the hidden volumes live
 * in the user defaults. The shared manager opens the database and then builds the family, which
 * loads every stored volume and adds the bonus volume if it is absent. Once a volume is attached
 * to the family, each setter writes its whole record back. Puzzles hold only an id, a mask and a
 * position, and they read their document and save from the database on each call.
 */
package com.valvodex.generic;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The family of volumes of this game, their puzzles, and which volume and puzzle are current and
 * playing. Volumes, puzzle documents and saves are kept in a database, so a restart keeps them.
 */
public class GenVolumesManager {
    /**
     * getSaveData returns this for a puzzle with no stored save, so callers never get null.
     */
    private static final String EMPTY_SAVE = "<save solved=\"0\"/>";
    /**
     * User-defaults key of the string set of hidden volume ids.
     */
    private static final String HIDDEN_VOLUMES = "HiddenVolumes";

    private static GenVolumesManager shared = null;

    private final Store store;
    private final Family family;

    public static synchronized GenVolumesManager getSharedManager() {
        if (shared == null) {
            shared = new GenVolumesManager();
        }
        return shared;
    }

    /**
     * The store must exist first, because the Family constructor reads volumes through it and may
     * write the bonus volume.
     */
    private GenVolumesManager() {
        store = new Store(GenericApplication.getAppContext());
        family = new Family();
    }

    public Family getFamily() {
        return family;
    }

    /**
     * A new volume, not yet in the family: Family.updateVolume adds it.
     */
    public Volume newVolume(String volumeId) {
        // Setters on it change only memory until updateVolume attaches it; after that, each setter
        // writes the record.
        return new Volume(volumeId);
    }

    /**
     * Stores a puzzle's document under its id.
     */
    public void setPuzzleData(String puzzleId, String document) {
        // Updates the document column of an existing row, or inserts a row with no save.
        store.putPuzzleColumn(puzzleId, "document", document);
    }

    /**
     * Without a stored choice it falls back to the first volume in getVolumes order; that fallback
     * is not persisted until setCurrentVolumeId runs.
     */
    public String getCurrentVolumeId() {
        String volumeId = GenericApplication.getUserDefaults().getString("CurrentVolumeId", null);
        if (volumeId == null && !family.getVolumes().isEmpty()) {
            volumeId = family.getVolumes().get(0).getVolumeId();
        }
        return volumeId;
    }

    public void setCurrentVolumeId(String volumeId) {
        GenericApplication.getUserDefaults().edit().putString("CurrentVolumeId", volumeId).apply();
    }

    public Volume getCurrentVolume() {
        return family.getVolumeWithId(getCurrentVolumeId());
    }

    public String getCurrentPuzzleId() {
        return GenericApplication.getUserDefaults().getString("CurrentPuzzleId", null);
    }

    public void setCurrentPuzzleId(String puzzleId) {
        GenericApplication.getUserDefaults().edit().putString("CurrentPuzzleId", puzzleId).apply();
    }

    private String getPlayingVolumeId() {
        return GenericApplication.getUserDefaults().getString("PlayingVolumeId", null);
    }

    public void setPlayingVolumeId(String volumeId) {
        GenericApplication.getUserDefaults().edit().putString("PlayingVolumeId", volumeId).apply();
    }

    private String getPlayingPuzzleId() {
        return GenericApplication.getUserDefaults().getString("PlayingPuzzleId", null);
    }

    public void setPlayingPuzzleId(String puzzleId) {
        GenericApplication.getUserDefaults().edit().putString("PlayingPuzzleId", puzzleId).apply();
    }

    /**
     * Null when the playing volume id is unknown, when the puzzle id is not in that volume, or
     * when the puzzle's document is not stored.
     */
    public Puzzle getPlayingPuzzle() {
        Volume volume = family.getVolumeWithId(getPlayingVolumeId());
        int index = volume != null ? volume.getPuzzleIndexWithId(getPlayingPuzzleId()) : -1;
        return index >= 0 ? volume.getPuzzleAtIndex(index) : null;
    }

    // Family

    public class Family {
        /**
         * Keyed by volume id; insertion order follows the database read, then any later additions.
         */
        private final Map<String, Volume> volumes = new LinkedHashMap<>();
        /**
         * Taken before the bonus volume is added, so a first run reports true even though the
         * family then holds the bonus.
         */
        private final boolean isNew;

        Family() {
            for (Volume volume : store.readVolumes()) {
                volumes.put(volume.getVolumeId(), volume);
            }
            isNew = volumes.isEmpty();
            if (getBonusVolume() == null) {
                Volume bonus = new Volume(getBonusVolumeId());
                bonus.name = GenericApplication.getAppContext().getString(R.string.GenWeeklyBonusName);
                // MAX_VALUE sorts the bonus after every volume with a lower order in getVolumes.
                bonus.order = Integer.MAX_VALUE;
                updateVolume(bonus);
            }
        }

        public synchronized Volume getVolumeWithId(String volumeId) {
            return volumeId != null ? volumes.get(volumeId) : null;
        }

        /**
         * The volumes in their order.
         */
        public synchronized List<Volume> getVolumes() {
            List<Volume> list = new ArrayList<>(volumes.values());
            // List.sort is stable, so volumes with equal order keep their map order; the caller
            // gets a copy, and changing it does not touch the family.
            list.sort(Comparator.comparingInt(Volume::getOrder));
            return list;
        }

        /**
         * Adds the volume to the family, or stores its changes.
         */
        public void updateVolume(Volume volume) {
            synchronized (this) {
                // A volume already stored under this id is replaced by this object.
                volumes.put(volume.getVolumeId(), volume);
            }
            // Set before save so that the write happens; the stored row for the id is replaced
            // whole.
            volume.attached = true;
            volume.save();
        }

        public String getBonusVolumeId() {
            // Built from the family name resource, so it comes out the same on each run and finds
            // the stored bonus row.
            return "com.valvodex." + GenAppUtils.getFamilyName() + ".bonus";
        }

        public Volume getBonusVolume() {
            return getVolumeWithId(getBonusVolumeId());
        }

        /**
         * How many volumes the last catalog synchronization added, tablet-only ones only on
         * tablets.
         */
        public int getMoreVolumesCount() {
            SharedPreferences defaults = GenericApplication.getUserDefaults();
            // For example, 2 phone and 1 tablet volumes give 3 on a tablet and 2 on a phone.
            return defaults.getInt("MoreVolumesPhone", 0) + (GenAppUtils.isDeviceTablet() ? defaults.getInt("MoreVolumesTablet", 0) : 0);
        }

        public void setMoreVolumesCount(int phoneCount, int tabletCount) {
            GenericApplication.getUserDefaults().edit().putInt("MoreVolumesPhone", phoneCount).putInt("MoreVolumesTablet", tabletCount).apply();
        }

        /**
         * True when the family had nothing stored when this run started.
         */
        public boolean isNew() {
            return isNew;
        }

        public void unhideVolume(String volumeId) {
            // Copied because the set that getStringSet returns must not be modified; removing an
            // id that is not hidden still rewrites the set.
            Set<String> hidden = new HashSet<>(GenericApplication.getUserDefaults().getStringSet(HIDDEN_VOLUMES, new HashSet<>()));
            hidden.remove(volumeId);
            GenericApplication.getUserDefaults().edit().putStringSet(HIDDEN_VOLUMES, hidden).apply();
        }
    }

    // Volume

    public class Volume {
        private final String volumeId;
        /**
         * Gates save: false for a volume from newVolume until updateVolume runs, and true for
         * volumes read from the store.
         */
        private boolean attached = false;
        private String name = "";
        private String info = "";
        private String price = "";
        private float priceValue = 0;
        private boolean isPurchased = false;
        private boolean isPending = false;
        /**
         * These dates default to the epoch (0 ms) until they are set or loaded.
         */
        private Date purchaseDate = new Date(0);
        private String volumeUrl;
        private String infoUrl;
        private String smallUrl;
        private String largeUrl;
        /**
         * PNG bytes, stored in their own blob columns rather than in the JSON record.
         */
        private byte[] smallThumbnail;
        private byte[] largeThumbnail;
        private Date catalogDate = new Date(0);
        private Date date = new Date(0);
        private Date nextUpdateDate = new Date(0);
        private boolean tabletOnly = false;
        private int order = 0;
        private int infoPuzzlesCount = 0;
        private float progress = 0;
        /**
         * Puzzle ids and masks are persisted in the record; documents and saves live in the
         * puzzles table.
         */
        private List<Puzzle> puzzles = new ArrayList<>();
        /**
         * Per-puzzle info maps, matched to puzzles by position.
         */
        private ArrayList<Map<String, String>> puzzlesData = new ArrayList<>();

        Volume(String volumeId) {
            this.volumeId = volumeId;
        }

        private void save() {
            if (attached) {
                store.writeVolume(this);
            }
        }

        public String getVolumeId() { return volumeId; }

        public String getName() { return name; }
        public void setName(String name) { this.name = name; save(); }

        public String getInfo() { return info; }
        public void setInfo(String info) { this.info = info; save(); }

        public String getPrice() { return price; }
        public void setPrice(String price) { this.price = price; save(); }

        public void setPriceValue(float priceValue) { this.priceValue = priceValue; save(); }

        /**
         * Exact comparison: only a price value of exactly 0 counts as free.
         */
        public boolean getIsFree() { return priceValue == 0; }

        public boolean getIsPurchased() { return isPurchased; }
        public void setIsPurchased(boolean isPurchased) { this.isPurchased = isPurchased; save(); }

        public boolean getIsPending() { return isPending; }
        public void setIsPending(boolean isPending) { this.isPending = isPending; save(); }

        public void setPurchaseDate(Date purchaseDate) { this.purchaseDate = purchaseDate; save(); }

        public boolean getIsHidden() {
            // Read from the user defaults on every call, not stored with the volume.
            return GenericApplication.getUserDefaults().getStringSet(HIDDEN_VOLUMES, new HashSet<>()).contains(volumeId);
        }

        public String getVolumeUrl() { return volumeUrl; }
        public void setVolumeUrl(String volumeUrl) { this.volumeUrl = volumeUrl; save(); }

        public String getInfoUrl() { return infoUrl; }
        public void setInfoUrl(String infoUrl) { this.infoUrl = infoUrl; save(); }

        public String getSmallUrl() { return smallUrl; }
        public void setSmallUrl(String smallUrl) { this.smallUrl = smallUrl; save(); }

        public String getLargeUrl() { return largeUrl; }
        public void setLargeUrl(String largeUrl) { this.largeUrl = largeUrl; save(); }

        public boolean hasSmallThumbnail() { return smallThumbnail != null; }
        /**
         * A null bitmap clears the thumbnail.
         */
        public void setSmallThumbnail(Bitmap bitmap) { setSmallThumbnail(encode(bitmap)); }
        public void setSmallThumbnail(byte[] data) { smallThumbnail = data; save(); }

        public boolean hasLargeThumbnail() { return largeThumbnail != null; }
        /**
         * Decodes on every call; null when no bytes are stored.
         */
        public Bitmap getLargeThumbnail() { return decode(largeThumbnail); }
        public void setLargeThumbnail(Bitmap bitmap) { setLargeThumbnail(encode(bitmap)); }
        public void setLargeThumbnail(byte[] data) { largeThumbnail = data; save(); }

        public Date getCatalogDate() { return catalogDate; }
        public void setCatalogDate(Date catalogDate) { this.catalogDate = catalogDate; save(); }

        public Date getDate() { return date; }
        public void setDate(Date date) { this.date = date; save(); }

        public Date getNextUpdateDate() { return nextUpdateDate; }
        public void setNextUpdateDate(Date nextUpdateDate) { this.nextUpdateDate = nextUpdateDate; save(); }

        public boolean getTabletOnly() { return tabletOnly; }
        public void setTabletOnly(boolean tabletOnly) { this.tabletOnly = tabletOnly; save(); }

        public int getOrder() { return order; }
        public void setOrder(int order) { this.order = order; save(); }

        public void setInfoPuzzlesCount(int infoPuzzlesCount) { this.infoPuzzlesCount = infoPuzzlesCount; save(); }

        public float getProgress() { return progress; }

        public int getPuzzlesCount() { return puzzles.size(); }

        public boolean getIsMissing() { return puzzles.isEmpty(); }

        /**
         * Returns the live list; a change made through it is written only on the next save.
         */
        public List<Puzzle> getPuzzles() { return puzzles; }

        public void setPuzzles(List<Puzzle> puzzles) { this.puzzles = puzzles; save(); }

        /**
         * The puzzle at that index, or null when there is none or its document is not stored.
         */
        public Puzzle getPuzzleAtIndex(int index) {
            // A puzzle whose document was never stored counts as absent, so a stored save alone
            // does not make it playable.
            if (index < 0 || index >= puzzles.size() || puzzles.get(index).getPuzzleData() == null) {
                return null;
            }
            return puzzles.get(index);
        }

        /**
         * Linear search by id; a null or unknown id gives -1.
         */
        public int getPuzzleIndexWithId(String puzzleId) {
            for (int index = 0; index < puzzles.size(); index++) {
                if (puzzles.get(index).getPuzzleId().equals(puzzleId)) {
                    return index;
                }
            }
            return -1;
        }

        /**
         * The two lists run in parallel and must be the same length; each puzzle's index is its
         * position, which links it to the same position in puzzlesData.
         */
        public void setVolumeWithPuzzlesId(ArrayList<String> puzzleIds, ArrayList<Integer> puzzleMasks) {
            List<Puzzle> list = new ArrayList<>();
            for (int index = 0; index < puzzleIds.size(); index++) {
                list.add(new Puzzle(this, puzzleIds.get(index), puzzleMasks.get(index), index));
            }
            setPuzzles(list);
        }

        public ArrayList<Map<String, String>> getPuzzlesData() { return puzzlesData; }

        public void setPuzzlesData(List<Map<String, String>> puzzlesData) {
            // Each map is copied, so later changes to the caller's maps do not reach this volume.
            this.puzzlesData = new ArrayList<>();
            for (Map<String, String> data : puzzlesData) {
                this.puzzlesData.add(new HashMap<>(data));
            }
            save();
        }

        /**
         * A line on the volume's puzzles from its puzzle info: their count and sizes; empty while
         * the info is unknown.
         */
        public String getPuzzlesInfo() {
            if (puzzlesData.isEmpty()) {
                return "";
            }
            // The LinkedHashSet drops repeated sizes and keeps the order they first appear in:
            // sizes 5x5, 5x5, 7x7 over three entries give "3 puzzles: 5x5, 7x7", and entries
            // without a Size still count.
            Set<String> sizes = new LinkedHashSet<>();
            for (Map<String, String> data : puzzlesData) {
                if (data.get("Size") != null) {
                    sizes.add(data.get("Size"));
                }
            }
            return String.format(Locale.US, "%d puzzles: %s", puzzlesData.size(), TextUtils.join(", ", sizes));
        }

        /**
         * The volume's progress: the mean of its puzzles' progress.
         */
        public void calculateProgress() {
            GenericApplication application = (GenericApplication) GenericApplication.getAppContext();
            float sum = 0;
            for (Puzzle puzzle : puzzles) {
                sum += application.calculatePuzzleProgress(puzzle.getPuzzleData(), puzzle.getSaveData());
            }
            // Three puzzles at 0.5, 1 and 0 give 0.5; no puzzles give 0 instead of a division by
            // zero.
            progress = puzzles.isEmpty() ? 0 : sum / puzzles.size();
            save();
        }

        private JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            // Dates are stored as milliseconds; a null URL leaves its key out, and fromJson reads
            // it back as null.
            json.put("name", name).put("info", info).put("price", price).put("priceValue", priceValue)
                    .put("isPurchased", isPurchased).put("isPending", isPending).put("purchaseDate", purchaseDate.getTime())
                    .put("volumeUrl", volumeUrl).put("infoUrl", infoUrl).put("smallUrl", smallUrl).put("largeUrl", largeUrl)
                    .put("catalogDate", catalogDate.getTime()).put("date", date.getTime()).put("nextUpdateDate", nextUpdateDate.getTime())
                    .put("tabletOnly", tabletOnly).put("order", order).put("infoPuzzlesCount", infoPuzzlesCount).put("progress", progress);
            JSONArray puzzlesJson = new JSONArray();
            for (Puzzle puzzle : puzzles) {
                // Each puzzle is stored as a two-item array of id and mask; its index is rebuilt
                // from the array position.
                puzzlesJson.put(new JSONArray().put(puzzle.puzzleId).put(puzzle.mask));
            }
            json.put("puzzles", puzzlesJson);
            JSONArray dataJson = new JSONArray();
            for (Map<String, String> data : puzzlesData) {
                dataJson.put(new JSONObject(data));
            }
            return json.put("puzzlesData", dataJson);
        }

        private void fromJson(JSONObject json) throws JSONException {
            // A required key that is missing throws JSONException; only the URLs are optional.
            name = json.getString("name");
            info = json.getString("info");
            price = json.getString("price");
            priceValue = (float) json.getDouble("priceValue");
            isPurchased = json.getBoolean("isPurchased");
            isPending = json.getBoolean("isPending");
            purchaseDate = new Date(json.getLong("purchaseDate"));
            volumeUrl = json.optString("volumeUrl", null);
            infoUrl = json.optString("infoUrl", null);
            smallUrl = json.optString("smallUrl", null);
            largeUrl = json.optString("largeUrl", null);
            catalogDate = new Date(json.getLong("catalogDate"));
            date = new Date(json.getLong("date"));
            nextUpdateDate = new Date(json.getLong("nextUpdateDate"));
            tabletOnly = json.getBoolean("tabletOnly");
            order = json.getInt("order");
            infoPuzzlesCount = json.getInt("infoPuzzlesCount");
            progress = (float) json.getDouble("progress");
            JSONArray puzzlesJson = json.getJSONArray("puzzles");
            for (int index = 0; index < puzzlesJson.length(); index++) {
                JSONArray entry = puzzlesJson.getJSONArray(index);
                // Appends to the existing list, so this expects a volume fresh from the
                // constructor.
                puzzles.add(new Puzzle(this, entry.getString(0), entry.getInt(1), index));
            }
            JSONArray dataJson = json.getJSONArray("puzzlesData");
            for (int index = 0; index < dataJson.length(); index++) {
                JSONObject entry = dataJson.getJSONObject(index);
                Map<String, String> data = new HashMap<>();
                for (Iterator<String> keys = entry.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.put(key, entry.getString(key));
                }
                puzzlesData.add(data);
            }
        }
    }

    // Puzzle

    public class Puzzle {
        /**
         * Fixed at creation; replacing the volume's list creates new Puzzle objects.
         */
        private final Volume volume;
        private final String puzzleId;
        private final int mask;
        private final int index;

        Puzzle(Volume volume, String puzzleId, int mask, int index) {
            this.volume = volume;
            this.puzzleId = puzzleId;
            this.mask = mask;
            this.index = index;
        }

        public Volume getVolume() { return volume; }

        public String getPuzzleId() { return puzzleId; }

        public String getPuzzleData() {
            // Read from the database on every call, so a document stored later shows up here
            // without rebuilding the puzzle.
            return store.getPuzzleColumn(puzzleId, "document");
        }

        /**
         * The puzzle's save, or the empty save while it was never played.
         */
        public String getSaveData() {
            String save = store.getPuzzleColumn(puzzleId, "save");
            return save != null ? save : EMPTY_SAVE;
        }

        public void setSaveData(String save) {
            store.putPuzzleColumn(puzzleId, "save", save);
        }

        public String getVariant() {
            return getInfoValue("Variant");
        }

        public String getModel() {
            return getInfoValue("Model");
        }

        private String getInfoValue(String key) {
            // Null when the volume has no info map at this index, or when the map lacks the key.
            return index < volume.puzzlesData.size() ? volume.puzzlesData.get(index).get(key) : null;
        }
    }

    private static byte[] encode(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    private static Bitmap decode(byte[] data) {
        // BitmapFactory returns null for bytes it cannot decode.
        return data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
    }

    // Store

    private class Store extends SQLiteOpenHelper {
        Store(Context context) {
            // The backup agent copies this file by this name, so renaming it here drops it from
            // backups.
            super(context, "volumes.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Volumes keep a JSON record plus two thumbnail blobs; puzzles keep a document and a
            // save; both tables are keyed by id.
            db.execSQL("CREATE TABLE volumes (id TEXT PRIMARY KEY, data TEXT, small BLOB, large BLOB)");
            db.execSQL("CREATE TABLE puzzles (id TEXT PRIMARY KEY, document TEXT, save TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        List<Volume> readVolumes() {
            List<Volume> volumes = new ArrayList<>();
            try (Cursor cursor = getReadableDatabase().query("volumes", new String[]{"id", "data", "small", "large"}, null, null, null, null, null)) {
                while (cursor.moveToNext()) {
                    Volume volume = new Volume(cursor.getString(0));
                    // A record that fails to parse ends the read: the volumes read before it are
                    // returned and the rest are skipped.
                    volume.fromJson(new JSONObject(cursor.getString(1)));
                    volume.smallThumbnail = cursor.getBlob(2);
                    volume.largeThumbnail = cursor.getBlob(3);
                    // Marked attached so that later setters write back.
                    volume.attached = true;
                    volumes.add(volume);
                }
            } catch (JSONException e) {
                Log.w("Stored volumes unreadable: %s", e.getMessage());
            }
            return volumes;
        }

        void writeVolume(Volume volume) {
            ContentValues values = new ContentValues();
            values.put("id", volume.volumeId);
            try {
                // On a JSON error nothing is written, and the stored row stays as it was.
                values.put("data", volume.toJson().toString());
            } catch (JSONException e) {
                Log.w("Volume %s not stored: %s", volume.volumeId, e.getMessage());
                return;
            }
            values.put("small", volume.smallThumbnail);
            values.put("large", volume.largeThumbnail);
            // Replace on conflict overwrites the whole row for the id, thumbnails included.
            getWritableDatabase().insertWithOnConflict("volumes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        String getPuzzleColumn(String puzzleId, String column) {
            // Null when no row exists for the id or when the column is null.
            try (Cursor cursor = getReadableDatabase().query("puzzles", new String[]{column}, "id = ?", new String[]{puzzleId}, null, null, null)) {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        }

        void putPuzzleColumn(String puzzleId, String column, String value) {
            ContentValues values = new ContentValues();
            values.put(column, value);
            SQLiteDatabase db = getWritableDatabase();
            // Updates first and inserts only when no row matched, so setting a save leaves an
            // existing document untouched, and a new row has its other column null.
            if (db.update("puzzles", values, "id = ?", new String[]{puzzleId}) == 0) {
                values.put("id", puzzleId);
                db.insert("puzzles", null, values);
            }
        }
    }
}
