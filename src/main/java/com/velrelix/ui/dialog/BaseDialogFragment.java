/*
 * Gives dialog fragments a lazily built id-to-View lookup cache tied to the fragment's view
 * lifetime, and widens the dialog window to full width with a transparent background when it
 * starts. findView fills the cache and onDestroyView empties it.
 */
package com.velrelix.ui.dialog;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager;

import java.util.HashMap;

/**
 * Base DialogFragment class.
 */
public class BaseDialogFragment extends DialogFragment {
    /**
     * View caches.
     */
    private HashMap viewCache = null;

    /**
     * Get view corresponding to id using cache.
     *
     * @param id view id.
     * @return View.
     */
    public View findView(int id) {
        View view = null;

        if (viewCache == null) {
            viewCache = new HashMap();
        }

        // The int id is boxed to an Integer key; a cached null counts as a miss, so an id not
        // found before is looked up again.
        view = (View) viewCache.get(id);

        if (view == null) {
            View root = getView();
            // Before the view exists or after it is destroyed, nothing is cached and null is
            // returned.
            if (root != null) {
                view = root.findViewById(id);
                viewCache.put(id, view);
            }
        }

        return view;
    }

    /**
     * Clear view cache.
     */
    public void clearViewCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing here stops findView from returning views of a destroyed layout after the
        // fragment builds a new one.
        clearViewCache();
    }

    /**
     * Override this method to fix dialog size.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
    }
}
