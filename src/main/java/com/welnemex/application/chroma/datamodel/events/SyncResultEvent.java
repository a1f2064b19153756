/*
 * Bus event reporting whether a sync succeeded, together with the User it concerns; both values
 * are fixed at construction and read through getters.
 */
package com.welnemex.application.chroma.datamodel.events;

import com.welnemex.accounts.datamodel.User;

public class SyncResultEvent implements IEvent {

	private final boolean syncSuccess;
	private final User mUser;
	
	public SyncResultEvent(boolean success, User u) {
		this.syncSuccess = success;
		this.mUser = u;
	}
	
	public boolean getSyncSuccess() {
		return this.syncSuccess;
	}
	
	public User getUser() {
		return this.mUser;
	}
}
