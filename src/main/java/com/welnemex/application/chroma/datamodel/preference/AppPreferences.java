package com.welnemex.application.chroma.datamodel.preference;

import android.content.SharedPreferences;

import com.welnemex.application.chroma.datamodel.web.SearchBody;

import java.util.Collection;

/**
 * Base App preferences
 */
public interface AppPreferences {
	/**
	 * Get the preferences being managed by the {@link AppPreferences}.
	 *
	 * @return Your Standard {@link SharedPreferences} of the application.
	 */
	SharedPreferences getPrefs();

	int getProductDisplay();

	void setProductDisplay(int display);

	String getColorCloudToken();

	void clearUserSession();

	void setSearchCriteria(SearchBody searchCriteria);

	SearchBody getSearchCriteria();

	String getCurrentUserEmail();

	/**
	 * The shown implementation falls back to a default when the stored id is not an accepted one.
	 */
	int getInspectionModeId();

	void setInspectionModeId(int id);

	int getColorDifferenceId();

	void setColorDifferenceId(int id);

	int getInspectionColorSpaceId();

	void setInspectionColorSpaceId(int id);

	/**
	 * Stores data as JSON under the key filename. A null collection is only logged, and the
	 * existing value is kept.
	 */
	void persist(String filename, Collection data);
}
