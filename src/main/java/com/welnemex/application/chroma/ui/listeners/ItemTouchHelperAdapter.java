/*
 * Callbacks an adapter implements to react to rows being dragged or swiped away.
 */
package com.welnemex.application.chroma.ui.listeners;

public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
