/*
 * Declares conversions of a model into an Android Bundle and an org.json JSONObject.
 */
package com.welnemex.application.chroma.datamodel;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public interface Loggable {
    Bundle toLoggableBundle();
    JSONObject toJSONObject() throws JSONException;
}
