/*
 * Keeps app settings in the default SharedPreferences and passes session and user data to
 * AccountsPreferenceManager, all behind one lazily created shared instance. Search criteria are
 * cached in memory and written back as JSON. When none are saved, a default filter is taken from a
 * stored preference, then a raw resource, then a hard-coded Paint category. Stored view ids fall
 * back to a default when not recognised, and access flags are keyed by the current session token.
 * Clearing the session drops the saved criteria, the database cache and the token together.
 */
package com.welnemex.application.chroma.datamodel.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.welnemex.accounts.AccountsPreferenceManager;
import com.welnemex.accounts.datamodel.User;
import com.welnemex.application.chroma.ChromaApplication;
import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.datamodel.v2.AppDatabase;
import com.welnemex.application.chroma.datamodel.v2.converters.JsonConverter;
import com.welnemex.application.chroma.datamodel.web.Filterables;
import com.welnemex.application.chroma.datamodel.web.SearchBody;

import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Locale;

public class GeneralAppPreferences implements AppPreferences, UserAppPreferences {
	private static final String PREF_DISPLAY_TYPE = "com.welnemex.prefs.general.display_type";

	private static final String PREF_SEARCH_BODY_JSON = "com.welnemex.prefs.general.search_body_json";
	private static final String PREF_INSPECTION_SPACE_ID = "com.welnemex.prefs.general.inspection_color_space_id";
	/**
	 * Shared instance, created by whichever accessor runs first; the context passed at that point
	 * is kept, and contexts passed later are ignored.
	 */
	private static GeneralAppPreferences INSTANCE;

	public static AppPreferences getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new GeneralAppPreferences(ChromaApplication.ApplicationContext);
		}

		return INSTANCE;
	}

	/**
	 * The given context is used only when no instance exists yet.
	 */
	public static UserAppPreferences getUserAppPreferences(Context appContext) {
		if (INSTANCE == null) {
			INSTANCE = new GeneralAppPreferences(appContext);
		}
		return INSTANCE;
	}

	public static UserAppPreferences getUserAppPreferences() {
		if (INSTANCE == null) {
			INSTANCE = new GeneralAppPreferences(ChromaApplication.ApplicationContext);
		}
		return INSTANCE;
	}

	private final SharedPreferences mSharedPref;
	private final AccountsPreferenceManager mAccountsPrefManager;
	private final Resources mResources;

	/**
	 * In-memory copy of the search criteria; it stays null after clearUserSession until
	 * getSearchCriteria rebuilds it.
	 */
	private SearchBody mSearchRequest;

	private GeneralAppPreferences(Context context) {
		mSharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		mResources = context.getResources();
		// Must run after mSharedPref is set, because loading reads the saved JSON from it.
		mSearchRequest = getSearchCriteria(context.getResources());

		mAccountsPrefManager = AccountsPreferenceManager.getInstance(context.getApplicationContext());
	}

	@Override
	public int getProductDisplay() {
		return mSharedPref.getInt(PREF_DISPLAY_TYPE, 1);
	}

	@Override
	public void setProductDisplay(int display) {
		mSharedPref.edit().putInt(PREF_DISPLAY_TYPE, display).apply();
	}

	@Override
	public String getColorCloudToken() {
		return mAccountsPrefManager.getSessionToken();
	}

	@Override
	public void clearUserSession() {
		// Clearing both the JSON and the cached copy makes the next getSearchCriteria rebuild the
		// default filter.
		mSharedPref.edit().putString(PREF_SEARCH_BODY_JSON, null).apply();
		mSearchRequest = null;
		AppDatabase.getInstance().getCache().invalidate();
		mAccountsPrefManager.clearSessionToken();
	}

	@Override
	public void setSearchCriteria(SearchBody searchCriteria) {
		// searchCriteria must be non-null, since its toString() is what gets stored.
		mSharedPref
				.edit()
				.putString(PREF_SEARCH_BODY_JSON, searchCriteria.toString())
				.apply();
		mSearchRequest = searchCriteria;
	}

	@Override
	public SearchBody getSearchCriteria() {
		if (mSearchRequest != null) {
			return mSearchRequest;
		}
		return getSearchCriteria(mResources);
	}

	/**
	 * Tries, in order, the saved JSON, the DEFAULT_FILTER preference and the default_filter raw
	 * resource, and uses a Paint category filter if reading that resource throws. The result is
	 * cached in mSearchRequest.
	 */
	private SearchBody getSearchCriteria(Resources res) {
		String json = mSharedPref.getString(PREF_SEARCH_BODY_JSON, null);
		if (!TextUtils.isEmpty(json)) {
			mSearchRequest = JsonConverter.deserialize(json, SearchBody.class);
		}
		if (mSearchRequest == null) {
			Filterables filter;
			String filterJSON = mSharedPref.getString("DEFAULT_FILTER", null);
			if (TextUtils.isEmpty(filterJSON)) {
				// try-with-resources closes the reader whether or not parsing succeeds.
				try (InputStreamReader reader = new InputStreamReader(res.openRawResource(R.raw.default_filter))) {
					filter = JsonConverter.getInstance().fromJson(reader, Filterables.class);
				} catch (Exception e) {
					Log.e("Blue-Color", "error during parsing default filter", e);
					filter = new Filterables().addAttribute("category", "Paint");
				}
			} else {
				filter = JsonConverter.deserialize(filterJSON, Filterables.class);
			}
			mSearchRequest = new SearchBody().setFilter(filter);
		}
		return mSearchRequest;
	}

	@Override
	public String getLangCode() {
		String lang = Locale.getDefault().getLanguage();
		// Chinese locales return a script code: an explicit script in lower case (Hant gives
		// hant), otherwise hans for zh_CN and hant for zh_TW. Any other zh locale falls through to
		// zh.
		if (lang.equals("zh")) {
			if (!TextUtils.isEmpty(Locale.getDefault().getScript())) {
				return Locale.getDefault().getScript().toLowerCase();
			}
			if (Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE)) {
				return "hans";
			} else if (Locale.getDefault().equals(Locale.TRADITIONAL_CHINESE)) {
				return "hant";
			}
		}
		return lang.toLowerCase();
	}

	@Override
	public User getCurrentUser() {
		return mAccountsPrefManager.getCurrentUser();
	}

	@Override
	public String getCurrentUserEmail() {
		return mAccountsPrefManager.getCurrentUserEmail();
	}

	@Override
	public int getInspectionModeId() {
		// Only text_inspection is accepted, so this returns that id whatever was stored.
		int id = mSharedPref.getInt("INSPECTION_MODE", R.id.text_inspection);
		switch (id) {
			case R.id.text_inspection:
				break;
			default:
				id = R.id.text_inspection;
		}
		return id;
	}

	@Override
	public void setInspectionModeId(int id) {
		mSharedPref
				.edit()
				.putInt("INSPECTION_MODE", id)
				.apply();
	}

	@Override
	public int getColorDifferenceId() {
		// A stored id that is not one of the three buttons falls back to CIE2000.
		int id = mSharedPref.getInt("DELTA_E_CONTAINER_ID", R.id.btnCie2000);
		switch (id) {
			case R.id.btnCie2000:
			case R.id.btnCMC2_1:
			case R.id.btnCie76:
				break;
			default:
				id = R.id.btnCie2000;
		}
		return id;
	}

	@Override
	public void setColorDifferenceId(int id) {
		mSharedPref
				.edit()
				.putInt("DELTA_E_CONTAINER_ID", id)
				.apply();
	}

	@Override
	public int getInspectionColorSpaceId() {
		// A stored id outside the five color space buttons falls back to LAB.
		int resID = mSharedPref.getInt(PREF_INSPECTION_SPACE_ID, R.id.btnLAB);
		switch (resID) {
			case R.id.btnLAB:
			case R.id.btnLAB65:
			case R.id.btnRGB:
			case R.id.btnHSB:
			case R.id.btnLCH:
				break;
			default:
				resID = R.id.btnLAB;
		}
		return resID;
	}

	@Override
	public void setInspectionColorSpaceId(int id) {
		mSharedPref.edit()
				.putInt(PREF_INSPECTION_SPACE_ID, id)
				.apply();
	}

	@Override
	public SharedPreferences getPrefs() {
		return mSharedPref;
	}

	@Override
	public long lastUserDataSync(User user) {
		// -1 means no sync has been recorded for that username.
		return mSharedPref.getLong(user.getUsername() + "_synced_success", -1l);
	}

	@Override
	public void setLastUserDataSync(User user) {
		// Records the current wall-clock time in milliseconds.
		mSharedPref.edit().putLong(user.getUsername() + "_synced_success", System.currentTimeMillis()).apply();
	}

	@Override
	public boolean hasInspirationAccess() {
		return hasCategoryAccess("inspirations");
	}

	@Override
	public void setCategoryAccess(String category, boolean access) {
		// Keys join the current session token with the lower-cased category, so flags saved under
		// one token are not seen under another; a flag that was never set reads as false.
		mSharedPref.edit().putBoolean(getColorCloudToken() + category.toLowerCase(), access).apply();
	}

	@Override
	public boolean hasCategoryAccess(String category) {
		return mSharedPref.getBoolean(getColorCloudToken() + category.toLowerCase(), false);
	}

	@Override
	public void persist(String filename, Collection data) {
		// A null collection is logged and nothing is written; otherwise it is stored as JSON under
		// filename as the key.
		if (data == null) {
			Log.w("Blue-Color", "Inspections Cache does not exists");
		} else {
			mSharedPref.edit().putString(filename, JsonConverter.serialize(data, "[]")).apply();
		}
	}
}
