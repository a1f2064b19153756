/*
 * Loads a peripheral's calibration module info, plus the batch alignment data it needs, on a
 * background thread, then reports one outcome to the listener. The serial is looked up in
 * Datastore first. On a miss, the device record is downloaded with the session API key and stored,
 * then rejected if it has no calibration or no batch. Both paths end in checkAndStoreAnn, which
 * fetches and stores the batch's alignment JSON. The integer result selects the EventListener
 * callback that onPostExecute makes on the main thread.
 */
package com.welnemex.chroma;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonObject;
import com.squareup.okhttp.OkHttpClient;
import com.welnemex.application.chroma.util.ServerSetting;
import com.welnemex.color.model.ChromaMinerService;
import com.welnemex.color.model.ChromaModuleInfo;
import com.welnemex.color.model.InternalChromaDeviceMessage;

import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;

class ChromaSetup extends AsyncTask<Void, Void, Integer> {
	/**
	 * These are compared with equals in onPostExecute, so their values matter only by being
	 * distinct.
	 */
	private static final Integer RESULT_CALIBRATION_MISSING = 1;
	private static final Integer RESULT_BATCH_MISSING = 2;
	private static final Integer RESULT_NO_INTERNET = 3;
	private static final Integer RESULT_OK = 4;
	private static final Integer RESULT_INVALID_KEY = 5;
	private final ChromaPeripheral.EventListener mListener;
	private final ChromaPeripheral mPeripheral;

	public ChromaSetup(final ChromaPeripheral device, final ChromaPeripheral.EventListener listener) {
		mPeripheral = device;
		mListener = listener;
	}

	@Override
	protected Integer doInBackground(final Void... params) {
		final OkHttpClient client = new OkHttpClient();
		// One client with 60-second timeouts serves both the device download and the alignment
		// fetch.
		client.setReadTimeout(60, TimeUnit.SECONDS);
		client.setWriteTimeout(60, TimeUnit.SECONDS);
		client.setConnectTimeout(60, TimeUnit.SECONDS);

		// The serial is the reversed address unless a SerialReadEvent has already replaced it, so
		// the lookup key depends on which came first.
		final ChromaModuleInfo colorInfo = Datastore.select(mPeripheral.getSerialNumber());
		// A stored record skips the download and the calibration and batch checks; only the
		// alignment data is still fetched.
		if (colorInfo != null) {
			mPeripheral.setChromaModuleInfo(colorInfo);
			return checkAndStoreAnn(client, colorInfo.getBatch());
		} else {
			final InternalChromaDeviceMessage.ChromaDevice device;
			try {
				device = new RestAdapter.Builder()
					.setEndpoint(ServerSetting.url("https://cloud.example/b2"))
					.setClient(new OkClient(client))
					.setLogLevel(RestAdapter.LogLevel.NONE)
					.setConverter(new ChromaMinerService.CustomProtoConverter())
					.build().create(ChromaMinerService.class)
					.downloadChromaDevice(ChromaMinerService.Session.API_KEY, mPeripheral.getSerialNumber());
				Datastore.setApiAccess(ChromaMinerService.Session.API_KEY, true);

			} catch (final RetrofitError e) {
				Log.e("Blue-Color", "Failure in Chroma Initialization - cause=" + e.getMessage());
				// Mapping: NETWORK gives no internet, HTTP 404 gives calibration missing, and HTTP
				// 401 marks the key as failing and gives invalid key. Every other error, including
				// other HTTP statuses, falls through to no internet.
				if (e.getKind() == RetrofitError.Kind.NETWORK) {
					return RESULT_NO_INTERNET;
				}
				if (e.getKind() == RetrofitError.Kind.HTTP) {
					if (e.getResponse().getStatus() == 404) {
						return RESULT_CALIBRATION_MISSING;
					} else if (e.getResponse().getStatus() == 401) {
						Datastore.setApiAccess(ChromaMinerService.Session.API_KEY, false);
						return RESULT_INVALID_KEY;
					}
				}

				return RESULT_NO_INTERNET;
			}

			// The record is stored before it is validated, so the checks below delete it again
			// when they reject it.
			final ChromaModuleInfo info = Datastore.createOrUpdate(device);
			if (info.getChromaCalibration() == null) {
				Datastore.delete(info.getSerialNumber());
				return RESULT_CALIBRATION_MISSING;
			} else if (info.getBatch() == 0) {
				Datastore.delete(info.getSerialNumber());
				return RESULT_BATCH_MISSING;
			}

			mPeripheral.setChromaModuleInfo(info);
			return checkAndStoreAnn(client, info.getBatch());
		}
	}

	private int checkAndStoreAnn(final OkHttpClient client, final int batch) {
		try {
			final JsonObject annCoefficients = new RestAdapter.Builder()
				.setEndpoint(ServerSetting.url("https://cloud.example/s3/cloud.example/muse_alignment_ann/"))
				.setClient(new OkClient(client))
				.build()
				.create(ChromaMinerService.class)
				.fetchAlignmentData(batch);

			// Replaces any earlier copy stored for the same batch.
			Datastore.storeAdjustmentAnn(batch, annCoefficients.toString());
		} catch (final RetrofitError e) {
			// a previously stored copy is good enough when offline
			if (!Datastore.hasAdjustmentAnn(batch)) {
				return RESULT_NO_INTERNET;
			}
		}

		// Also reached when the fetch failed but a stored copy exists.
		return RESULT_OK;
	}

	@Override
	protected void onPostExecute(final Integer result) {
		super.onPostExecute(result);

		// Boxed Integers are compared with equals, so the match does not depend on object
		// identity.
		if (result.equals(RESULT_OK)) {
			mListener.onPeripheralReady(mPeripheral);

		} else if (result.equals(RESULT_CALIBRATION_MISSING)) {
			mListener.onCalibrationMissing(mPeripheral);

		} else if (result.equals(RESULT_BATCH_MISSING)) {
			mListener.onBatchMissing(mPeripheral);

		} else if (result.equals(RESULT_INVALID_KEY)) {
			mListener.onInvalidApiKey();

		} else if (result.equals(RESULT_NO_INTERNET)) {
			mListener.onInternetConnectionMissing(mPeripheral);

		}

	}
}
