/*
 * Wraps a parsed device protobuf and, at construction, derives the values the rest of the app
 * reads from it: the highest-priority calibration, an adjustment object built from that
 * calibration's best textured adjustment method, and factory white and black points taken from the
 * calibration's JSON items. Both constructors store the message and then run init, which fills the
 * derived fields; the getters return those fields or read the message, except getCalibrationItems,
 * which parses the JSON again on each call.
 */
package com.welnemex.color.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.protobuf.InvalidProtocolBufferException;
import com.welnemex.color.CalibrationItem;
import com.welnemex.color.ChromaUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This just preserves the original protocol buffer and adds some useful objects
 * needed by all devices.
 */
public class ChromaModuleInfo {

    private InternalChromaDeviceMessage.ChromaDevice mChromaDeviceProto;
    private InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration mCalibration;
    /**
     * Holds whatever ChromaUtils returns: a neural network if one is produced, otherwise a lookup
     * table; null when no method qualifies.
     */
    private Object mAdjustmentObject;
    private CalibrationItem mWhitePoint;
    private CalibrationItem mBlackPoint;

    public ChromaModuleInfo(byte[] device) throws InvalidProtocolBufferException {
        mChromaDeviceProto = InternalChromaDeviceMessage.ChromaDevice.parseFrom(device);
        init();
    }

    public ChromaModuleInfo(InternalChromaDeviceMessage.ChromaDevice device) {
        mChromaDeviceProto = device;
        init();
    }

    public InternalChromaDeviceMessage.ChromaDevice getChromaProto() {
        return mChromaDeviceProto;
    }

    private void init() {
        ArrayList<InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration> list = new ArrayList<>(mChromaDeviceProto.getCalibrationsList());
        // With no calibrations, init leaves every derived field null.
        if(list.size() > 0) {
            Collections.sort(list, new Comparator<InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration>() {
                @Override
                public int compare(InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration lhs, InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration rhs) {
                    // Ascending by priority, and Collections.sort is stable, so the last element
                    // has the highest priority and, among ties, is the one that came last in the
                    // message; priorities 1, 3, 3 pick the second 3.
                    return lhs.getPriority() < rhs.getPriority() ? -1 : (lhs.getPriority() == rhs.getPriority() ? 0 : 1);
                }
            });

            mCalibration = list.get(list.size() - 1);
            InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod method = null;
            int priority = 0;

            // find the best texture
            if(mCalibration.getBatch() != null) {
                for (InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod m : mCalibration.getBatch().getAdjustmentMethodsList()) {
                    // Needs a non-empty texture type and a priority strictly above the best so
                    // far, which starts at 0: methods with priority 0 or less are never picked,
                    // and for priorities 2, 5, 5 the first 5 wins.
                    if ((m.getPhysicalTextureType() != null && m.getPhysicalTextureType().length() > 0) && m.getPriority() > priority) {
                        priority = m.getPriority();
                        method = m;
                    }
                }
            }

            // Get Adjustment Object.
            if(method != null) {
                mAdjustmentObject = ChromaUtils.getNeuralNetwork(method);
                if(mAdjustmentObject == null) {
                    mAdjustmentObject = ChromaUtils.getLookupTable(method);
                }
            }

            //Lets set white and black to prevent crashes
            try {
                List<CalibrationItem> items = getCalibrationItems();
                // Serial "1.0" gets zero points; "1.1" to "1.3" take the second-to-last item as
                // white with a zero black; every other serial takes the last two items, so with 10
                // items white is index 8 and black index 9.
                switch(mChromaDeviceProto.getSerial()) {
                    case "1.0":
                        mWhitePoint = new CalibrationItem(0, 0, 0);
                        mBlackPoint = new CalibrationItem(0, 0, 0);
                        break;
                    case "1.1":
                    case "1.2":
                    case "1.3":
                        mWhitePoint = items.get(items.size() - 2);
                        mBlackPoint = new CalibrationItem(0, 0, 0);
                        break;
                    case "2.0":
                    case "2.1":
                    case "3.0":
                    case "3.01.00":
                    case "4.0":
                    default:
                        mWhitePoint = items.get(items.size() - 2);
                        mBlackPoint = items.get(items.size() - 1);
                        break;
                }
            } catch(Exception ex) {

            }
        }
    }

    public List<CalibrationItem> getCalibrationItems() {
        Gson gson = new Gson();
        // Builds a new Gson and parses the selected calibration's data JSON into a list on every
        // call.
        return gson.fromJson(mCalibration.getDataJson(), new TypeToken<List<CalibrationItem>>(){}.getType());
    }

    public InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration getChromaCalibration() {
        return mCalibration;
    }

    public Object getAdjustmentMethod() { return mAdjustmentObject; }

    @Override
    public String toString() {
        return String.format("serial=%s batch=%d model=%s",
                getSerialNumber(),
                getBatch(),
                getModel());
    }

    public CalibrationItem getFactoryWhitePoint() {
        return mWhitePoint;
    }

    public CalibrationItem getFactoryBlackPoint() {
        return mBlackPoint;
    }

    public String getSerialNumber() {
        return mChromaDeviceProto.getSerial();
    }

    public int getBatch() {
        // Reports 0 when the calibration has no batch.
        return (mCalibration.getBatch() == null) ? 0 : mCalibration.getBatch().getBatchNumber();
    }

    public String getModel() {
        return mChromaDeviceProto.getChromaModel();
    }

    public boolean canCalibrateWhitePoint() {
        // Matches init, where serial "1.0" gets a fixed zero white point.
        return !getSerialNumber().equals("1.0");
    }
}
