/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * the settings FlowManager.init takes.
 */
package com.raizlabs.android.dbflow.config;

import android.content.Context;

/**
 * Keeps only these two settings; DBFlow 3's builder also takes database holders and database
 * configs.
 */
public class FlowConfig {
    final Context context;
    final boolean openDatabasesOnInit;

    FlowConfig(Builder builder) {
        context = builder.context;
        openDatabasesOnInit = builder.openDatabasesOnInit;
    }

    public static class Builder {
        private final Context context;
        private boolean openDatabasesOnInit;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder openDatabasesOnInit(boolean openDatabasesOnInit) {
            this.openDatabasesOnInit = openDatabasesOnInit;
            return this;
        }

        public FlowConfig build() {
            return new FlowConfig(this);
        }
    }
}
