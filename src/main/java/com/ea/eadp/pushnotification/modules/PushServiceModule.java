/*
 * Guice module wiring the push service: IPushService resolves to PushService, the listener binds
 * to the one given or to null, and the GCM client comes from the context's application context.
 * Lombok supplies accessors and the two-argument constructor that the one-argument one delegates
 * to.
 */
package com.ea.eadp.pushnotification.modules;

import android.content.Context;

import com.ea.eadp.pushnotification.listeners.IPushListener;
import com.ea.eadp.pushnotification.services.api.IPushService;
import com.ea.eadp.pushnotification.services.impl.PushService;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.util.Providers;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Guice module to abstract dependency construction from consuming code
 */
@Data
@AllArgsConstructor
public class PushServiceModule extends AbstractModule {    
    private Context context;
    private IPushListener pushListener;
    
    public PushServiceModule(Context context) {
    	this(context, null);
    }
    
    @Override
    protected void configure() {
    	if(pushListener != null) {
    		bind(IPushListener.class).toInstance(pushListener);
    	}
    	else {
    		// Binding to a null provider keeps the key bound, so PushService's @Nullable listener
    		// parameter receives null.
    		bind(IPushListener.class).toProvider(Providers.<IPushListener>of(null));
    	}
    	bind(IPushService.class).to(PushService.class);
    }
    
    @Provides
    GoogleCloudMessaging provideGcm() {
    	return GoogleCloudMessaging.getInstance(context.getApplicationContext()); 
    }
}
