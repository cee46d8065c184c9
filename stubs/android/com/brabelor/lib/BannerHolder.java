// Stand-in for the offerwall SDK's BannerHolder: a banner row that opens its link when clicked.
package com.brabelor.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.brabelor.R;
import com.brabelor.http.api.BannerItem;
import com.squareup.picasso.Picasso;

public class BannerHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private Context mContext;
    private ImageView mIvImage;
    private BannerItem mItem;

    public BannerHolder(View view, Context context) {
        super(view);
        mContext = context;
        mIvImage = view.findViewById(R.id.image);
        view.setOnClickListener(this);
    }

    public void bindBanner(BannerItem item) {
        mItem = item;
        Picasso.with(mContext).load(item.getImgUrl()).into(mIvImage);
    }

    @Override
    public void onClick(View view) {
        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mItem.getLinkUrl())));
    }
}
