/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * a row that can store itself.
 */
package com.raizlabs.android.dbflow.structure;

public interface Model {

    void save();

    void update();
}
