/*
 * Bus event that hands subscribers one Inspection, set once in the constructor and read through
 * its getter.
 */
package com.welnemex.application.chroma.datamodel.events;

import com.welnemex.application.chroma.datamodel.v2.Inspection;

public class InspectionChangedEvent implements IEvent {

	private final Inspection inspection;

	public InspectionChangedEvent(Inspection i) {
		this.inspection = i;
	}
	
	public Inspection getInspection() {
		return this.inspection;
	}
	
}
