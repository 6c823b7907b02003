/*
 * Callback for a button tapped inside an adapter's list row, given the button id, item, row view
 * and position.
 */
package com.prinotec.road.listeners;

import android.view.View;
import android.widget.BaseAdapter;

public interface OnListItemButtonClickListener {

    void onListItemButtonClick(BaseAdapter itemAdapter, int btnId, Object item, View itemView,
                               int position);
}
