/*
 * Declares a raw ArrayAdapter base whose subclasses must also expose their whole backing item list
 * through getData.
 */
package com.prinotec.road.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListArrayAdapter extends ArrayAdapter {

    protected BaseListArrayAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
    }

    public abstract ArrayList getData();
}
