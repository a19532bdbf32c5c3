/*
 * Runs a background service that periodically fetches a DLC manifest and queues Wi-Fi-only
 * DownloadManager downloads for each bundle the player's tier allows. Every start schedules the
 * fetchBundles pass on a private HandlerThread after 30 seconds. Each pass reads the manifest URL
 * and player tier from the package's SharedPreferences under the environment prefix, then reposts
 * itself every 30 minutes while isRunning is set. Queued download ids are recorded through
 * DownloadPrefs so duplicates are skipped. When the service is destroyed, all recorded downloads
 * are removed on the same thread after any pass in progress.
 */
package com.ea.android.backgroundfetch;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.ea.gp.minions.utils.PermissionUtils;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundFetchService extends Service {
	public final static String ENV_PREFIX_KEY = 		"EnvPrefix";
	public final static String MANIFEST_URL_KEY = 		"ManifestUrl";
	public final static String BASE_URL_KEY = 			"baseURL";
	public final static String MANIFEST_BUNDLE_LIST_KEY = "bundles";
	public final static String MANIFEST_BUNDLE_NAME_KEY = "name";
	public final static String MANIFEST_BUNDLE_TIER_KEY = "tier";
	public final static String PLAYER_DLC_TIER_KEY = 	"dlcTier";
	private final static String LOG_TAG = "BackgroundFetch";
	private final static String DLC_DIR = "dlc";
	/**
	 * Delay before the first pass after a start, in milliseconds (30 s).
	 */
	private final static long DELAY_TIME = 30000;
	/**
	 * Interval between passes: 1000 * 60 * 30 ms, i.e. 30 minutes.
	 */
	private final static long REPEAT_TIME = 1000*60*30;
	/**
	 * Largest number of ids handed to a single DownloadManager.remove call.
	 */
	private final static int REMOVAL_BLOCK_SIZE = 100;
	private final static String DOWNLOADS_PACKAGE_NAME = "com.android.providers.downloads";

	private String envPrefix;
	private Handler handler;
	private SharedPreferences playerPrefs;
	/**
	 * Set by each pass and cleared by onDestroy on the main thread; the pass checks it between
	 * bundles and before rescheduling, so it is shared across threads.
	 */
	private AtomicBoolean isRunning = new AtomicBoolean(false);

	/**
	 * Treats the downloads provider as usable unless its enabled setting is one of the three
	 * disabled states; the default state counts as available, and an unknown package
	 * (IllegalArgumentException) counts as unavailable.
	 */
	private boolean IsDownloadManagerAvailable(Context context) {
		boolean available = false;
        try {
            int state = context.getPackageManager().getApplicationEnabledSetting(DOWNLOADS_PACKAGE_NAME);
            available = (state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
                    && (state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED)
                    && (state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER);
        } catch (IllegalArgumentException ignored) {
        }
        return available;
    }

	// Removes the ids in blocks, starting from the end of the array
	private void RemoveFromDownloadManager(DownloadManager downloadManager, long[] ids) {
        // Worked example for 250 ids: copies ids[150..249], then ids[50..149], then ids[0..49],
        // after which batch and toRemove are both 0 and the loop ends; an empty array skips the
        // loop.
        int toRemove = ids.length;
        int batch = Math.min(toRemove, REMOVAL_BLOCK_SIZE);
        while(toRemove > 0) {
            toRemove -= batch;
            long [] batchIds = new long[batch];
            System.arraycopy(ids, toRemove, batchIds, 0, batch);
            downloadManager.remove(batchIds);
            batch = Math.min(toRemove, REMOVAL_BLOCK_SIZE);
        }
        Log.d(LOG_TAG, "Removed downloads from DownloadManager");
    }

	private void cancelAllDownloads(Context context) {
        if(!IsDownloadManagerAvailable(context)) {
            Log.d(LOG_TAG, "Download manager has become unavailable!");
            return;
        }
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadPrefs downloadPrefs = new DownloadPrefs(context);
		// Ids come from DownloadPrefs, so only downloads still recorded are removed
		// (DownloadCompleteReceiver drops successful ones); each record is then dropped using the
		// asset name looked up for its id.
		long[] ids = downloadPrefs.getAllDownloadIds();
        if(ids != null) {
            Log.d(LOG_TAG, "BackgroundFetchService.cancelAllDownloads, ids: " + Arrays.toString(ids));
            RemoveFromDownloadManager(downloadManager, ids);
            for(long id : ids) {
                String assetName = downloadPrefs.getAssetNameForDownloadId(id);
                downloadPrefs.removeDownload(id, assetName);
            }
            Uri uri = Uri.parse("http://");
            long downloadId = downloadManager.enqueue(new DownloadManager.Request(uri));
            downloadManager.remove(downloadId);
        }
	}

	private void requestDownload(Context context, String url, String assetName) {
        if(!IsDownloadManagerAvailable(context)) {
            Log.d(LOG_TAG, "Download manager has become unavailable!");
            return;
        }
		// Checks the same dlc/assetName path that the request below downloads into, so a finished
		// asset is not requested again while the file exists.
		File baseDir = context.getExternalFilesDir(DLC_DIR);
		File downloadFile = new File(baseDir, assetName);
		if(downloadFile.exists()) {
			Log.d(LOG_TAG, "Asset already downloaded: " + assetName);
		} else {
			DownloadPrefs downloadPrefs = new DownloadPrefs(context);
			long downloadID = downloadPrefs.getDownloadIdForAssetName(assetName);
			// A nonzero recorded id means this asset was already queued and has no success
			// recorded, so no second request is made.
			if(downloadID != 0) {
				Log.d(LOG_TAG, "Asset download is already in progress: " + assetName);
				return;
			}
			Uri resource = Uri.parse(url);
			DownloadManager.Request request = new DownloadManager.Request(resource);
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
			request.setTitle(assetName);
			request.setVisibleInDownloadsUi(false);
			request.setDestinationInExternalFilesDir(context, null, DLC_DIR + "/" + assetName);
			DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			downloadID = downloadManager.enqueue(request);
			Log.d(LOG_TAG, "Request to download " + assetName + " downloadID: " + downloadID);
			// Recording the id lets later passes skip this asset, DownloadCompleteReceiver match
			// the completion, and cancelAllDownloads remove it.
			downloadPrefs.addDownload(downloadID, assetName);
		}
	}

	private Runnable fetchBundles = new Runnable() {
		public void run() {
			try {
                Log.d(LOG_TAG, "BackgroundFetchService.run");
                // Set at the start of every pass, so even an early return below still reschedules
                // in the finally block.
                isRunning.set(true);
                Context appContext = getApplicationContext();
                if (!IsDownloadManagerAvailable(appContext)) {
                    Log.d(LOG_TAG, "Download manager is unavailable");
                    return;
                }
                if(!PermissionUtils.hasSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    Log.w(LOG_TAG, "Insufficient permissions: WRITE_EXTERNAL_STORAGE, aborting...");
                    return;
                }
				String manifestUrl = playerPrefs.getString(envPrefix + MANIFEST_URL_KEY, null);
				if(TextUtils.isEmpty(manifestUrl)) {
					Log.w(LOG_TAG, String.format("PlayerPrefs missing key: %s", MANIFEST_URL_KEY));
					return;
				}
				Log.i(LOG_TAG, "ManifestUrl: " + manifestUrl);
                String manifestContent = HttpFetcher.getContent(manifestUrl);
				JSONObject manifest = new JSONObject(manifestContent);
				String baseURL = manifest.getString(BASE_URL_KEY);
				// A missing tier only logs a warning; the pass continues with tier 0.
				if(!playerPrefs.contains(envPrefix + PLAYER_DLC_TIER_KEY)) {
					Log.w(LOG_TAG, String.format("PlayerPrefs missing key: %s, will default to 0", PLAYER_DLC_TIER_KEY));
                }
				int playerDLCTier = playerPrefs.getInt(envPrefix + PLAYER_DLC_TIER_KEY, 0);
				JSONArray bundles = manifest.getJSONArray(MANIFEST_BUNDLE_LIST_KEY);
				for(int index=0; index<bundles.length(); ++index) {
					// Lets onDestroy stop a pass between bundles without waiting for the whole
					// manifest.
					if(!isRunning.get()) {
                        Log.d(LOG_TAG, "BackgroundFetchService exiting loop");
                        return;
                    }
					JSONObject bundle = bundles.getJSONObject(index);
					int tier = bundle.getInt(MANIFEST_BUNDLE_TIER_KEY);
					// Bundles above the player's tier are skipped; e.g. with dlcTier 2 a tier-3
					// bundle is skipped while tiers 0 to 2 are requested.
					if (playerDLCTier < tier) {
                        Log.d(LOG_TAG, "BackgroundFetchService still running!");
					} else {
						// A bundle named "foo" becomes asset foo.unity3d fetched from
						// baseURL/foo.unity3d.
						String bundleName = String.format("%s.%s", bundle.getString(MANIFEST_BUNDLE_NAME_KEY), "unity3d");
						String assetURL = String.format("%s/%s", baseURL, bundleName);
						requestDownload(appContext, assetURL, bundleName);
                        Log.d(LOG_TAG, "BackgroundFetchService still running, bundleName: " + bundleName);
					}
				}
			} catch(JSONException e) {
				// A bad manifest or failed fetch ends this pass only; the finally block still
				// schedules the next one.
				Log.e(LOG_TAG, "Exception while parsing DLC manifest", e);
            } catch(HttpFetcher.HttpFetchException e) {
                Log.e(LOG_TAG, "Exception while fetching content", e);
            } finally {
                if(isRunning.get()) {
                    // Removing first keeps at most one pending pass before the next is posted 30
                    // minutes later.
                    handler.removeCallbacks(this);
                    handler.postDelayed(this, REPEAT_TIME);
                }
            }
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started and stopped.
		return null;
	}

	@Override
	public void onCreate() {
        Log.d(LOG_TAG, "BackgroundFetchService.onCreate");
        try {
            // Passes run on this background-priority thread, not on the main thread.
            HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            handler = new Handler(thread.getLooper());
            Context context = getApplicationContext();
            // Reads the SharedPreferences file named after the package, in private mode.
            this.playerPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            this.envPrefix = playerPrefs.getString(ENV_PREFIX_KEY, "");
        }catch(Exception e) {
            Log.e(LOG_TAG, "Failed to start background service", e);
            // On failure handler is left null, so onStart schedules nothing and onDestroy cancels
            // downloads directly.
            if(handler != null) {
                handler.getLooper().quit();
                handler = null;
            }
        }
	}

	@Override
	public void onDestroy() {
        Log.d(LOG_TAG, "BackgroundFetchService.onDestroy");
		isRunning.set(false);
		final Context appContext = getApplicationContext();
        if(handler != null) {
            handler.removeCallbacks(fetchBundles);
            // Queued on the pass thread instead of waiting here on the main thread: the cleanup
            // runs after any pass in progress and then ends the thread, so no pass can enqueue
            // downloads behind it.
            handler.post(new Runnable() {
                public void run() {
                    cancelAllDownloads(appContext);
                    Looper.myLooper().quit();
                }
            });
        } else {
            // Without a pass thread no pass can be running, so cleanup runs directly here.
            cancelAllDownloads(appContext);
        }
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(LOG_TAG, "BackgroundFetchService.onStart " + startId);
        // Each start, including repeated ones, cancels the pending pass and pushes the next one
        // back to 30 seconds from now.
        if(handler != null) {
            handler.removeCallbacks(fetchBundles);
            handler.postDelayed(fetchBundles, DELAY_TIME);
        }
	}
}
