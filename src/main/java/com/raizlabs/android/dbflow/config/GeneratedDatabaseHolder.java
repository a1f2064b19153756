package com.raizlabs.android.dbflow.config;

import com.raizlabs.android.dbflow.converter.DateConverter;

import java.util.Date;

/**
 * Loaded by name when FlowManager starts: registers the Date converter that the adapters use and
 * the "color_muse" database.
 */
public final class GeneratedDatabaseHolder extends DatabaseHolder {

    public GeneratedDatabaseHolder() {
        typeConverters.put(Date.class, new DateConverter());
        new AppDatabasecolor_muse_Database(this);
    }
}
