/*
 * Shows one ad row and turns taps on it into listener calls. bindAd stores the item and fills the
 * thumbnail, texts, colored action badge and NEW or not-applied badges; onClick then uses that
 * stored item, so a row must be bound and setListener called before it can handle a tap. Taps with
 * click code 10 and action type "I" go to setCpi, and all others open the detail page, first
 * asking for confirmation when the item has an age limit.
 */
package com.brabelor.lib;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabelor.R;
import com.brabelor.http.api.AdItem;
import com.brabelor.http.util.DialogUtil;
import com.squareup.picasso.Picasso;

import java.util.Arrays;

public class AdHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private Context mContext;
    private HolderInterface mListener;
    private AdItem mAdItem;

    private ImageView mIvThumb;
    private ImageView mIvIconNew;
    private TextView mTvNotApplied;
    private TextView mTvTitle;
    private TextView mTvAction;
    private TextView mTvPoint;
    private TextView mTvPointName;

    public AdHolder(View view, Context context) {
        super(view);
        mContext = context;

        mIvThumb = view.findViewById(R.id.img_thumbnail);
        mIvIconNew = view.findViewById(R.id.ic_new);
        mTvNotApplied = view.findViewById(R.id.ic_not_applied);
        mTvTitle = view.findViewById(R.id.ad_title);
        mTvAction = view.findViewById(R.id.ad_action);
        mTvPoint = view.findViewById(R.id.ad_point);
        mTvPointName = view.findViewById(R.id.ad_point_txt);

        Typeface typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
        mTvTitle.setTypeface(typeface);
        mTvAction.setTypeface(typeface);
        mTvPoint.setTypeface(typeface);
        mTvNotApplied.setTypeface(typeface);
        mTvPointName.setTypeface(typeface);

        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Click code 10 is also the code that shows the not-applied badge in bindAd, so those rows
        // with action type "I" bypass the detail page.
        if (mAdItem.getClickCode() == 10 && mAdItem.getAdActionType().equals("I")) {
            mListener.setCpi(mAdItem);
        } else {
            checkAgeLimitAndStartDetail(mAdItem);
        }

    }

    private void checkAgeLimitAndStartDetail(AdItem item) {
        // Any positive age limit shows the item's alert message first; the detail page opens only
        // from the dialog's confirm callback, and the second callback is null.
        if (item.getAgeLimit() > 0) {
            DialogUtil.getInsance(mContext).showMessageConfirm(item.getAlertMsg(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mListener.startDetailWeb(item.getDetailUrl(), item.getAdNo());
                }
            }, null);
        } else {
            mListener.startDetailWeb(item.getDetailUrl(), item.getAdNo());
        }
    }

    private Drawable getBgDrawable(String colorStr) {
        // Builds a rounded rectangle filled with the item color; Color.parseColor throws
        // IllegalArgumentException for a string it cannot parse.
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);

        // A null color falls back to white here, and to the layout's text color for bindAd's point.
        if (colorStr == null) {
            drawable.setColor(Color.parseColor("#ffffff"));
        } else {
            drawable.setColor(Color.parseColor(colorStr));
        }
        // Eight values give an x and y radius for each of the four corners, here 4 pixels each.
        drawable.setCornerRadii(new float[]{4, 4, 4, 4, 4, 4, 4, 4});

        return drawable;
    }

    public void bindAd(AdItem item, int position, String pointName) {
        mAdItem = item;
        Picasso.with(mContext)
                .load(item.getThumbImg())
                .into(mIvThumb);

        mTvTitle.setText(item.getAdSubject());
        mTvAction.setText(item.getAdAction());
        // setBackground exists from API 16; older versions use the deprecated
        // setBackgroundDrawable with the same drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mTvAction.setBackground(getBgDrawable(item.getColor()));
        } else {
            mTvAction.setBackgroundDrawable(getBgDrawable(item.getColor()));
        }

        mTvPoint.setText(item.getFrontPoint());
        mTvPoint.setTextColor(item.getColor() == null ? mContext.getResources().getColor(R.color.MainTextColor)
                : Color.parseColor(item.getColor()));

        mTvPointName.setText(pointName);

        // Holders are reused for different ads, so every branch sets both badges' visibility;
        // leaving one unset would show the previous row's badge.
        switch (item.getClickCode()) {
            case 0: // 신규
                // The store under key_ad_no is split on runs of non-digits, so "12,45" yields 12
                // and 45, and an empty store matches no ad.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
                String seenAdNos = sharedPreferences.getString("key_ad_no", "");
                // Whole numbers only: a stored 123 does not mark ad 12 as seen.
                if (Arrays.asList(seenAdNos.split("\\D+")).contains(String.valueOf(item.getAdNo()))) {
                    mIvIconNew.setVisibility(View.GONE);
                } else {
                    mIvIconNew.setVisibility(View.VISIBLE);
                }
                mTvNotApplied.setVisibility(View.GONE);
                break;
            case 10:  // 신청 불가
                mIvIconNew.setVisibility(View.GONE);
                mTvNotApplied.setVisibility(View.VISIBLE);
                break;
            default:
                mIvIconNew.setVisibility(View.GONE);
                mTvNotApplied.setVisibility(View.GONE);
                break;
        }

        // The parity of the ad index passed by the adapter stripes rows: even indexes get
        // light_gray, odd ones white, with both set because views are reused.
        if (position % 2 == 0) {
            itemView.setBackgroundColor(mContext.getResources().getColor(R.color.light_gray));
        } else {
            itemView.setBackgroundColor(Color.parseColor("#ffffff"));
        }
    }

    public void setListener(HolderInterface listener) {
        mListener = listener;
    }
}
