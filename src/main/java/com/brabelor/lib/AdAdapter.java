/*
 * Lays out one flat RecyclerView list from three server lists: a header at position 0, ads with
 * banners placed at the positions given by each banner's seq, then, only when completed items
 * exist, a section header and those items, and a footer last. The constructor and setData filter
 * banners and record their positions in setBannerAndDone, then count rows in setTotalSize; every
 * later position lookup uses these cached values. getItemType decides each row's kind for both
 * view-type choice and binding.
 */
package com.brabelor.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brabelor.R;
import com.brabelor.http.api.AdItem;
import com.brabelor.http.api.BannerItem;
import com.brabelor.http.api.CompleteItem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AdAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // 뷰 타입
    private static final int VIEW_TYPE_HEADER = 0;              // 헤더
    private static final int VIEW_TYPE_ITEM = 1;                // 광고
    private static final int VIEW_TYPE_BANNER = 2;              // 배너
    private static final int VIEW_TYPE_COMPLETED_HEADER = 3;    // 완료
    private static final int VIEW_TYPE_COMPLETED = 4;           // 적립완료된 광고
    private static final int VIEW_TYPE_FOOTER = 5;              // 푸터

    /**
     * Cached row count; getTypeAfterComplet treats position mTotalSize - 1 as the footer.
     */
    private int mTotalSize;
    private int mSavePoint;
    /**
     * Ads plus kept banners plus one for the top header; left 0 and unused when there are no
     * completed items.
     */
    private int mCompleteHeaderIndex;

    private List<BannerItem> mBannerList;
    private List<AdItem> mAdList;
    private List<CompleteItem> mCompleteList;
    /**
     * Positions of the kept banners in mBannerList's order, so entry n locates mBannerList.get(n).
     */
    private List<Integer> mBannerIndex;

    private String mCsUrl;
    private String mPointName;
    private HolderInterface mListener;
    private Context mContext;

    private enum ItemType {
        HEADER, AD_ITEM, BANNER, COMPLETE_HEADER, COMPLETED, FOOTER
    }

    public AdAdapter(Context context, List<AdItem> adList, List<BannerItem> bannerList,
                     List<CompleteItem> completeList, int savePoint, String pointName) {

        mContext = context;
        mAdList = adList;
        mSavePoint = savePoint;
        mBannerList = bannerList;
        mCompleteList = completeList;
        mBannerIndex = new ArrayList<>();
        mPointName = pointName;

        // Banners are filtered first because the row count uses the banner size after removals.
        setBannerAndDone();
        setTotalSize();

        LogUtil.d("ad = " + mAdList.size() + ", banner = " + mBannerList.size() +
                ", complete = " + mCompleteList.size() + ", total size = " + mTotalSize + ", pointName = " + mPointName);
    }

    /**
     * 광고, 배너 리스트에서 해당 position 아이템의 index 를 구하는 함수
     *
     * @param position 리스트에서 아이템 index
     * @return 해당 index
     */
    private int getAdIndex(int position) {
        int bannerCnt = 1; // 헤더 포함

        // mBannerIndex keeps the server's banner order, so every banner is counted, whatever its order.
        for (int i : mBannerIndex) {
            if (i <= position) {
                bannerCnt++;
            }
        }
        // Only banners at or before the position are counted, plus one for the header. With 3 ads
        // and a banner at seq 2, position 3 gives 3 - 2 = 1 and position 1 gives 1 - 1 = 0.
        return position - bannerCnt;
    }

    /**
     * Banner list 에서 해당 position 아이템의 index 를 구하는 함수
     *
     * @param position 리스트에서 아이템 index
     * @return 해당 index
     */
    private int getBannerIndex(int position) {
        // The count of entries before the match is the banner's index in mBannerList, since both
        // share one order; only banner rows reach here, so they always match.
        int indexOfBanner = 0;
        for (int index : mBannerIndex) {
            if (position == index) {
                return indexOfBanner;
            }
            indexOfBanner++;
        }
        return indexOfBanner;
    }

    private ItemType getItemType(int position) {
        ItemType itemType;
        if (position == 0) {
            itemType = ItemType.HEADER;
        } else {
            if (mBannerList.size() > 0) {
                // A recorded banner position wins over the count-based layout; any other row goes
                // to getTypeAfterComplet.
                if (mBannerIndex.contains(position)) {
                    itemType = ItemType.BANNER;
                } else {
                    itemType = getTypeAfterComplet(position);
                }
            } else {
                itemType = getTypeAfterComplet(position);
            }
        }
        return itemType;
    }

    private ItemType getTypeAfterComplet(int position) {
        ItemType itemType;
        // With 3 ads, one banner and 2 completed items there are 9 rows: ads and banner at 1 to 4,
        // section header at 5, completed at 6 and 7, footer at 8.
        if (mCompleteList.size() > 0) {
            if (position < mCompleteHeaderIndex) {  // 광고
                itemType = ItemType.AD_ITEM;
            } else if (position == mCompleteHeaderIndex) {  // 완료광고 헤더
                itemType = ItemType.COMPLETE_HEADER;
            } else if (position < getItemCount() - 1) { // 완료
                itemType = ItemType.COMPLETED;
            } else {
                itemType = ItemType.FOOTER;
            }
        } else {
            // Without completed items each row before the last is an ad, since header and banners
            // were handled by the caller.
            if (position < getItemCount() - 1) {    // 광고
                itemType = ItemType.AD_ITEM;
            } else {                                // 푸터
                itemType = ItemType.FOOTER;
            }
        }
        return itemType;
    }

    /**
     * 서버에서 나오는 배너의 순서(seq)를 통하여 광고 리스트에서의 인덱스 위치로 계산한다.
     * 이때 seq가 광고 + 배너 사이즈보다 크면 리스트에서 삭제한다.
     */
    private void setBannerAndDone() {
        // The bound uses the banner count before removals.
        int maxSize = mAdList.size() + mBannerList.size();

        // Removes out-of-range banners from the passed list itself, which the caller also holds.
        // With 3 ads and banners at seq 2 and 9, the bound is 5, so seq 9 is dropped.
        Iterator<BannerItem> iterator = mBannerList.iterator();
        while (iterator.hasNext()) {
            BannerItem item = iterator.next();
            if(item.getSeq() <= maxSize) {
                mBannerIndex.add(item.getSeq());
            } else {
                iterator.remove();
            }
        }
        if (mCompleteList.isEmpty()) {
            mCompleteHeaderIndex = 0;
        } else {
            // With 3 ads and one kept banner the section header lands at 3 + 1 + 1 = 5.
            mCompleteHeaderIndex = mAdList.size() + mBannerList.size() + 1;
        }
    }

    private void setTotalSize() {
        mTotalSize = mAdList.size() + mBannerList.size() + mCompleteList.size();
        // 헤더 + 완료광고 헤더( + 완료 아이템 ) + 푸터
        if (mCompleteList.isEmpty()) {
            mTotalSize += 2;
        } else {
            mTotalSize += 3;
        }
    }

    @Override
    public int getItemCount() {
        return mTotalSize;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        switch (getItemType(position)) {
            case AD_ITEM:
                viewType = VIEW_TYPE_ITEM;
                break;
            case BANNER:
                viewType = VIEW_TYPE_BANNER;
                break;
            case COMPLETE_HEADER:
                viewType = VIEW_TYPE_COMPLETED_HEADER;
                break;
            case COMPLETED:
                viewType = VIEW_TYPE_COMPLETED;
                break;
            case HEADER:
                viewType = VIEW_TYPE_HEADER;
                break;
            default: // FOOTER
                viewType = VIEW_TYPE_FOOTER;
                break;
        }
        return viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        switch (getItemType(position)) {
            case HEADER:
                // The pattern groups digits by three with the locale's separator, so 12345 shows
                // as 12,345 in a comma locale.
                DecimalFormat formatter = new DecimalFormat("#,###");
                ((AdHeaderHolder) viewHolder).bindHeader(formatter.format(mSavePoint), mPointName);
                break;
            case BANNER:
                int indexOfBanner = getBannerIndex(position);
                ((BannerHolder) viewHolder).bindBanner(mBannerList.get(indexOfBanner));
                break;
            case COMPLETE_HEADER:
                // This holder's itemView is the bare TextView built in onCreateViewHolder, so it
                // is cast and styled on each bind.
                TextView textView = (TextView) viewHolder.itemView;
                Typeface typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
                textView.setTypeface(typeface);
                textView.setText(R.string.completed);
                textView.setTextColor(Color.parseColor("#ffffff"));
                textView.setBackgroundColor(Color.parseColor("#747474"));
                break;
            // Position 6 with the section header at 5 binds completed item 6 - 5 - 1 = 0.
            case COMPLETED:
                ((CompleteHolder) viewHolder).bindCompleted(mCompleteList.get(position - mCompleteHeaderIndex - 1), mPointName);
                break;
            case FOOTER:
                break;
            default: // AD_ITEM
                // The ad index, not the position, goes to the holder, so row striping follows ad
                // order regardless of banners.
                int adIndex = getAdIndex(position);
                ((AdHolder) viewHolder).bindAd(mAdList.get(adIndex), adIndex, mPointName);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        // The listener and support URL are given only when a holder is created, so
        // setHolderListener has to run before the first layout to reach every holder.
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                View headerView = LayoutInflater.from(mContext).inflate(R.layout.as2_sdk_item_ad_header, viewGroup, false);
                viewHolder = new AdHeaderHolder(headerView, mContext);
                break;
            case VIEW_TYPE_ITEM:
                View adItemView = LayoutInflater.from(mContext).inflate(R.layout.as2_sdk_item_ad, viewGroup, false);
                viewHolder = new AdHolder(adItemView, mContext);
                ((AdHolder) viewHolder).setListener(mListener);
                break;
            case VIEW_TYPE_BANNER:
                View bannerItemView = LayoutInflater.from(mContext).inflate(R.layout.as2_sdk_item_banner, viewGroup, false);
                viewHolder = new BannerHolder(bannerItemView, mContext);
                break;
            case VIEW_TYPE_COMPLETED:
                View completeItemView = LayoutInflater.from(mContext).inflate(R.layout.as2_sdk_item_completed, viewGroup, false);
                viewHolder = new CompleteHolder(completeItemView, mContext);
                ((CompleteHolder) viewHolder).setListener(mListener);
                break;
            case VIEW_TYPE_COMPLETED_HEADER:
                // The section header is a code-built full-width TextView with 10 px padding and 12
                // sp text.
                TextView textView = new TextView(mContext);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textView.setPadding(10, 10, 10, 10);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                textView.setLayoutParams(params);
                textView.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
                viewHolder = new CommonHolder(textView);
                break;
            case VIEW_TYPE_FOOTER:
                View footerView = LayoutInflater.from(mContext).inflate(R.layout.as2_sdk_item_ad_footer, viewGroup, false);

                TextView tvGuideEnquiry = footerView.findViewById(R.id.guide_enquiry);
                // The guide text is formatted with the point name as its argument.
                tvGuideEnquiry.setText(mContext.getString(R.string.guide_enquiry, mPointName));
                tvGuideEnquiry.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
                TextView tvAdSync = footerView.findViewById(R.id.adsync);
                tvAdSync.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));

                viewHolder = new FooterHolder(footerView);
                ((FooterHolder) viewHolder).setListener(mListener, mCsUrl);
                break;
            default:
                viewHolder = null;
                break;
        }
        return viewHolder;
    }

    public void setData(List<AdItem> adList, List<BannerItem> bannerList, List<CompleteItem> completeList,
                        int savePoint, String pointName) {
        // Nothing here notifies the RecyclerView, so a caller must call a notify method for the
        // new rows to show.
        mAdList = adList;
        mBannerList = bannerList;
        mCompleteList = completeList;
        mSavePoint = savePoint;
        mPointName = pointName;

        // Cleared first because setBannerAndDone appends to it.
        mBannerIndex.clear();
        setBannerAndDone();
        setTotalSize();
    }

    /**
     * Holders that already exist keep the values they were created with.
     */
    public void setHolderListener(HolderInterface listener, String csUrl) {
        mListener = listener;
        mCsUrl = csUrl;
    }

}
