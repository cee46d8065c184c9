/*
 * Compares the requested position with the current one before handing it to Spinner, and on a
 * match calls the listener itself with the selected view and id.
 */
package com.velrelix.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner that also tells its OnItemSelectedListener when the item already selected is chosen
 * again.
 */
public class SelectAgainSpinner extends Spinner {

    public SelectAgainSpinner(Context context) {
        super(context);
    }

    public SelectAgainSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position) {
        // Read before super.setSelection changes the selection; read after it, the two positions
        // would always match.
        boolean same = position == getSelectedItemPosition();
        super.setSelection(position);
        if (same && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
