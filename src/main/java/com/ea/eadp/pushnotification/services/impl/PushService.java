/*
 * Registers the device with GCM and with a push notification server, posts tracking events and
 * polls for in-app notifications, reporting outcomes to an optional listener. startWithConfig is
 * the entry point: it caches the config and token, schedules the polling timer, then on a
 * background thread fetches a GCM registration id and hands the config to registerDevice. Every
 * network call runs on its own new thread, and failures reach the listener as onConnectionError
 * rather than as exceptions. registerDevice saves the device id and server settings to shared
 * preferences, which the two-argument constructor and sendTrackingEvent read back; onStop and
 * onRestart cancel and rebuild the timer.
 */
package com.ea.eadp.pushnotification.services.impl;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.ea.eadp.deviceid.api.IDeviceIdService;
import com.ea.eadp.http.models.api.IHttpRequest;
import com.ea.eadp.http.models.api.IHttpResponse;
import com.ea.eadp.http.services.api.IHttpService;
import com.ea.eadp.pushnotification.lifecycles.PushLifecycleCallbacks;
import com.ea.eadp.pushnotification.listeners.IPushListener;
import com.ea.eadp.pushnotification.models.PushNotificationConfig;
import com.ea.eadp.pushnotification.services.api.IPushService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nullable;

/**
 * Client for the Push Notification service
 */
public final class PushService implements IPushService {
	private final String LOG_TAG = "PushManager";
	/**
	 * Private preferences file; the keys below are the entries saveConfigData writes and
	 * loadConfigData reads.
	 */
	private final String SHARED_PREFS_FILENAME = "PushManagerConfigurationData";
	private final String DEVICE_ID_KEY = "deviceId";
	private final String PUSH_SERVER_URL_KEY = "pushNotificationServerUrl";
	private final String GAME_ID_KEY = "gameId";
	private final String API_KEY_KEY = "apiKey";
	private final String API_SECRET_KEY = "apiSecret";
	public static final String AUTHORIZATION = "Authorization";
	public static boolean inForeground = false;
	private Context context;
	
	private GoogleCloudMessaging googleCloudMessaging;
	private IHttpService httpService;
	private IDeviceIdService deviceIdService;
	private IPushListener pushListener;

	private String senderId;
	private String pushNotificationServerUrl;
	private String gameId;
	private String appId;
	private String apiKey;
	private String apiSecret;

	/**
	 * Held in milliseconds; zero or less means no polling timer is scheduled.
	 */
	private long inAppNotificationInterval;
	
	// in-app mgmt data
	private Timer inAppTimer;
	
	// start config cache for use w/ onRestart
	private PushNotificationConfig startConfig;
	/**
	 * Kept with startConfig so onRestart can rebuild the timer with the same alias and token.
	 */
	private String startClientToken;
	
	/**
	 * Restores server URL, game id, key and secret saved by an earlier registerDevice; on a first
	 * run all four are null. Fields not kept in preferences, such as the GCM client and sender id,
	 * stay null.
	 */
	public PushService(Context context, IHttpService httpService) {
		this.context = context;
		this.httpService = httpService;
		this.pushNotificationServerUrl = loadConfigData(PUSH_SERVER_URL_KEY);
		this.gameId = loadConfigData(GAME_ID_KEY);
		this.apiKey = loadConfigData(API_KEY_KEY);
		this.apiSecret = loadConfigData(API_SECRET_KEY);
	}

	@Inject
	public PushService(GoogleCloudMessaging googleCloudMessaging,
			IHttpService httpService, IDeviceIdService deviceIdService,
			Context applicationContext,
			@Nullable IPushListener pushListener,
			@Named("gcm.sender.id") String senderId,
			@Named("push.notification.server.url") String pushNotificationServerUrl,
			@Named("game.id") String gameId,
			@Named("app.id") String appId,
			@Named("auth.api.key") String apiKey,
			@Named("auth.api.secret") String apiSecret,
			@Named("in.app.notification.interval") int inAppNotificationInterval) {
		Log.i(LOG_TAG, "Instantiating new push mgr");

		this.googleCloudMessaging = googleCloudMessaging;
		this.httpService = httpService;
		this.deviceIdService = deviceIdService;
		this.context = applicationContext;
		this.pushListener = pushListener;
		this.senderId = senderId;
		this.pushNotificationServerUrl = pushNotificationServerUrl;
		this.gameId = gameId;
		this.appId = appId;
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
		// For example 60 seconds becomes 60000; the long literal makes the product long, so large
		// second counts cannot overflow int.
		this.inAppNotificationInterval = inAppNotificationInterval * 1000L; // convert secs to millisecs
	}

	@Override
	public IPushListener getPushListener() {
		return pushListener;
	}
	
	@Override
	public void setPushListener(IPushListener pushListener) {
		this.pushListener = pushListener;
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void startWithConfig(final PushNotificationConfig config, final String clientToken) {
		// A null config is reported with code 0, and no timer or registration is started.
		if (config == null) {
			String errMsg = "Config data is null";
			Log.e(LOG_TAG, "Error: " + errMsg);
			if (pushListener != null) {
				pushListener.onConnectionError(0, errMsg);
			}

		} else {
			// Cached before anything else so onRestart can reschedule with the same alias and
			// token.
			startConfig = config;
			startClientToken = clientToken;

			// start in-app timer, in place of any started before
			if (inAppNotificationInterval > 0) {
				// Cancelling the old timer stops repeated start calls from leaving several timers
				// polling at once.
				if (inAppTimer != null) {
					inAppTimer.cancel();
				}
				inAppTimer = new Timer();
				// The first poll fires after one full interval, then once per interval; each tick
				// starts another thread through getInAppNotifications.
				inAppTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						getInAppNotifications(config.getUserAlias(), clientToken);
					}
				}, inAppNotificationInterval, inAppNotificationInterval);
			}

			// GCM registration blocks on the network, so it and the server registration run off
			// the calling thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (checkPlayServices()) {
						Log.i(LOG_TAG, "Attempt to register device with GCM");
						try {
							String regId = googleCloudMessaging.register(senderId);
							// A success clears the disabled flag and reason that an earlier failed
							// attempt may have set on this config.
							config.setRegistrationIdentifier(regId);
							config.setDisabled(false);
							config.setDisabledReason(null);
							Log.i(LOG_TAG, String.format("Device registered on GCM. Registration id: %s", regId));
							try {
								// Lifecycle callbacks exist only from API 14; a failure here, such
								// as a context that is not an Application, is logged and does not
								// stop registration.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
									Application application = (Application) context.getApplicationContext();
									application.registerActivityLifecycleCallbacks(new PushLifecycleCallbacks());
								}
							} catch (Exception ex) {
								Log.i(LOG_TAG, String.format("Failed to register activity lifecycle callbacks: %s", ex.getLocalizedMessage()));
							}
						} catch (IOException e) {
							String errMsg = String.format("Failed to get registration ID from GCM: %s", e.getLocalizedMessage());
							Log.e(LOG_TAG, errMsg);
							// Both failure paths (GCM error, no Play Services) still go on to
							// registerDevice, which sends the config marked disabled with this
							// reason.
							config.setDisabled(true);
							config.setDisabledReason("client_register_failure");
						}
					} else {
						config.setDisabled(true);
						config.setDisabledReason("client_register_failure");
					}
					
					// register the device on the push notification service
					registerDevice(config);
				}
			}, "startWithConfig thread").start();
		}
	}

	@Override
	public void registerDevice(final PushNotificationConfig config) {
		if (config == null) {
			String errMsg = "Config data is null";
			Log.e(LOG_TAG, "Error: " + errMsg);
			
			if (pushListener != null) {
				pushListener.onConnectionError(0, errMsg);
			}
		} else {
			// The device id service is asked only when the config has no id, so an id set by the
			// caller is kept.
			if (config.getDeviceIdentifier() == null) {
				config.setDeviceIdentifier(deviceIdService.getDeviceId());
			}

			new Thread(new Runnable() {
				@Override
				public void run() {
					Log.i(LOG_TAG, "Attempt to register device with EADP push notification service");
					// Stays 0 if an exception comes before a response, so the listener gets 0 for
					// failures on the client side.
					int responseCode = 0;
					String responseBody;
					try {
						// For example base "base" and game "g" give "base/games/g/devices".
						String resourceString = String.format("%s/games/%s/devices", pushNotificationServerUrl, gameId);
						IHttpRequest request = httpService.getResource(resourceString);
						request.setHeader(AUTHORIZATION, createAuthorizationHeader());
						// App id is written into the config just before serializing so it travels
						// in the body.
						config.setAppId(appId);

						GsonBuilder gson = new GsonBuilder();
						// TimeZone fields serialize as their ID string, such as "UTC", through
						// TimeZoneSerializer.
						gson.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());

						request.setJsonBody(gson.create().toJson(config));
						IHttpResponse response = request.post();
						responseCode = response.getCode();
						responseBody = response.getBody();
						// Any 2xx counts as success; a transport failure in HttpRequest comes back
						// as code 0 and lands in the error branch.
						if (responseCode >= 200 && responseCode < 300) {
							Log.i(LOG_TAG, "Registration request successful!");
							Log.d(LOG_TAG, String.format("response: %s", responseBody));
							Log.i(LOG_TAG, String.format("Device registration with server complete. Registered id: %s", config.getRegistrationIdentifier()));

							if (pushListener != null) {
								pushListener.onRegistrationSuccess(responseCode, responseBody);
							}
						} else {
							String errMsg = String.format("Registration request failed! Status: %s, Message: %s", responseCode, response.getMessage());
							Log.e(LOG_TAG, errMsg);
							Log.d(LOG_TAG, String.format("response: %s", responseBody));

							if (pushListener != null) {
								pushListener.onConnectionError(responseCode, errMsg);
							}
						}
					} catch (Exception e) {
						String errMsg = String.format("Failed to register device with Exception: %s", (e.getLocalizedMessage()));
						Log.e(LOG_TAG, errMsg);

						if (pushListener != null) {
							pushListener.onConnectionError(responseCode, errMsg);
						}
					} finally {
						// save config data for use next session
						saveConfigData(config);
					}
				}
			}, "registerDevice thread").start();
		}
	}

	@Override
	public void sendTrackingEvent(final String pushId, final String pnType, final String state) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int responseCode = 0;
				try {
					String resourceString = String.format("%s/games/%s/events", pushNotificationServerUrl, gameId);
					IHttpRequest request = httpService.getResource(resourceString);
					// The device id comes from preferences, so it is null until a registerDevice
					// has saved a non-empty one.
					TrackingEvent event = new TrackingEvent(pushId, pnType, state, loadConfigData(DEVICE_ID_KEY));
	
					request.setHeader(AUTHORIZATION, createAuthorizationHeader());
					request.setJsonBody(new Gson().toJson(event));
					IHttpResponse response = request.post();
					responseCode = response.getCode();
					if (responseCode >= 200 && responseCode < 300) {
						Log.i(LOG_TAG, "Tracking request successful!");
						Log.d(LOG_TAG, String.format("response: %s", response.getBody()));
	
						if (pushListener != null) {
							pushListener.onTrackingSuccess(responseCode, response.getBody());
						}
					} else {
						String errMsg = String.format("Tracking request failed! Status: %s, Message: %s", response.getCode(), response.getMessage());
						Log.e(LOG_TAG, errMsg);
						Log.d(LOG_TAG, String.format("response: %s", response.getBody()));
						
						if (pushListener != null) {
							pushListener.onConnectionError(responseCode, errMsg);
						}
					}
				} catch (Exception e) {
					String errMsg = String.format("Tracking request failed with Exception: %s", e.getMessage());
					Log.e(LOG_TAG, errMsg);
					
					if (pushListener != null) {
						pushListener.onConnectionError(responseCode, errMsg);
					}
				}
			} 
		}, "sendTrackingEvent thread").start();
	}

	@Override
	public void getInAppNotifications(final String userAlias, final String clientToken) {
		// A null alias is reported with code 0 and no request is made; this also happens on every
		// timer tick if the start config had no alias.
		if (userAlias == null) {
			String errMsg = "UserAlias is null";
			if (pushListener != null) {
				pushListener.onConnectionError(0, errMsg);
			}
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					int responseCode = 0;
					try {
						String resourceString = String.format("%s/games/%s/users/%s/inapp", pushNotificationServerUrl, gameId, userAlias);
						IHttpRequest request = httpService.getResource(resourceString);

						if (clientToken != null) {
							// Polling uses the caller's bearer token instead of the Basic key and
							// secret header; without a token no Authorization header is sent.
							request.setHeader(AUTHORIZATION, "Bearer " + clientToken);
						}

						IHttpResponse response = request.get();
						responseCode = response.getCode();
						if (responseCode >= 200 && responseCode < 300) {
							Log.i(LOG_TAG, "Get In-App Notification request successful!");
							Log.d(LOG_TAG, "response: " + response.getBody());

							if (pushListener != null) {
								pushListener.onGetInAppSuccess(responseCode, response.getBody());
							}
						} else {
							String errMsg = String.format("Get In-App Notification request failed! Status: %s, Message: %s", response.getCode(), response.getMessage());
							Log.e(LOG_TAG, errMsg);
							Log.d(LOG_TAG, String.format("response: %s", response.getBody()));

							if (pushListener != null) {
								pushListener.onConnectionError(responseCode, errMsg);
							}
						} 
					} catch (Exception e) {
						String errMsg = String.format("In-App Notification request failed with Exception: %s", e.getMessage());
						Log.e(LOG_TAG, errMsg);

						if (pushListener != null) {
							pushListener.onConnectionError(responseCode, errMsg);
						}
					}
				}
			}, "getInAppNotifications thread").start();
		}
	}
	
	@Override
	public void onRestart() {
		// reschedule timer after getting brought to foreground
		if (inAppTimer != null && inAppNotificationInterval > 0) {
			inAppTimer.cancel();
			inAppTimer = new Timer();
			inAppTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					getInAppNotifications(startConfig.getUserAlias(), startClientToken);
				}
			}, inAppNotificationInterval, inAppNotificationInterval);
		}
	}

	@Override
	public void onStop() {
		// stop in-app retrieval while backgrounded
		if (inAppTimer != null) {
			// Cancel stops future ticks only; polls already running on their own threads finish.
			// The timer stays non-null so onRestart can rebuild it.
			inAppTimer.cancel();
		}
	}

	/* Helper methods */
	/**
	 * Check the device to make sure it has the Google Play Services APK.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		// Any status other than SUCCESS, including ones the user could resolve, counts as
		// unavailable.
		return resultCode == ConnectionResult.SUCCESS;
	}

	/**
	 * Store configuration data to local app-level shared prefs
	 * 
	 * @param data config to save
	 */
	private void saveConfigData(PushNotificationConfig data) {
		SharedPreferences configPrefs = context.getApplicationContext().getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor configEditor = configPrefs.edit();

		// Each value is written only when non-null and non-empty, so a missing value leaves the
		// entry saved earlier in place.
		if (data.getDeviceIdentifier() != null && !data.getDeviceIdentifier().isEmpty()) {
			configEditor.putString(DEVICE_ID_KEY, data.getDeviceIdentifier());
		}
		if (pushNotificationServerUrl != null && !pushNotificationServerUrl.isEmpty()) {
			configEditor.putString(PUSH_SERVER_URL_KEY, pushNotificationServerUrl);
		}
		if (gameId != null && !gameId.isEmpty()) {
			configEditor.putString(GAME_ID_KEY, gameId);
		}
		if (apiKey != null && !apiKey.isEmpty()) {
			configEditor.putString(API_KEY_KEY, apiKey);
		}
		if (apiSecret != null && !apiSecret.isEmpty()) {
			configEditor.putString(API_SECRET_KEY, apiSecret);
		}
		// commit writes synchronously; it runs on the registerDevice thread, not the caller's.
		configEditor.commit();
	}

	/**
	 * Retrieve saved configuration data for lookup purposes
	 */
	private String loadConfigData(String keyName) {
		SharedPreferences configPrefs = context.getApplicationContext().getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		// Null when the key has never been saved.
		return configPrefs.getString(keyName, null);
	}

	private String createAuthorizationHeader() {
		// Key "k" and secret "s" give "k:s", encoded as "azpz". Basic authentication takes the
		// standard alphabet, with '+' and '/', and NO_WRAP omits line breaks.
		return String.format("Basic %s", Base64.encodeToString((apiKey + ":" + apiSecret).getBytes(), Base64.NO_WRAP));
	}

	/**
	 * Writes a TimeZone as just its ID string, so the server receives a plain value.
	 */
	private class TimeZoneSerializer implements JsonSerializer<TimeZone>  {
		
		@Override
		public JsonElement serialize(TimeZone src, Type typeOfSrc, JsonSerializationContext serializationContext) {
			return new JsonPrimitive(src.getID());
		}
	}
}
