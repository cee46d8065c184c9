// Stand-in for the offerwall SDK's AdHeaderHolder: the list header with the customer's saved points.
package com.brabelor.lib;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brabelor.R;

public class AdHeaderHolder extends RecyclerView.ViewHolder {
    private TextView mTvPoint;
    private TextView mTvPointName;

    public AdHeaderHolder(View view, Context context) {
        super(view);
        mTvPoint = view.findViewById(R.id.ad_point);
        mTvPointName = view.findViewById(R.id.ad_point_txt);
    }

    public void bindHeader(String savePoint, String pointName) {
        mTvPoint.setText(savePoint);
        mTvPointName.setText(pointName);
    }
}
