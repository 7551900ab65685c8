/*
 * Keeps the dock catalogue and the user's own dock list. The single instance, made on the first
 * getInstance call, reads the catalogue asset once into an insertion-ordered map keyed by each
 * entry's key. Only the constructor fills that map. The user's list lives in private preferences
 * as one JSON array string, read whole and rewritten whole on every change. Reading it drops keys
 * the catalogue lacks. openDock hands the dock's model to the product choice and then starts the
 * connection screen.
 */
package com.galnovio.wonderfiedock.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.galnovio.wonderfie.WFApp;
import com.torrodor.util.ProductPrefs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The dock catalogue, read once from the asset docks.json (a list of docks, each with key, icon,
 * name, category, model and label, kept in the file's order), and the user's "my docks", the keys
 * kept in preferences with the last chosen first.
 */
public final class DockManager {
    /**
     * Asset name; the constructor opens it through the application's AssetManager.
     */
    private static final String CATALOGUE = "docks.json";

    /**
     * Created lazily under the class lock in getInstance, so concurrent first callers share one
     * instance.
     */
    private static DockManager instance;

    /**
     * LinkedHashMap keeps the file's order for getDocks and getDockKeys; a key that appears twice
     * keeps its first position but takes the later entry's values.
     */
    private final Map<String, DockItem> docks = new LinkedHashMap<String, DockItem>();

    public static synchronized DockManager getInstance() {
        if (instance == null) {
            instance = new DockManager();
        }
        return instance;
    }

    private DockManager() {
        try {
            InputStream in = WFApp.getInstance().getAssets().open(CATALOGUE);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream; each chunk is copied until then.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            // The whole asset is buffered first and decoded as UTF-8 before parsing.
            JSONArray list = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject dock = list.getJSONObject(i);
                // getString throws when key is missing, so parsing ends at that entry and the
                // entries before it stay; the other fields use optString, which gives an empty
                // string when absent.
                docks.put(dock.getString("key"), new DockItem(dock.optString("icon"), dock.optString("name"),
                        dock.optString("category"), dock.optString("model"), dock.optString("label")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Map<String, DockItem> getDocks() {
        return docks;
    }

    public Iterable<String> getDockKeys() {
        return docks.keySet();
    }

    public DockItem getDock(String key) {
        return docks.get(key);
    }

    private static SharedPreferences prefs() {
        return WFApp.getInstance().getSharedPreferences("wonderfiedock", Context.MODE_PRIVATE);
    }

    /** The saved docks still in the catalogue, the last chosen first. */
    public List<String> getMyDocks() {
        List<String> myDocks = new ArrayList<String>();
        try {
            // With nothing saved, the default "[]" yields an empty list; unparsable contents leave
            // whatever was collected before the failure.
            JSONArray saved = new JSONArray(prefs().getString("myDocks", "[]"));
            for (int i = 0; i < saved.length(); i++) {
                // Keys no longer in the catalogue are skipped, so a dock removed from the asset
                // drops out of the list without the preferences being rewritten.
                if (docks.containsKey(saved.getString(i))) {
                    myDocks.add(saved.getString(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return myDocks;
    }

    private void saveMyDocks(List<String> myDocks) {
        // commit writes to disk before returning, unlike apply.
        prefs().edit().putString("myDocks", new JSONArray(myDocks).toString()).commit();
    }

    /** Puts the dock first in my docks. */
    public void addMyDock(String key) {
        List<String> myDocks = getMyDocks();
        // Removing first keeps each key once: [a, b, c] with c added becomes [c, a, b], and a new
        // key d gives [d, a, b, c].
        myDocks.remove(key);
        myDocks.add(0, key);
        saveMyDocks(myDocks);
    }

    public void removeMyDock(String key) {
        List<String> myDocks = getMyDocks();
        myDocks.remove(key);
        saveMyDocks(myDocks);
    }

    /** Chooses the dock's model as the product to connect, then opens the dock connection screen. */
    public void openDock(Activity activity, DockItem dock) {
        ProductPrefs.saveChoiceProduct(activity, dock.getModel());
        // Fully qualified because that class shares this one's simple name; it is the DockManager
        // of the dock package.
        com.galnovio.wonderfiedock.dock.DockManager.getInstance().launch(activity);
    }
}
