package com.SDTCOStyle.Layers;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a table from a JSON array in the assets. Each row holds Text and Type, and may hold Hide,
 * Description and Page (its paragraphs).
 */
public class Parser {

    /**
     * Starts empty, so a file that cannot be read leaves zero rows rather than null.
     */
    JSONArray rows = new JSONArray();

    /**
     * A missing or unreadable file is logged and gives a table with no rows.
     */
    public Parser(Context context, String assetPath) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            // The whole file is read as UTF-8 and must be a top-level JSON array; otherwise the
            // catch below keeps the empty table.
            rows = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e("Parser", "cannot read " + assetPath, e);
        }
    }

    public int getCountRows() {
        return rows.length();
    }

    /**
     * Reads row i of the given array, or of this file's table when it is null.
     */
    public Model getRow(int i, JSONArray from) throws JSONException {
        JSONObject row = (from == null ? rows : from).getJSONObject(i);
        Model.eventType type;
        try {
            // A missing Type throws JSONException from getString, and an unknown one throws
            // IllegalArgumentException from valueOf.
            type = Model.eventType.valueOf(row.getString("Type"));
        } catch (IllegalArgumentException e) {
            // Turned into JSONException so callers handle a single exception type for any bad row.
            throw new JSONException("unknown Type in row " + i);
        }
        Model.Event event = null;
        // Without Page the row's e stays null.
        JSONArray page = row.optJSONArray("Page");
        if (page != null) {
            List<String> paragraphs = new ArrayList<>();
            for (int p = 0; p < page.length(); p++)
                paragraphs.add(page.getString(p));
            event = new Model.Event(paragraphs);
        }
        // Text is required and throws JSONException when missing; Hide defaults to false and
        // Description to an empty string.
        return new Model(row.getString("Text"), row.optBoolean("Hide", false),
                row.optString("Description", ""), type, event);
    }
}
