// Stand-in for the offerwall SDK's FooterHolder: the list footer; its enquiry line opens the enquiry page.
package com.brabelor.lib;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brabelor.R;

public class FooterHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private HolderInterface mListener;
    private String mCsUrl;

    public FooterHolder(View view) {
        super(view);
        view.findViewById(R.id.guide_enquiry).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        mListener.startDetailWeb(mCsUrl, 0);
    }

    public void setListener(HolderInterface listener, String csUrl) {
        mListener = listener;
        mCsUrl = csUrl;
    }
}
