/*
 * Bus event pairing a Palette with a share link and turning the link into an Android share flow.
 * getShareIntent builds a plain-text ACTION_SEND intent whose text names the app from its string
 * resource and ends with the link, then wraps it in a chooser; share starts that chooser from the
 * given activity.
 */
package com.welnemex.application.chroma.datamodel.events;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.datamodel.v2.Palette;

public class PaletteSharedEvent implements IEvent {

    private final Palette palette;
    private final String url;

    public PaletteSharedEvent(Palette p, String url) {
        this.palette = p;
        this.url = url;
    }

    public Palette getPalette() {
        return palette;
    }

    public boolean hasUrl() {
        return !TextUtils.isEmpty(url);
    }

    public String getUrl() {
        return url;
    }

    public Intent getShareIntent(FragmentActivity activity) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "View my Palette");
        // String concatenation turns a null url into the text "null", so hasUrl is how callers can
        // tell whether a link is present.
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Check out my palette I made using " + activity.getString(R.string.app_name) + "\n" + getUrl());
        return Intent.createChooser(shareIntent, "Share Palette via...");
    }

    public void share(FragmentActivity activity) {
        activity.startActivity(getShareIntent(activity));
    }
}
