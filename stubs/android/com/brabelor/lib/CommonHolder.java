// Stand-in for the offerwall SDK's CommonHolder: a list row whose view the adapter fills itself.
package com.brabelor.lib;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class CommonHolder extends RecyclerView.ViewHolder {
    public CommonHolder(View view) {
        super(view);
    }
}
