/*
 * Fetches the promotion index over the network in the constructor and keeps its fields for the
 * getters. Any failure, from the connection to a missing key or a shop id outside the urls array,
 * is caught and logged and leaves isIndexParsed false. Callers should check it before using the
 * getters, which may then hold defaults or only the fields read before the failure.
 */
package com.lannera.point;

import com.lannera.point.util.Logging;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Downloads and parses the promotion index next to the promotion images. The index is JSON:
 * {"campaign": "...", "show_interval": 3, "max_open_times": 2, "open_url_on_click": true,
 * "urls": ["<Google Play url>", "<Amazon url>", "<Samsung url>"]}, urls indexed by shop id.
 * Blocking: build it off the UI thread.
 */
public class MyParser {

    private boolean indexParsed = false;
    private String campaign;
    private int showInterval;
    private int maxOpenTimes;
    private boolean openUrlOnClick;
    private String urlString;

    public MyParser(int versionId, int shopId) {
        // Only versionId 1 picks the pro index; 0 and any other value fall back to std.
        String edition = (versionId == 1) ? "pro" : "std";
        try {
            URL indexUrl = new URL(MainActivity.serverUrl("https://www.promo-host.example/promotion/android/new/" + edition + "/index.json"));
            BufferedReader reader = new BufferedReader(new InputStreamReader(indexUrl.openStream(), "UTF-8"));
            StringBuilder json = new StringBuilder();
            try {
                String line;
                // readLine drops line breaks, which JSON does not need between tokens.
                while ((line = reader.readLine()) != null) {
                    json.append(line);
                }
            } finally {
                reader.close();
            }

            JSONObject index = new JSONObject(json.toString());
            campaign = index.getString("campaign");
            showInterval = index.getInt("show_interval");
            maxOpenTimes = index.getInt("max_open_times");
            openUrlOnClick = index.getBoolean("open_url_on_click");
            // getString(shopId) throws for an index outside the array, so shopId 3 with three urls
            // ends in the catch.
            urlString = index.getJSONArray("urls").getString(shopId);
            // Set last, so it is true only after every field was read.
            indexParsed = true;
        } catch (Exception e) {
            Logging.debug("FP_SYNC", "Promotion index not parsed: " + e.getMessage());
        }
    }

    public boolean isIndexParsed() {
        return indexParsed;
    }

    public String getCampaign() {
        return campaign;
    }

    public int getShowInterval() {
        return showInterval;
    }

    public int getMaxOpenTimes() {
        return maxOpenTimes;
    }

    public boolean isOpenUrlOnClick() {
        return openUrlOnClick;
    }

    public String getUrlString() {
        return urlString;
    }
}
