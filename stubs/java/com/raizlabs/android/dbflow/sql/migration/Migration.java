/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * a schema change run when the database is created or upgraded to its version.
 */
package com.raizlabs.android.dbflow.sql.migration;

import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public interface Migration {

    void onPreMigrate();

    void migrate(DatabaseWrapper database);

    void onPostMigrate();
}
