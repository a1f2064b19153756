/*
 * Lets a row ask its host to begin dragging that row.
 */
package com.welnemex.application.chroma.ui.listeners;

import android.support.v7.widget.RecyclerView;

public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
