/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * runs a query on the transaction queue and hands its rows to a callback on the main thread.
 */
package com.raizlabs.android.dbflow.sql.queriable;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.database.transaction.QueryTransaction;

public class AsyncQuery<T> {
    private final Where<T> query;
    private final DatabaseDefinition database;
    private QueryTransaction.QueryResultListCallback<T> callback;

    public AsyncQuery(Where<T> query, DatabaseDefinition database) {
        this.query = query;
        this.database = database;
    }

    public AsyncQuery<T> queryListResultCallback(QueryTransaction.QueryResultListCallback<T> callback) {
        this.callback = callback;
        return this;
    }

    public void execute() {
        database.beginTransactionAsync(new QueryTransaction<>(query, callback)).build().execute();
    }
}
