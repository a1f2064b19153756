/*
 * Callback for authentication tasks; a null response means the web call failed.
 */
package com.welnemex.accounts.tasks;

import com.welnemex.accounts.datamodel.AuthenticatedResponse;
import com.welnemex.accounts.datamodel.User;

public interface OnAuthResponseListener {
    void onAuthentication(User mUser, AuthenticatedResponse mResponse);
}
