// Stand-in for the offerwall SDK's AdSyncFragment (the ad service can't be had here): loads the customer's ad
// list from the ad server and shows it through the SDK's AdAdapter; a row opens its page in FreePangPang.
package com.brabelor.lib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brabelor.R;
import com.brabelor.http.HttpManager;
import com.brabelor.http.api.AdItem;
import com.brabelor.http.api.ResAdList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AdSyncFragment extends Fragment implements HolderInterface {

    public static AdSyncFragment newInstance(String adverId, String partnerId, String uid, String pubIdx, String deviceId,
                                             String title, String customerId, boolean isTest) {
        Bundle args = new Bundle();
        args.putString("com.brabelor.advertising_id", adverId);
        args.putString("com.brabelor.partner_no", partnerId);
        args.putString("com.brabelor.uid_num", uid);
        args.putString("com.brabelor.pub_idx", pubIdx);
        args.putString("com.brabelor.device_id", deviceId);
        args.putString("com.brabelor.title", title);
        args.putString("com.brabelor.cust_id", customerId);
        args.putBoolean("com.brabelor.test", isTest);
        AdSyncFragment fragment = new AdSyncFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final RecyclerView list = new RecyclerView(getActivity());
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        Bundle args = getArguments();
        String encCustomerId;
        try {
            encCustomerId = AES_Util.encrypt(args.getString("com.brabelor.cust_id"));
        } catch (Exception e) {
            LogUtil.e("Encoding Exception : " + e.getMessage());
            return list;
        }
        HttpManager manager = HttpManager.getInstance();
        manager.setServerUrl(args.getBoolean("com.brabelor.test"));
        manager.getApiService().getAdList(args.getString("com.brabelor.partner_no"), args.getString("com.brabelor.uid_num"),
                encCustomerId, args.getString("com.brabelor.pub_idx")).enqueue(new Callback<ResAdList>() {
            @Override
            public void onResponse(Call<ResAdList> call, Response<ResAdList> response) {
                ResAdList res = response.body();
                if (getActivity() == null) return;
                if (res == null || !res.getResult()) {
                    LogUtil.e("getAdList API Fail");
                    if (res != null) Utils.showErrorToast(getActivity(), res);
                    return;
                }
                AdAdapter adapter = new AdAdapter(getActivity(), res.getAdList(), res.getBannerList(), res.getCompleteList(),
                        res.getSavePoint(), res.getPointName());
                adapter.setHolderListener(AdSyncFragment.this, res.getCsUrl());
                list.setAdapter(adapter);
            }

            @Override
            public void onFailure(Call<ResAdList> call, Throwable t) {
                if (getActivity() != null) Toast.makeText(getActivity(), R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        });
        return list;
    }

    @Override
    public void onDestroy() {
        BrabelorSession.setIsStartedAdList(false);
        super.onDestroy();
    }

    @Override
    public void setCpi(AdItem item) {
        Toast.makeText(getActivity(), item.getAlertMsg(), Toast.LENGTH_SHORT).show();
    }

    /** Opens an ad's page; the ad then counts as seen (AdHolder drops its "new" mark). */
    @Override
    public void startDetailWeb(String url, int adNo) {
        if (adNo > 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            prefs.edit().putString("key_ad_no", prefs.getString("key_ad_no", "") + adNo + ",").apply();
        }
        Intent intent = new Intent(getActivity(), FreePangPang.class);
        intent.putExtra(BrabelorSession.ARG_LINK_URL, url);
        intent.putExtra(BrabelorSession.ARG_AD_NO, adNo);
        intent.putExtra("com.brabelor.test", getArguments().getBoolean("com.brabelor.test"));
        startActivity(intent);
    }
}
