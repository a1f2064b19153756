/*
 * Registers a new account by reusing the whole login flow of UserLoginTask and swapping only the
 * web call for the service's signup request. An indeterminate progress dialog appears when the
 * task starts. It is dismissed when the task finishes, before the parent stores the session and
 * notifies the listener.
 */
package com.welnemex.accounts.tasks;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.welnemex.accounts.R;
import com.welnemex.accounts.datamodel.AuthenticatedResponse;
import com.welnemex.accounts.datamodel.User;
import com.welnemex.accounts.web.AccountsWebService;

public class AccountCreationTask extends UserLoginTask {

    private MaterialDialog mDialog;

    public AccountCreationTask(Context context, String serviceAccessToken, String email, String password, String applicationID, OnAuthResponseListener listener) {
        super(context, serviceAccessToken, email, password, applicationID, listener);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mDialog = new MaterialDialog.Builder(mContext)
                .content(R.string.com_welnemex_account_checking_email)
                .progress(true, -1)
                .progressIndeterminateStyle(false).show();
    }

    /**
     * Overrides the parent's hook, so doInBackground maps signup failures to result codes exactly
     * as it does for login.
     */
    protected AuthenticatedResponse performWebCall(AccountsWebService mService, String mServiceAccessToken, User mUser) {
        return mService.signup(mServiceAccessToken, mUser);
    }

    @Override
    protected void onPostExecute(String error) {
        mDialog.dismiss();
        super.onPostExecute(error);
    }
}
