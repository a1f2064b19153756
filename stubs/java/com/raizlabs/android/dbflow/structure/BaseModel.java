/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * a model stored through its table's generated adapter. It keeps no fields of its own: the app
 * turns its models into JSON.
 */
package com.raizlabs.android.dbflow.structure;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public class BaseModel implements Model {

    /** Updates the row with this key, or inserts one when there is none. */
    @Override
    public void save() {
        save(adapter().getWritableDatabase());
    }

    public void save(DatabaseWrapper wrapper) {
        adapter().save(this, wrapper);
    }

    /** Throws SQLiteConstraintException when a row with this key exists. */
    public void insert(DatabaseWrapper wrapper) {
        adapter().insert(this, wrapper);
    }

    @Override
    public void update() {
        adapter().update(this, adapter().getWritableDatabase());
    }

    public AsyncModel<BaseModel> async() {
        return new AsyncModel<BaseModel>(this);
    }

    @SuppressWarnings("unchecked")
    private ModelAdapter<BaseModel> adapter() {
        return (ModelAdapter<BaseModel>) FlowManager.getModelAdapter(getClass());
    }
}
