/*
 * Receives a color capture from a peripheral, together with its module info and sense value.
 */
package com.welnemex.chroma.events;

import com.welnemex.chroma.ChromaPeripheral;
import com.welnemex.color.ColorSense;
import com.welnemex.color.model.ChromaModuleInfo;

public interface OnColorCaptureEventListener {
	void onColorCapture(ChromaPeripheral sender, ChromaModuleInfo model, ColorSense senseValue);
}
