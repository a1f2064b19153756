package com.welnemex.accounts.web;

import com.google.gson.GsonBuilder;
import com.welnemex.application.chroma.util.ServerSetting;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * Builds the accounts service. Bodies and responses map only the @Expose fields, and null
 * fields are left out.
 */
public class AccountsWebServiceHelper {

    public static AccountsWebService createService() {
        return new RestAdapter.Builder()
                .setEndpoint(ServerSetting.url("https://cloud.example/accounts"))
                .setConverter(new GsonConverter(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()))
                .build()
                .create(AccountsWebService.class);
    }
}
