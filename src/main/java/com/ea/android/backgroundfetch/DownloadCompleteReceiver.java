/*
 * Handles DownloadManager completion broadcasts: for a download id recorded in DownloadPrefs it
 * queries the status and, on success, drops the record so the service no longer tracks or cancels
 * it.
 */
package com.ea.android.backgroundfetch;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

public class DownloadCompleteReceiver extends BroadcastReceiver {
	private final static String LOG_TAG = "BackgroundFetch";

	@Override
	public void onReceive(Context context, Intent intent) {
		long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
		DownloadPrefs downloadPrefs = new DownloadPrefs(context);
		String assetName = downloadPrefs.getAssetNameForDownloadId(downloadID);
		// Ids not recorded, including the 0 default when the extra is absent, are ignored.
		if(assetName == null) {
			return;
		}
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadID);
		Cursor cursor = downloadManager.query(query);
		if(cursor != null && cursor.moveToFirst()) {
			int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
			// A failed download keeps its record, so requestDownload keeps treating that asset as
			// queued until cancelAllDownloads clears the records.
			if(status != DownloadManager.STATUS_SUCCESSFUL) {
				Log.w(LOG_TAG, "Download Failed for " + downloadID + " " + assetName);
			} else {
				Log.w(LOG_TAG,"Download file is at " + cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)));
				downloadPrefs.removeDownload(downloadID, assetName);
			}
		}
		if(cursor != null) {
			cursor.close();
		}
	}
}
