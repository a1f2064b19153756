package com.welnemex.stubs.start;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnemex.application.chroma.BuildConfig;
import com.welnemex.application.chroma.ChromaApplication;
import com.welnemex.chroma.BluetoothColorService;
import com.welnemex.stubs.sensor.ColorSensorStandIn;
import com.welnemex.stubs.server.StubServer;
import com.welnemex.therma.controllers.BluetoothLeService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (its host here), not a test: it starts the stub server and
 * points the app at it, lets Robolectric create the application from the manifest, puts the
 * colour-sensor stand-in in range and hands the app its bound services, then starts the
 * manifest's launcher activity as Android does, prints the texts the screen shows and saves a
 * PNG of it. Run it with the README's Run command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class Start {
    static final String SCREENSHOT = "target/start.png";

    public static void main(String[] args) throws Exception {
        // The server runs before the application is created, as a real one would.
        StubServer.start();
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Hands the application its own bound services, which Robolectric's bindService does not create.
     * The colour service's binder is handed over before the looper first idles: the application's
     * first bind then connects with null, and its rebind (through AnalyticsManager's log) gets it.
     */
    public static void bindServices(Application app) {
        Intent intent = new Intent(app, BluetoothColorService.class)
                .putExtra("com.welnemex.intent.extras.api_key", BuildConfig.api_access_key);
        ServiceController<BluetoothColorService> color = Robolectric.buildService(BluetoothColorService.class, intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothColorService.class), color.get().onBind(intent));
        BluetoothLeService le = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), le.onBind(null));
        color.create();
        ((ChromaApplication) app).getBlueColorService();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ColorSensorStandIn.install(app, -50);
        bindServices(app);

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(SCREENSHOT)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + SCREENSHOT);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            System.out.println("  [" + ((TextView) view).getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
