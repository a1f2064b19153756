/*
 * Keeps peripheral data in the default SharedPreferences, with a five-entry LRU cache of module
 * info in front. Module info is saved as Base64 of the protobuf device bytes under "COLOR_" plus
 * the serial. Alignment JSON is saved under the batch number plus "_alignment_data", alongside
 * per-key API access flags and the paired address. init must run before any other method, since
 * all of them use sharedPrefs.
 */
package com.welnemex.chroma;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LruCache;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.protobuf.InvalidProtocolBufferException;
import com.welnemex.color.model.ChromaModuleInfo;
import com.welnemex.color.model.InternalChromaDeviceMessage;

public class Datastore {
	private static LruCache<String, ChromaModuleInfo> cache = new LruCache<>(5);
	private static SharedPreferences sharedPrefs;

	public static void init(final Context ctx) {
		// The application context is taken so the static field does not hold on to the service
		// passed in.
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
	}

	public static ChromaModuleInfo createOrUpdate(final InternalChromaDeviceMessage.ChromaDevice device) {
		final ChromaModuleInfo colorInfo = new ChromaModuleInfo(device);
		cache.put(colorInfo.getSerialNumber(), colorInfo);
		// apply writes in the background, while the cache entry above makes the record readable at
		// once.
		sharedPrefs.edit().putString("COLOR_" + device.getSerial(), Base64.encodeToString(device.toByteArray(), Base64.DEFAULT)).apply();
		return colorInfo;
	}

	public static boolean delete(final String serial) {
		cache.remove(serial);
		sharedPrefs.edit().remove("COLOR_" + serial).apply();
		// The result is true whether or not an entry existed.
		return true;
	}

	public static ChromaModuleInfo select(final String serialNumber) {
		// A cache hit returns at once; on a miss the stored Base64 is decoded and the result
		// cached for later calls.
		ChromaModuleInfo colorInfo = cache.get(serialNumber);
		if (colorInfo != null) {
			return colorInfo;
		}

		final String sharedPrefString = sharedPrefs.getString("COLOR_" + serialNumber, null);
		if (!TextUtils.isEmpty(sharedPrefString)) {
			try {
				colorInfo = new ChromaModuleInfo(Base64.decode(sharedPrefString, Base64.DEFAULT));
				cache.put(serialNumber, colorInfo);
			} catch (final InvalidProtocolBufferException e) {
				// A decode failure leaves colorInfo null, so ChromaSetup treats the serial as
				// unknown and downloads it again.
				e.printStackTrace();
			}
		}
		return colorInfo;
	}

	public static final boolean hasAdjustmentAnn(final int batch) {
		return sharedPrefs.contains(batch + "_alignment_data");
	}

	public static final void storeAdjustmentAnn(final int batch, final String jsonData) {
		sharedPrefs.edit().putString(batch + "_alignment_data", jsonData).apply();
	}

	public static JsonObject getUnificationData(final int batch) {
		// A batch with nothing stored yields an empty JsonObject.
		final String jsonData = sharedPrefs.getString(batch + "_alignment_data", "{}");
		return new Gson().fromJson(jsonData, JsonObject.class);
	}

	static void setApiAccess(final String apiKey, final boolean success) {
		// The API key itself is the preference key, holding whether its last download succeeded.
		sharedPrefs.edit().putBoolean(apiKey, success).apply();
	}

	static void setPairedPeripheralAddress(final String pairedPeripheralAddress) {
		// A null or empty address removes the stored one.
		if (TextUtils.isEmpty(pairedPeripheralAddress)) {
			sharedPrefs.edit().remove("paired_bluetooth_address").apply();
		} else {
			sharedPrefs.edit().putString("paired_bluetooth_address", pairedPeripheralAddress).apply();
		}
	}
}
