/*
 * Application subclass that starts app-wide services at launch and hands the Bluetooth colour
 * service to activities. onCreate binds BluetoothColorService with the API access key as an extra,
 * then starts location, crash reporting and the DBFlow database, and re-queues favourite-filter
 * downloads left queued or in progress. The binder arrives later through mServiceConnection, so
 * getBlueColorService returns null until then. The static ApplicationContext gives a context to
 * code that has none at hand.
 */
package com.welnemex.application.chroma;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;
import com.raizlabs.android.dbflow.config.FlowConfig;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.welnemex.application.chroma.controllers.AnalyticsManager;
import com.welnemex.application.chroma.controllers.AppLocationManager;
import com.welnemex.application.chroma.controllers.ProductDownloaderService;
import com.welnemex.application.chroma.datamodel.v2.AppDatabase;
import com.welnemex.application.chroma.datamodel.v2.FavoriteFilter;
import com.welnemex.application.chroma.datamodel.web.SearchManager;
import com.welnemex.chroma.BluetoothColorService;

import io.fabric.sdk.android.Fabric;

public class ChromaApplication extends Application {

	private BluetoothColorService.LocalBinder mServiceBinder;
	/**
	 * Assigned first thing in onCreate, before any service, manager or callback below can read it.
	 */
	public static ChromaApplication ApplicationContext;

	@Override
	public void onCreate() {
		super.onCreate();

		ApplicationContext = this;

		Intent bindIntent = new Intent(this, BluetoothColorService.class);
		bindIntent.putExtra("com.welnemex.intent.extras.api_key", BuildConfig.api_access_key);
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

		AppLocationManager.init(this);

		Fabric.with(this, new Answers(), new CrashlyticsCore());
		// Runs before the loop below, which reads the favourite filters through AppDatabase.
		FlowManager.init(new FlowConfig.Builder(this).openDatabasesOnInit(true).build());

		// Resume downloads for queued or downloading filters
		for(FavoriteFilter filter : AppDatabase.getInstance().getCache().getFavoriteFilters()) {
			switch(filter.getState()) {
				case FavoriteFilter.QUEUED:
				case FavoriteFilter.DOWNLOADING: {
					// The filter's hashCode is the key given to the downloader; filters in any
					// other state fall through untouched.
					ProductDownloaderService.getInstance().queueFilter(filter.hashCode());
					break;
				}
			}
		}

		// Called only to create the shared SearchManager with the application context; the
		// returned instance is not kept.
		SearchManager.getInstance(this);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		unbindService(mServiceConnection);
        AnalyticsManager.getInstance(this).log("App Terminated");
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		Log.d("INSPIRE", "====TMEM=====");
		// The runtime is asked to finalize and collect first, then Glide trims its own caches at
		// the level the system reported.
		freeMemory();
		Glide.get(this).trimMemory(level);
	}

	public void freeMemory() {
		System.runFinalization();
		Runtime.getRuntime().gc();
		System.gc();
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			mServiceBinder = (BluetoothColorService.LocalBinder) iBinder;
			// The launch event is logged once the service has bound, not directly in onCreate.
			AnalyticsManager.getInstance(ApplicationContext).log("App Launch");
		}

		public void onServiceDisconnected(ComponentName componentName) {}

	};

	/**
	 * Returns null while no binder has arrived, and starts a new bind that delivers the binder
	 * asynchronously, so a later call can return the service; every caller must handle null.
	 */
	public BluetoothColorService getBlueColorService() {
		BluetoothColorService service;

		/* Force bind the color service if missing */
		if(mServiceBinder == null) {

			/* Rebind service */
			Intent bindIntent = new Intent(this, BluetoothColorService.class);
			bindIntent.putExtra("com.welnemex.intent.extras.api_key", BuildConfig.api_access_key);
			bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

			service = null;
		} else
			service = mServiceBinder.getService();

		return service;
	}
}
