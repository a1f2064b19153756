/*
 * Callbacks a row implements to react when a drag starts and ends.
 */
package com.welnemex.application.chroma.ui.listeners;

public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
