package com.ea.android.backgroundfetch;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The downloads queued by BackgroundFetchService, kept both ways: download id to asset name and
 * asset name to download id.
 */
public class DownloadPrefs {
    private final static String PREFS_NAME = "DownloadPrefs";
    private final static String ID_PREFIX = "id:";
    private final static String ASSET_PREFIX = "asset:";

    private final SharedPreferences prefs;

    public DownloadPrefs(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void addDownload(long id, String assetName) {
        prefs.edit().putString(ID_PREFIX + id, assetName).putLong(ASSET_PREFIX + assetName, id).commit();
    }

    /**
     * 0 when no download is recorded for the asset.
     */
    public long getDownloadIdForAssetName(String assetName) {
        return prefs.getLong(ASSET_PREFIX + assetName, 0);
    }

    /**
     * null when no download is recorded under the id.
     */
    public String getAssetNameForDownloadId(long id) {
        return prefs.getString(ID_PREFIX + id, null);
    }

    /**
     * null when no download is recorded.
     */
    public long[] getAllDownloadIds() {
        List<Long> ids = new ArrayList<>();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(ID_PREFIX)) {
                ids.add(Long.parseLong(key.substring(ID_PREFIX.length())));
            }
        }
        if (ids.isEmpty()) {
            return null;
        }
        long[] result = new long[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        Arrays.sort(result);
        return result;
    }

    public void removeDownload(long id, String assetName) {
        prefs.edit().remove(ID_PREFIX + id).remove(ASSET_PREFIX + assetName).commit();
    }
}
