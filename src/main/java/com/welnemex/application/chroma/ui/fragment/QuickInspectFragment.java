/*
 * Shows a reference and a sample color reading side by side, fills three value rows in the color
 * space chosen in GeneralAppPreferences, and shows a delta E banner once the inspection can
 * compare them. onCreate builds the working Inspection from the arguments: a reading becomes the
 * reference of a new inspection, or a serialized inspection is read back and copied. onCreate also
 * registers with the default EventBus, and onDestroy unregisters. Scan results arrive as
 * ColorInputEvent and fill the sample or reference slot, then updateColorData redraws. Once the
 * inspection can be saved, it is saved and editing goes on with a copy.
 */
package com.welnemex.application.chroma.ui.fragment;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.datamodel.ChromaReading;
import com.welnemex.application.chroma.datamodel.events.ColorInputEvent;
import com.welnemex.application.chroma.datamodel.preference.GeneralAppPreferences;
import com.welnemex.application.chroma.datamodel.v2.Inspection;
import com.welnemex.application.chroma.datamodel.v2.converters.JsonConverter;
import com.welnemex.application.chroma.ui.BottomSheetActivity;
import com.welnemex.application.chroma.ui.CustomFLoatingActionMenu;
import com.welnemex.application.chroma.util.ActivityUtils;
import com.welnemex.application.chroma.util.AppUtils;
import com.welnemex.application.chroma.util.BehaviorUtils;
import com.welnemex.color.ColorConverter;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QuickInspectFragment extends Fragment {
    /**
     * Working inspection that is displayed and edited. It starts empty and onCreate may replace
     * it, depending on which argument key is present.
     */
    private Inspection inspection = new Inspection();
    /**
     * Color for an empty slot and the start color of every swatch animation; onCreate reads it
     * from R.color.dark_gray.
     */
    private int mNoScanColor;

    private View referenceView,sampleView;

    private ImageView imgDiscardReference, imgDiscardSample;

    private TextView txtDeltaE, txtDescription;

    public QuickInspectFragment(){

    }

    public static QuickInspectFragment newInstance(){
        return new QuickInspectFragment();
    }

    /**
     * Puts the inspection under INSPECTION_JSON. If serialization throws, the exception is
     * swallowed and the bundle stays without that key, so onCreate finds neither key and keeps the
     * empty Inspection from the field initializer.
     */
    public static QuickInspectFragment newInstance(Inspection inspection){
        QuickInspectFragment fragment = new QuickInspectFragment();
        Bundle bundle = new Bundle();
        try {
            bundle.putString("INSPECTION_JSON", JsonConverter.serialize(inspection,null));
        } catch (Exception exception) {

        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The reading is stored under READING_JSON, and onCreate turns it into the reference of a
     * fresh inspection with no sample.
     */
    public static QuickInspectFragment newInstance(ChromaReading colorable){
        QuickInspectFragment fragment = new QuickInspectFragment();
        Bundle bundle = new Bundle();
        bundle.putString("READING_JSON",JsonConverter.serialize(colorable,null));
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu and onOptionsItemSelected would not be invoked for
        // this fragment.
        setHasOptionsMenu(true);
        mNoScanColor = ContextCompat.getColor(getContext(), R.color.dark_gray);

        if(getArguments() != null){
            // READING_JSON is checked first, so it wins if a bundle ever holds both keys.
            if(getArguments().containsKey("READING_JSON")){ // New inspection
                inspection = new Inspection();
                ChromaReading reading = JsonConverter.deserialize(getArguments().getString("READING_JSON"), ChromaReading.class);
                inspection.setReference(reading);
            } else if(getArguments().containsKey("INSPECTION_JSON")){
                // The deserialized inspection is replaced by the object its copy() returns, and
                // the fragment edits that copy.
                inspection = JsonConverter.deserialize(getArguments().getString("INSPECTION_JSON"), Inspection.class);
                if(inspection != null){
                    inspection = inspection.copy();
                }
            }
        } else {
            if(inspection == null){
                inspection = new Inspection();
            } else {
                inspection = inspection.copy();
            }
        }

        // Stays registered from onCreate until onDestroy, so events can arrive while no view
        // exists; updateColorData returns early in that case.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each discard icon clears its slot through discardInspectionScan, and each swatch asks
        // for a new scan of its slot.
        View root = inflater.inflate(R.layout.fragment_quick_inspect, container, false);
        imgDiscardReference = (ImageView)root.findViewById(R.id.imgDiscardReference);
        imgDiscardReference.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                discardInspectionScan(0);
            }
        });
        imgDiscardSample = (ImageView)root.findViewById(R.id.imgDiscardSample);
        imgDiscardSample.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                discardInspectionScan(1);
            }
        });
        txtDescription = (TextView)root.findViewById(R.id.txtDeltaEDescription);
        txtDeltaE = (TextView)root.findViewById(R.id.txtDeltaE);
        referenceView = root.findViewById(R.id.reference_color);
        sampleView = root.findViewById(R.id.sample_color);

        // Tapping the sample swatch asks the activity's CustomFLoatingActionMenu (R.id.fab_menu)
        // for a SCAN_TYPE_COLOR scan, and the result comes back through onEvent. The host activity
        // must contain that view, or the cast or call fails.
        sampleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CustomFLoatingActionMenu)getActivity().findViewById(R.id.fab_menu)).onScanClick(ColorInputEvent.SCAN_TYPE_COLOR);
            }
        });

        // Same as the sample swatch, but the scan is requested as SCAN_TYPE_REFERENCE, so onEvent
        // stores the result as the reference.
        referenceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CustomFLoatingActionMenu)getActivity().findViewById(R.id.fab_menu)).onScanClick(ColorInputEvent.SCAN_TYPE_REFERENCE);
            }
        });

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.quick_inspect, menu);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Redraws on every resume, so the current color space and difference settings read from
        // GeneralAppPreferences take effect when the screen returns.
        updateColorData(inspection);
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        txtDescription = null;
        txtDeltaE = null;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // Toggles the options sheet: if nothing is in bottom_frame, InspectOptionsFragment is
            // shown as a bottom sheet; otherwise the sheet state is reset. Nothing happens unless
            // the host is a BottomSheetActivity.
            case R.id.action_options:
                if(getActivity() instanceof BottomSheetActivity){
                    Fragment f = getActivity().getSupportFragmentManager().findFragmentById(R.id.bottom_frame);
                    if(f == null) {
                        ((BottomSheetActivity)getActivity()).showFragmentAsBottomSheet(new InspectOptionsFragment());
                    } else{
                        ((BottomSheetActivity)getActivity()).resetState();
                    }
                }
                break;
            case R.id.action_view:
                // Opens InspectionLogFragment in the activity's R.id.frame container.
                ActivityUtils.transitionFragmentForward(getActivity(), new InspectionLogFragment(), R.id.frame);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // 0 discards the reference scan, 1 the sample scan
    private void discardInspectionScan(int scanType){
        // Values other than 0 and 1 clear nothing, but the view is still redrawn.
        switch(scanType){
            case 0:
                inspection.setReference(null);
                break;
            case 1:
                inspection.setSample(null);
                break;
        }
        updateColorData(inspection);
    }

    /**
     * MAIN thread mode makes updateColorData touch the views on the UI thread even when the event
     * is posted from elsewhere.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ColorInputEvent event){
        // Events carrying anything other than a ChromaReading are dropped, and that includes a
        // null colorable.
        if(!(event.getColorable() instanceof ChromaReading)){
            return;
        }

        // Color type 1 is the sample, 2 the reference
        switch(event.getColorType()){
            case ColorInputEvent.SCAN_TYPE_COLOR:
                inspection.setSample((ChromaReading)event.getColorable());
                break;
            case ColorInputEvent.SCAN_TYPE_REFERENCE:
                inspection.setReference((ChromaReading)event.getColorable());
                break;
        }

        // Redraws before any save, so the screen always shows the pair that was just completed.
        updateColorData(inspection);

        // After saving, editing continues on the object returned by copy(), so later scans or
        // discards change the copy and not the saved instance.
        if(inspection.canSave()){
            inspection.save();
            inspection = inspection.copy();
        }
    }

    /**
     * Redraw order: container visibility, discard icons and swatches, then labels and values in
     * the preferred space, then the delta E banner. The method returns early when there is no
     * view, so it is harmless before onCreateView or after onDestroyView.
     */
    private void updateColorData(Inspection inspection){
        if(getView() == null){
            return;
        }

        ColorConverter.Lab referenceLab = inspection.getReferenceLAB();
        ColorConverter.Lab sampleLab = inspection.getSampleLAB();

        // The data rows are hidden only when both slots are empty; with just one reading, the
        // other row shows "---".
        if(sampleLab == null && referenceLab == null){
            getView().findViewById(R.id.data_container).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.data_container).setVisibility(View.VISIBLE);
        }

        imgDiscardReference.setVisibility(referenceLab == null ? View.GONE : View.VISIBLE);
        // An empty slot animates from mNoScanColor to mNoScanColor, so its swatch stays dark gray;
        // a filled slot fades from dark gray to the reading's sRGB color.
        updateScanColor(referenceView, referenceLab == null ? mNoScanColor : referenceLab.toRGB(ColorConverter.RGBSpace.sRGB).getColor());

        imgDiscardSample.setVisibility(sampleLab == null ? View.GONE : View.VISIBLE);
        updateScanColor(sampleView, sampleLab == null? mNoScanColor : sampleLab.toRGB(ColorConverter.RGBSpace.sRGB).getColor());

        // The preference stores the id of a color-space button. An id matching none of these cases
        // leaves the labels and values as they were.
        switch(GeneralAppPreferences.getInstance().getInspectionColorSpaceId()) {
            // Shows the stored Lab values unchanged, with one decimal each.
            case R.id.btnLAB:
                ((TextView) getView().findViewById(R.id.txtL)).setText("L");
                ((TextView) getView().findViewById(R.id.txtA)).setText("a");
                ((TextView) getView().findViewById(R.id.txtB)).setText("b");
                if (referenceLab != null) {
                    ((TextView)getView().findViewById(R.id.txt_reference_value_1)).setText(String.format(Locale.getDefault(), "%.1f", referenceLab.getL()));
                    ((TextView)getView().findViewById(R.id.txt_reference_value_2)).setText(String.format(Locale.getDefault(), "%.1f", referenceLab.getA()));
                    ((TextView)getView().findViewById(R.id.txt_reference_value_3)).setText(String.format(Locale.getDefault(), "%.1f", referenceLab.getB()));
                } else {
                    ((TextView)getView().findViewById(R.id.txt_reference_value_1)).setText("---");
                    ((TextView)getView().findViewById(R.id.txt_reference_value_2)).setText("---");
                    ((TextView)getView().findViewById(R.id.txt_reference_value_3)).setText("---");
                }
                if (sampleLab != null) {
                    ((TextView)getView().findViewById(R.id.txt_sample_val_1)).setText(String.format(Locale.getDefault(), "%.1f", sampleLab.getL()));
                    ((TextView)getView().findViewById(R.id.txt_sample_val_2)).setText(String.format(Locale.getDefault(), "%.1f", sampleLab.getA()));
                    ((TextView)getView().findViewById(R.id.txt_sample_val_3)).setText(String.format(Locale.getDefault(), "%.1f", sampleLab.getB()));
                } else {
                    ((TextView)getView().findViewById(R.id.txt_sample_val_1)).setText("---");
                    ((TextView)getView().findViewById(R.id.txt_sample_val_2)).setText("---");
                    ((TextView)getView().findViewById(R.id.txt_sample_val_3)).setText("---");
                }
                break;
            case R.id.btnLAB65:
                ((TextView) getView().findViewById(R.id.txtL)).setText("L");
                ((TextView) getView().findViewById(R.id.txtA)).setText("a");
                ((TextView) getView().findViewById(R.id.txtB)).setText("b");
                if (referenceLab != null) {
                    // Converts with toLab(D65) before display. Only the local variable is
                    // reassigned, so the inspection and the difference below still use the stored
                    // Lab.
                    referenceLab = referenceLab.toLab(ColorConverter.Illuminate.D65);
                    ((TextView)getView().findViewById(R.id.txt_reference_value_1)).setText(String.format(Locale.getDefault(), "%.1f", referenceLab.getL()));
                    ((TextView)getView().findViewById(R.id.txt_reference_value_2)).setText(String.format(Locale.getDefault(), "%.1f", referenceLab.getA()));
                    ((TextView)getView().findViewById(R.id.txt_reference_value_3)).setText(String.format(Locale.getDefault(), "%.1f", referenceLab.getB()));
                } else {
                    ((TextView)getView().findViewById(R.id.txt_reference_value_1)).setText("---");
                    ((TextView)getView().findViewById(R.id.txt_reference_value_2)).setText("---");
                    ((TextView)getView().findViewById(R.id.txt_reference_value_3)).setText("---");
                }
                if (sampleLab != null) {
                    sampleLab = sampleLab.toLab(ColorConverter.Illuminate.D65);
                    ((TextView)getView().findViewById(R.id.txt_sample_val_1)).setText(String.format(Locale.getDefault(), "%.1f", sampleLab.getL()));
                    ((TextView)getView().findViewById(R.id.txt_sample_val_2)).setText(String.format(Locale.getDefault(), "%.1f", sampleLab.getA()));
                    ((TextView)getView().findViewById(R.id.txt_sample_val_3)).setText(String.format(Locale.getDefault(), "%.1f", sampleLab.getB()));
                } else {
                    ((TextView)getView().findViewById(R.id.txt_sample_val_1)).setText("---");
                    ((TextView)getView().findViewById(R.id.txt_sample_val_2)).setText("---");
                    ((TextView)getView().findViewById(R.id.txt_sample_val_3)).setText("---");
                }
                break;
            case R.id.btnRGB:
                ((TextView) getView().findViewById(R.id.txtL)).setText("R");
                ((TextView) getView().findViewById(R.id.txtA)).setText("G");
                ((TextView) getView().findViewById(R.id.txtB)).setText("B");
                if (referenceLab != null) {
                    // sRGB channels are shown as whole numbers with %d.
                    ColorConverter.RGB rgb = referenceLab.toRGB(ColorConverter.RGBSpace.sRGB);
                    ((TextView)getView().findViewById(R.id.txt_reference_value_1)).setText(String.format(Locale.getDefault(), "%d", rgb.getRed()));
                    ((TextView)getView().findViewById(R.id.txt_reference_value_2)).setText(String.format(Locale.getDefault(), "%d", rgb.getGreen()));
                    ((TextView)getView().findViewById(R.id.txt_reference_value_3)).setText(String.format(Locale.getDefault(), "%d", rgb.getBlue()));
                } else {
                    ((TextView)getView().findViewById(R.id.txt_reference_value_1)).setText("---");
                    ((TextView)getView().findViewById(R.id.txt_reference_value_2)).setText("---");
                    ((TextView)getView().findViewById(R.id.txt_reference_value_3)).setText("---");
                }
                if (sampleLab != null) {
                    ColorConverter.RGB rgb = sampleLab.toRGB(ColorConverter.RGBSpace.sRGB);
                    ((TextView)getView().findViewById(R.id.txt_sample_val_1)).setText(String.format(Locale.getDefault(), "%d", rgb.getRed()));
                    ((TextView)getView().findViewById(R.id.txt_sample_val_2)).setText(String.format(Locale.getDefault(), "%d", rgb.getGreen()));
                    ((TextView)getView().findViewById(R.id.txt_sample_val_3)).setText(String.format(Locale.getDefault(), "%d", rgb.getBlue()));
                } else {
                    ((TextView)getView().findViewById(R.id.txt_sample_val_1)).setText("---");
                    ((TextView)getView().findViewById(R.id.txt_sample_val_2)).setText("---");
                    ((TextView)getView().findViewById(R.id.txt_sample_val_3)).setText("---");
                }
                break;
            case R.id.btnHSB:
                ((TextView) getView().findViewById(R.id.txtL)).setText("H");
                ((TextView) getView().findViewById(R.id.txtA)).setText("S");
                ((TextView) getView().findViewById(R.id.txtB)).setText("B");
                // The same array is filled by RGBtoHSB for the reference and then again for the
                // sample, each time before its values are printed with three decimals.
                float[] vals = new float[3];
                if (referenceLab != null) {
                    ColorConverter.RGB rgb = referenceLab.toRGB(ColorConverter.RGBSpace.sRGB);
                    AppUtils.RGBtoHSB(rgb.getRed(), rgb.getGreen(), rgb.getBlue(), vals);
                    ((TextView)getView().findViewById(R.id.txt_reference_value_1)).setText(String.format(Locale.getDefault(), "%.3f", vals[0]));
                    ((TextView)getView().findViewById(R.id.txt_reference_value_2)).setText(String.format(Locale.getDefault(), "%.3f", vals[1]));
                    ((TextView)getView().findViewById(R.id.txt_reference_value_3)).setText(String.format(Locale.getDefault(), "%.3f", vals[2]));
                } else {
                    ((TextView)getView().findViewById(R.id.txt_reference_value_1)).setText("---");
                    ((TextView)getView().findViewById(R.id.txt_reference_value_2)).setText("---");
                    ((TextView)getView().findViewById(R.id.txt_reference_value_3)).setText("---");
                }
                if (sampleLab != null) {
                    ColorConverter.RGB rgb = sampleLab.toRGB(ColorConverter.RGBSpace.sRGB);
                    AppUtils.RGBtoHSB(rgb.getRed(), rgb.getGreen(), rgb.getBlue(), vals);
                    ((TextView)getView().findViewById(R.id.txt_sample_val_1)).setText(String.format(Locale.getDefault(), "%.3f", vals[0]));
                    ((TextView)getView().findViewById(R.id.txt_sample_val_2)).setText(String.format(Locale.getDefault(), "%.3f", vals[1]));
                    ((TextView)getView().findViewById(R.id.txt_sample_val_3)).setText(String.format(Locale.getDefault(), "%.3f", vals[2]));
                } else {
                    ((TextView)getView().findViewById(R.id.txt_sample_val_1)).setText("---");
                    ((TextView)getView().findViewById(R.id.txt_sample_val_2)).setText("---");
                    ((TextView)getView().findViewById(R.id.txt_sample_val_3)).setText("---");
                }
                break;
            case R.id.btnLCH:
                ((TextView) getView().findViewById(R.id.txtL)).setText("L");
                ((TextView) getView().findViewById(R.id.txtA)).setText("c");
                ((TextView) getView().findViewById(R.id.txtB)).setText("h");
                if (referenceLab != null) {
                    // The L, c and h row labels map to lightness, chroma and hue from toLCH, each
                    // shown with one decimal.
                    ColorConverter.LCH lch = referenceLab.toLCH();
                    ((TextView)getView().findViewById(R.id.txt_reference_value_1)).setText(String.format(Locale.getDefault(), "%.1f", lch.getLightness()));
                    ((TextView)getView().findViewById(R.id.txt_reference_value_2)).setText(String.format(Locale.getDefault(), "%.1f", lch.getChroma()));
                    ((TextView)getView().findViewById(R.id.txt_reference_value_3)).setText(String.format(Locale.getDefault(), "%.1f", lch.getHue()));
                } else {
                    ((TextView)getView().findViewById(R.id.txt_reference_value_1)).setText("---");
                    ((TextView)getView().findViewById(R.id.txt_reference_value_2)).setText("---");
                    ((TextView)getView().findViewById(R.id.txt_reference_value_3)).setText("---");
                }
                if (sampleLab != null) {
                    ColorConverter.LCH lch = sampleLab.toLCH();
                    ((TextView)getView().findViewById(R.id.txt_sample_val_1)).setText(String.format(Locale.getDefault(), "%.1f", lch.getLightness()));
                    ((TextView)getView().findViewById(R.id.txt_sample_val_2)).setText(String.format(Locale.getDefault(), "%.1f", lch.getChroma()));
                    ((TextView)getView().findViewById(R.id.txt_sample_val_3)).setText(String.format(Locale.getDefault(), "%.1f", lch.getHue()));
                } else {
                    ((TextView)getView().findViewById(R.id.txt_sample_val_1)).setText("---");
                    ((TextView)getView().findViewById(R.id.txt_sample_val_2)).setText("---");
                    ((TextView)getView().findViewById(R.id.txt_sample_val_3)).setText("---");
                }
                break;
        }

        // The banner appears only when canInspect allows a comparison; the difference formula is
        // chosen by the preference's color difference id.
        if(inspection.canInspect()){
            double dE = inspection.getColorDifference(GeneralAppPreferences.getInstance().getColorDifferenceId());
            txtDeltaE.setText(String.format(Locale.getDefault(),"∆E %.1f",dE));
            txtDescription.setText(inspection.getDifferenceDescription(dE));

            // Green at dE 0 fading to red at dE 5 and above
            int color = Color.rgb((int)Math.min(255, Math.max(0, dE / 5d * 255)), (int)Math.min(255, Math.max(0, (5 - dE)/5d * 255)), 0);
            ((View)txtDeltaE.getParent()).setBackgroundColor(color);
            // For the background above, dE 2 gives red 2/5*255 = 102 and green 3/5*255 = 153,
            // while dE 7.5 clamps to red 255 and green 0. Both text views then use a color chosen
            // by AppUtils.getContrastingColor against that background.
            color = AppUtils.getContrastingColor(color);
            txtDeltaE.setTextColor(color);
            txtDescription.setTextColor(color);
            // Animates the grandparent of txtDeltaE, the banner container, while the background
            // color is set on the direct parent.
            BehaviorUtils.animateIn(((View)txtDeltaE.getParent().getParent()));
        } else {
            BehaviorUtils.animateOut(((View) txtDeltaE.getParent().getParent()));
        }
    }

    /**
     * The fade always starts at mNoScanColor rather than the swatch's current color, so every
     * redraw replays it from dark gray. The view's current background drawable must be a
     * GradientDrawable, or the cast throws.
     */
    private void updateScanColor(View textView, final int color){
        final GradientDrawable drawable = ((GradientDrawable)textView.getBackground().getCurrent());
        int colorFrom = mNoScanColor;
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, color);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                drawable.setColor((int) valueAnimator.getAnimatedValue());
            }
        });
        colorAnimation.start();
    }

    /**
     * Returns the live working inspection, so changes made by the caller show up on the next
     * redraw.
     */
    public Inspection getInspection(){
        return inspection;
    }

    /**
     * Lets code outside the fragment redraw the current inspection, for example after a setting
     * changes.
     */
    public void updateColorData(){
        updateColorData(inspection);
    }

}
