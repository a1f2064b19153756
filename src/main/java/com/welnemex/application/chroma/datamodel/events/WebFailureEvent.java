/*
 * Bus event wrapping a Retrofit error, with a check for an HTTP 401 response.
 */
package com.welnemex.application.chroma.datamodel.events;

import retrofit.RetrofitError;

public class WebFailureEvent implements IEvent {
    private final RetrofitError mError;

    public WebFailureEvent(RetrofitError error) {
        this.mError = error;
    }

    public RetrofitError getError() {
        return mError;
    }

    public boolean isTokenInvalid() {
        // The kind check comes first, so getResponse is read only for HTTP errors; any other kind,
        // or a null error, yields false.
        return mError != null
                && mError.getKind() == RetrofitError.Kind.HTTP
                && mError.getResponse().getStatus() == 401;
    }
}
