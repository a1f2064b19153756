/*
 * Stand-in for Fabric's Kit base class: a kit records what it is given and sends nothing.
 */
package io.fabric.sdk.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Kit {
    private final List<Object> mRecorded = Collections.synchronizedList(new ArrayList<>());

    protected void record(Object entry) {
        mRecorded.add(entry);
    }
}
