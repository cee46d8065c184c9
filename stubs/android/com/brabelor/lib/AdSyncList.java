// Stand-in for the offerwall SDK's AdSyncList screen (the ad service can't be had here): the ad list that
// BrabelorSession starts, hosting AdSyncFragment with the session's extras.
package com.brabelor.lib;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class AdSyncList extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("com.brabelor.title"));
        if (savedInstanceState == null) {
            AdSyncFragment fragment = new AdSyncFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
