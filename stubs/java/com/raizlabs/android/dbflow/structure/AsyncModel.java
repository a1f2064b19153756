/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * runs the model's own save() or update() on the transaction queue, then tells the listener on
 * the main thread.
 */
package com.raizlabs.android.dbflow.structure;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.transaction.ITransaction;
import com.raizlabs.android.dbflow.structure.database.transaction.Transaction;

public class AsyncModel<T extends Model> {

    public interface OnModelChangedListener<T> {
        void onModelChanged(T model);
    }

    private final T model;
    private OnModelChangedListener<T> listener;

    public AsyncModel(T model) {
        this.model = model;
    }

    public AsyncModel<T> withListener(OnModelChangedListener<T> listener) {
        this.listener = listener;
        return this;
    }

    public void save() {
        execute(true);
    }

    public void update() {
        execute(false);
    }

    private void execute(final boolean save) {
        FlowManager.getDatabaseForTable(model.getClass()).beginTransactionAsync(new ITransaction() {
            @Override
            public void execute(DatabaseWrapper databaseWrapper) {
                if (save) {
                    model.save();
                } else {
                    model.update();
                }
            }
        }).success(new Transaction.Success() {
            @Override
            public void onSuccess(Transaction transaction) {
                if (listener != null) listener.onModelChanged(model);
            }
        }).build().execute();
    }
}
