// Stand-in for the offerwall SDK's CompleteHolder: a row for an ad already credited; a click opens its page.
package com.brabelor.lib;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabelor.R;
import com.brabelor.http.api.CompleteItem;
import com.squareup.picasso.Picasso;

public class CompleteHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private Context mContext;
    private HolderInterface mListener;
    private CompleteItem mItem;
    private ImageView mIvThumb;
    private TextView mTvTitle;
    private TextView mTvPoint;
    private TextView mTvPointName;

    public CompleteHolder(View view, Context context) {
        super(view);
        mContext = context;
        mIvThumb = view.findViewById(R.id.img_thumbnail);
        mTvTitle = view.findViewById(R.id.ad_title);
        mTvPoint = view.findViewById(R.id.ad_point);
        mTvPointName = view.findViewById(R.id.ad_point_txt);
        view.setOnClickListener(this);
    }

    public void bindCompleted(CompleteItem item, String pointName) {
        mItem = item;
        Picasso.with(mContext).load(item.getThumbImg()).into(mIvThumb);
        mTvTitle.setText(item.getAdSubject());
        mTvPoint.setText(item.getFrontPoint());
        mTvPointName.setText(pointName);
    }

    @Override
    public void onClick(View view) {
        mListener.startDetailWeb(mItem.getDetailUrl(), mItem.getAdNo());
    }

    public void setListener(HolderInterface listener) {
        mListener = listener;
    }
}
