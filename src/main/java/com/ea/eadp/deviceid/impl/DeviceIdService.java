package com.ea.eadp.deviceid.impl;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ea.eadp.deviceid.api.IDeviceIdService;
import com.google.inject.Inject;

import java.util.UUID;

/**
 * Resolves a device identifier by trying several sources in turn; the first usable one wins.
 */
public class DeviceIdService implements IDeviceIdService 
{
	private final Application application;
	
	@Inject
	public DeviceIdService( Application application )
	{
		this.application = application;
	}

	/**
	 * Attempts to resolve a valid device ID using different unique device identifiers
	 */
	@Override
	public String getDeviceId() 
	{

		String result = Build.SERIAL;
		// Build.SERIAL reports the literal "unknown" when the serial is unavailable, so that value
		// is treated like null or empty.
		if( result == null || result.isEmpty() || result.equals("unknown") )
		{
			// If SERIAL is unavailable use Android ID.
			result = Settings.Secure.getString(application.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			if( result == null )
			{
				// if still unable to determine, try device ID from telephony manager
				final TelephonyManager tm = (TelephonyManager)application.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
				// With no telephony service, result stays null and is returned as such.
				if (tm != null) {
					// Only a SecurityException produces a random UUID, which differs on every
					// call.
					try {
						// Access to device ID requires permission
						result = tm.getDeviceId();
					} catch ( SecurityException e ) {
						// Security permission is missing make a random ID value to use
						result = UUID.randomUUID().toString();
					}
				}
			}
		}
		
		return result;
	}

}
