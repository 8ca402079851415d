/*
 * Every public method is synchronized on the class and goes through getItems, which loads the rows
 * into sItems once. Setters change memory only, until UpdatePurchaseTable writes the whole table
 * as {"items": [...]} to app-private storage. Rows are addressed by index, so callers map an item
 * id with GetRowForItemId first.
 */
package com.welbelia.common;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game's purchase table: a row an item, with its id, name, price, state and whether it is
 * consumable. Read on first use from the app's saved purchasetable.json, else from the asset of
 * that name; UpdatePurchaseTable saves it back for the game and the next start.
 */
public class GSPurchaseTable {

    private static final String FILE_NAME = "purchasetable.json";
    /**
     * Null until the first load; it stays an empty array if neither file can be read or parsed.
     */
    private static JSONArray sItems;

    public static synchronized int GetRowForItemId(String itemId) {
        JSONArray items = getItems();
        for (int row = 0; row < items.length(); row++) {
            // Every row must be a JSON object, since optJSONObject gives null otherwise; an
            // unknown id gives -1.
            if (items.optJSONObject(row).optString("itemId").equals(itemId)) {
                return row;
            }
        }
        return -1;
    }

    public static synchronized String GetItemState(int row) {
        JSONObject item = getItems().optJSONObject(row);
        // A row out of range gives null; a row without a state gives the empty string.
        return item == null ? null : item.optString("state");
    }

    public static synchronized void SetItemState(int row, String state) {
        setField(row, "state", state);
    }

    public static synchronized boolean IsConsumable(int row) {
        JSONObject item = getItems().optJSONObject(row);
        // Missing rows and rows without the flag count as not consumable.
        return item != null && item.optBoolean("consumable");
    }

    public static synchronized void SetItemName(int row, String name) {
        setField(row, "name", name);
    }

    public static synchronized void SetItemPrice(int row, String price) {
        setField(row, "price", price);
    }

    public static synchronized void UpdatePurchaseTable() {
        try {
            JSONObject root = new JSONObject();
            root.put("items", getItems());
            // Writes to the app's files directory, which getItems reads before the packaged asset
            // on the next start; GSPlayerActivity.Instance must be set.
            FileOutputStream fos = GSPlayerActivity.Instance.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
            fos.write(root.toString().getBytes("UTF-8"));
            fos.close();
        } catch (Exception err) {
            Log.e("GSPurchaseTable", err.toString());
        }
    }

    private static void setField(int row, String name, String value) {
        JSONObject item = getItems().optJSONObject(row);
        // Rows out of range, such as -1 from an unknown id, are skipped without notice.
        if (item != null) {
            try {
                item.put(name, value);
            } catch (Exception err) {
                Log.e("GSPurchaseTable", err.toString());
            }
        }
    }

    private static JSONArray getItems() {
        if (sItems == null) {
            // Set before reading, so a failed load leaves an empty table and later calls do not
            // retry it.
            sItems = new JSONArray();
            InputStream in = null;
            try {
                in = GSPlayerActivity.Instance.openFileInput(FILE_NAME);
            } catch (Exception ex) {
                // No saved table yet: use the packaged one
            }

            try {
                // Falls back to the asset of the same name when no saved copy exists.
                if (in == null) {
                    in = GSPlayerActivity.Instance.getAssets().open(FILE_NAME);
                }

                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    text.write(buffer, 0, count);
                }
                in.close();

                sItems = new JSONObject(text.toString("UTF-8")).getJSONArray("items");
            } catch (Exception err) {
                Log.e("GSPurchaseTable", err.toString());
            }
        }
        return sItems;
    }
}
