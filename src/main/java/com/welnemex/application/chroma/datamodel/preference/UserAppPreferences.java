/*
 * Declares the user-level preferences (current user, category access flags, sync time, session
 * clearing and language code), which GeneralAppPreferences implements.
 */
package com.welnemex.application.chroma.datamodel.preference;

import com.welnemex.accounts.datamodel.User;

public interface UserAppPreferences {
	User getCurrentUser();

	String getCurrentUserEmail();

	boolean hasInspirationAccess();

	void setCategoryAccess(String category, boolean access);

	boolean hasCategoryAccess(String category);

	long lastUserDataSync(User user);

	void setLastUserDataSync(User user);

	void clearUserSession();

	String getLangCode();
}
