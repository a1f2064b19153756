/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * loads the app's generated GeneratedDatabaseHolder by name and finds each table's database and
 * adapter. Every init starts from a new holder, so the databases open in the given context.
 */
package com.raizlabs.android.dbflow.config;

import android.content.Context;

import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public class FlowManager {
    private static DatabaseHolder databaseHolder;
    static Context context;

    public static synchronized void init(FlowConfig config) {
        context = config.context;
        try {
            databaseHolder = (DatabaseHolder) Class.forName("com.raizlabs.android.dbflow.config.GeneratedDatabaseHolder").newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The generated database holder is missing", e);
        }
        if (config.openDatabasesOnInit) {
            for (DatabaseDefinition database : databaseHolder.databases.values()) {
                database.getWritableDatabase();
            }
        }
    }

    public static DatabaseDefinition getDatabase(Class<?> databaseClass) {
        return databaseHolder.databases.get(databaseClass);
    }

    public static DatabaseDefinition getDatabaseForTable(Class<?> table) {
        return databaseHolder.databaseForTable.get(table);
    }

    public static DatabaseWrapper getWritableDatabase(Class<?> databaseClass) {
        return getDatabase(databaseClass).getWritableDatabase();
    }

    @SuppressWarnings("unchecked")
    public static <T> ModelAdapter<T> getModelAdapter(Class<T> table) {
        return (ModelAdapter<T>) getDatabaseForTable(table).modelAdapters.get(table);
    }
}
