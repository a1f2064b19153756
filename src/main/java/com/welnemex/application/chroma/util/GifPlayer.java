/*
 * Plays a frame animation on an ImageView by loading numbered drawables one at a time. run
 * alternates between two steps. With no drawable pending, it has loadDrawable decode the next
 * frame on the shared background thread, which posts the player back to the view. With a drawable
 * pending, it shows it, advances index and reposts itself after delayMillis. init must run before
 * any player starts, because the background handler is static.
 */
package com.welnemex.application.chroma.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.ImageView;

import com.welnemex.application.chroma.ChromaApplication;

import java.lang.ref.WeakReference;

public class GifPlayer implements Runnable {

    private final String formattedResource;
    private final long delayMillis;
    /**
     * Held weakly so the player does not keep the view alive, and run stops once the view is gone.
     */
    private final WeakReference<ImageView> imageView;
    private final String packageName;
    static Handler backgroundHandler;
    static HandlerThread bgThread;
    private int index = 0;
    private boolean isCanceled = false;
    private Drawable currentDrawable;

    public static void init(){
        bgThread = new HandlerThread("GifPlayer");
        bgThread.start();
        backgroundHandler = new Handler(bgThread.getLooper());
    }

    public static void destroy() {
        backgroundHandler.removeCallbacks(null);
        bgThread.quit();
    }

    public GifPlayer(ImageView imageView, long delayMillis, String formattedRes) {
        this.formattedResource = formattedRes;
        this.delayMillis = delayMillis;
        this.imageView = new WeakReference<>(imageView);
        packageName = ChromaApplication.ApplicationContext.getPackageName();
    }

    @Override
    public void run() {
        // cancel only sets this flag, so playback ends at the next scheduled run.
        if(isCanceled || imageView.get() == null)
            return;

        //load resource
        if(currentDrawable == null) {
            loadDrawable();
        }
        //set resource
        else {
            imageView.get().setImageDrawable(currentDrawable);
            index++;
            currentDrawable = null;
            imageView.get().postDelayed(this, delayMillis);
        }
    }

    //retrieve resource from id in background thread, then set again in main thread
    private void loadDrawable() {
        // The index is formatted into the resource name pattern, so index 3 looks up the drawable
        // named for frame 3.
        int temp = imageView.get().getResources().getIdentifier(String.format(formattedResource, index), "drawable", packageName);
        //no frame at this index: start over from the first frame
        if(temp==0)
        {
            index = 0;
            temp = imageView.get().getResources().getIdentifier(String.format(formattedResource, index), "drawable", packageName);
        }
        final int id = temp;

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (imageView.get() != null) {
                    try {
                        currentDrawable = imageView.get().getContext().getDrawable(id);
                        imageView.get().post(GifPlayer.this);
                    } catch (OutOfMemoryError e) {
                        try {
                            System.gc();
                        } catch (Exception oom) { }
                    }
                }
            }
        });
    }

    public void cancel() {
        isCanceled = true;
    }
}
