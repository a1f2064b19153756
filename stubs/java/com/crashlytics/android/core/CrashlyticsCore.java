/*
 * Stand-in for Crashlytics' crash reporter (crash reporting is not rebuilt): it keeps the user
 * and the exceptions it is given and sends nothing.
 */
package com.crashlytics.android.core;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {
    private String mUserIdentifier;
    private String mUserEmail;

    public static CrashlyticsCore getInstance() {
        return Fabric.getKit(CrashlyticsCore.class);
    }

    public void logException(Throwable throwable) {
        record(throwable);
    }

    public void setUserIdentifier(String identifier) {
        mUserIdentifier = identifier;
    }

    public void setUserEmail(String email) {
        mUserEmail = email;
    }
}
