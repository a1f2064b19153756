/*
 * Stand-in for Crashlytics Answers (analytics are not rebuilt): it keeps the events it is given
 * and sends nothing.
 */
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Answers extends Kit {

    public static Answers getInstance() {
        return Fabric.getKit(Answers.class);
    }

    public void logLogin(LoginEvent event) {
        record(event);
    }

    public void logCustom(CustomEvent event) {
        record(event);
    }

    public void logShare(ShareEvent event) {
        record(event);
    }
}
