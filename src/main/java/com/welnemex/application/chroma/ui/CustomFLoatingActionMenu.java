/*
 * Turns a third-party floating action menu into the colour-sensor control. Taps on the main button
 * or its label request a reading or prompt a connection, and the sub-buttons close the menu, run
 * calibration or open scan history. Captured readings become ChromaReading objects, which are
 * logged and posted on the EventBus as ColorInputEvent. While attached, the view subscribes to
 * connection-state events to refresh its label. setActivity must be called before calibrating,
 * scanning or updating the label, since these use mActivity. A long press on the first child lets
 * the user drag all children sideways.
 */
package com.welnemex.application.chroma.ui;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.clans.fab.Label;
import com.welnemex.application.chroma.ChromaApplication;
import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.activity.MainActivity;
import com.welnemex.application.chroma.controllers.AnalyticsManager;
import com.welnemex.application.chroma.datamodel.ChromaReading;
import com.welnemex.application.chroma.datamodel.events.ColorInputEvent;
import com.welnemex.application.chroma.ui.fragment.RecyclerViewFragment;
import com.welnemex.application.chroma.ui.fragment.ScanHistoryFragment;
import com.welnemex.application.chroma.util.ActivityUtils;
import com.welnemex.application.chroma.util.BehaviorUtils;
import com.welnemex.chroma.BluetoothColorService;
import com.welnemex.chroma.ChromaPeripheral;
import com.welnemex.chroma.events.OnCalibrationEventListener;
import com.welnemex.chroma.events.OnColorCaptureEventListener;
import com.welnemex.color.ColorConverter;
import com.welnemex.color.ColorSense;
import com.welnemex.color.model.ChromaModuleInfo;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;

import java.lang.reflect.Field;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * In a CoordinatorLayout this view gets BehaviorUtils.CustomBottomBehavior by default.
 */
@CoordinatorLayout.DefaultBehavior(BehaviorUtils.CustomBottomBehavior.class)
public class CustomFLoatingActionMenu extends FloatingActionMenu implements View.OnClickListener {


    /**
     * Widest child width over all layout passes so far. It only grows.
     */
    private float maxChildWidth = 0;
    /**
     * Null until setActivity is called.
     */
    private MainActivity mActivity;

    public CustomFLoatingActionMenu(Context context) {
        super(context);
        init(context);
    }

    public CustomFLoatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomFLoatingActionMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The label is set before the sub-buttons are inflated into this menu. The sub-buttons are
     * wired to this class's onClick.
     */
    private void init(Context context) {
        setMenuButtonLabelText(getContext().getString(R.string.connect_device));
        inflate(context, R.layout.scan_action_menu, this);

        findViewById(R.id.action_close).setOnClickListener(this);
        findViewById(R.id.action_calibrate).setOnClickListener(this);
        findViewById(R.id.action_scan_history).setOnClickListener(this);

        // The first child gets the gesture-driven listener. Because onTouch always returns true,
        // that child's own touch handling never sees the events.
        TouchEventController touchController = new TouchEventController(context);
        getChildAt(0).setOnTouchListener(touchController);
    }


    /**
     * Each button's label is stored in the tag under R.id.fab_label. Giving each label its
     * button's id lets one onClick switch treat a label tap like a button tap. The main button's
     * label gets id fab_label, so tapping it starts a scan. The menu then opens with animation.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ((Label) findViewById(R.id.action_calibrate).getTag(R.id.fab_label)).setId(R.id.action_calibrate);
        ((Label) findViewById(R.id.action_calibrate).getTag(R.id.fab_label)).setOnClickListener(this);

        ((Label) findViewById(R.id.action_close).getTag(R.id.fab_label)).setId(R.id.action_close);
        ((Label) findViewById(R.id.action_close).getTag(R.id.fab_label)).setOnClickListener(this);

        ((Label) findViewById(R.id.action_scan_history).getTag(R.id.fab_label)).setId(R.id.action_scan_history);
        ((Label) findViewById(R.id.action_scan_history).getTag(R.id.fab_label)).setOnClickListener(this);

        getMainButton().setId(R.id.action_options);
        ((Label) getMainButton().getTag(R.id.fab_label)).setId(R.id.fab_label);
        ((Label) getMainButton().getTag(R.id.fab_label)).setOnClickListener(this);

        open(true);
    }

    /**
     * Keeps maxChildWidth at the widest child after each layout.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        for (int i = 0; i < getChildCount(); i++) {
            maxChildWidth = Math.max(maxChildWidth, getChildAt(i).getWidth());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * requestCalibration reports whether the device was connected and calibration started. If not,
     * the connection screen opens. Otherwise, a toast later reports success or failure.
     */
    public void onCalibrateClick() {
        boolean isConnectedAndInitiated = ((ChromaApplication) mActivity.getApplication()).getBlueColorService().requestCalibration(new OnCalibrationEventListener() {
            @Override
            public void onCalibration(ChromaPeripheral peripheral, boolean result, double[] whitepointratio) {
                if (result)
                    Toast.makeText(getContext(), R.string.calibration_successful, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getContext(), R.string.calibration_failure_message, Toast.LENGTH_LONG).show();
            }
        });

        if (!isConnectedAndInitiated) {
            ActivityUtils.startConnectionActivity(mActivity);
        }
    }

    /**
     * type is carried into the posted event so subscribers know which scan kind produced the
     * reading. Each capture is converted to RGBC with the two-degree observer, logged to analytics
     * and posted.
     */
    public void onScanClick(final int type) {
        final ChromaApplication app = (ChromaApplication) getContext().getApplicationContext();

        boolean isConnectedAndStarted = app.getBlueColorService().requestColor(new OnColorCaptureEventListener() {
            @Override
            public void onColorCapture(ChromaPeripheral peripheral, ChromaModuleInfo info, ColorSense sense) {
                ChromaReading r = ChromaReading.create(sense.toRGBC(info, ColorConverter.Observer.TWO_DEGREE));
                AnalyticsManager.getInstance(getContext()).log("Chroma Reading", r);
                EventBus.getDefault().post(new ColorInputEvent(r, type, true));
            }
        });

        // When the request started, a loading view is shown on the current fragment. Otherwise the
        // user is sent to the connection screen.
        if (isConnectedAndStarted) {
            showScanningIndicator();
        } else {
            ActivityUtils.startConnectionActivity(mActivity);
        }
    }

    /**
     * Method called when the status of the device changes
     *
     * @param event {@link ConnectionStateChangedEvent}
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionStateChangedEvent event) {
        // ThreadMode.MAIN delivers this on the UI thread, so the label can be changed directly.
        updateConnectDeviceText();
    }

    /**
     * Builds a new history fragment on each call and slides it in from the bottom.
     */
    private void onScanHistoryClick() {
        ActivityUtils.transitionFragmentFromBottom(((FragmentActivity) getContext()), new ScanHistoryFragment(), R.id.frame);
    }

    /**
     * Labels share their buttons' ids, so each case handles both the button and its label.
     * fab_label is the main button's label.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab_label:
                onScanClick(ColorInputEvent.SCAN_TYPE_COLOR);
                break;
            case R.id.action_close:
                close(true);
                break;
            case R.id.action_scan_history:
                // The menu is closed before the history fragment is shown.
                close(true);
                onScanHistoryClick();
                break;
            case R.id.action_calibrate:
                onCalibrateClick();
                break;
        }
    }

    public void setActivity(MainActivity mActivity) {
        this.mActivity = mActivity;
    }

    /**
     * Hides the menu when gone is true. The tag under R.id.fab_menu stores the visible flag, which
     * is the inverse of gone.
     */
    public void beGone(boolean gone) {
        setTag(R.id.fab_menu, !gone);
        setVisibility((gone) ? GONE : VISIBLE);
    }

    /**
     * Only a RecyclerViewFragment gets the "scanning" loading view. Any other fragment shows no
     * indicator.
     */
    private void showScanningIndicator() {
        Fragment fragment = ActivityUtils.getCurrentFragment(mActivity);
        if (fragment instanceof RecyclerViewFragment) {
            ((RecyclerViewFragment) fragment).showLoadingView(true, true, getContext().getString(R.string.scanning_color));
        }
    }

    /**
     * The label reads "scan colour" when a peripheral is connected and "connect device" otherwise.
     * It is left unchanged if the service is null.
     */
    public void updateConnectDeviceText() {
        BluetoothColorService service = ((ChromaApplication) mActivity.getApplicationContext()).getBlueColorService();
        if (service != null) {
            final boolean isDeviceConnected = service.isPeripheralConnected();
            setMenuButtonLabelText(getContext().getString(isDeviceConnected ? R.string.scan_color : R.string.connect_device));
        }
    }

    /**
     * Reads the private mMenuButton field of the runtime class's superclass by reflection. That
     * superclass is FloatingActionMenu only when the instance is exactly this class. On failure it
     * prints the stack trace and returns null.
     */
    public FloatingActionButton getMainButton() {
        try {
            Field field = getClass().getSuperclass().getDeclaredField("mMenuButton");
            field.setAccessible(true);
            return (FloatingActionButton) field.get(this);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Single tap: scan if the menu is open, otherwise refresh the label and open it. Double tap:
     * close the menu and scan. Long press: close the menu, vibrate, and record child offsets so
     * later moves drag every child sideways until the finger lifts or the gesture is cancelled.
     */
    private class TouchEventController extends GestureDetector.SimpleOnGestureListener implements OnTouchListener {
        private final GestureDetector mGestureDetector;
        /**
         * Offset between each child's x and the finger's raw x, captured at long press.
         */
        private float[] dX;
        /**
         * True from a long press until the next up or cancel event. While true, moves drag the
         * children.
         */
        private boolean hasLongPress;

        TouchEventController(Context context) {
            mGestureDetector = new GestureDetector(context, this);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (isOpened()) {
                onScanClick(ColorInputEvent.SCAN_TYPE_COLOR);
            } else {
                updateConnectDeviceText();
                open(true);
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            close(true);
            onScanClick(ColorInputEvent.SCAN_TYPE_COLOR);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            close(true);
            hasLongPress = true;
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

            // The offsets array is reallocated only when the child count has changed since the
            // last long press.
            if (dX == null || dX.length != getChildCount()) {
                dX = new float[getChildCount()];
            }
            for (int i = 0; i < getChildCount(); i++) {//calculate delta x
                // For example, a child at x 200 with the finger at raw x 350 gets an offset of
                // -150. When the finger moves to 300, the child moves to 150, tracking the
                // finger's movement.
                dX[i] = getChildAt(i).getX() - e.getRawX();
            }
        }

        @Override
        @SuppressWarnings("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            // Every event goes to the gesture detector first, so taps and long presses are
            // detected even while dragging.
            mGestureDetector.onTouchEvent(event);
            if (hasLongPress) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        for (int i = 0; i < getChildCount(); i++) {
                            float X = event.getRawX() + dX[i];
                            View child = getChildAt(i);

                            child.setX(X);
                        }
                        break;
                    // Lifting the finger ends the drag, and the children keep their dragged
                    // positions.
                    case MotionEvent.ACTION_UP:
                        hasLongPress = false;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        hasLongPress = false;
                        break;

                    default:
                        break;
                }
            }
            // Consuming every event keeps the child's own click and touch handling from running.
            return true;
        }
    }
}
