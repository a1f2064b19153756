/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * turns a model value into the value stored in its column and back.
 */
package com.raizlabs.android.dbflow.converter;

public abstract class TypeConverter<DataClass, ModelClass> {

    public abstract DataClass getDBValue(ModelClass model);

    public abstract ModelClass getModelValue(DataClass data);
}
