// Stand-in for the offerwall SDK's HolderInterface: what the ad list rows ask their screen to do.
package com.brabelor.lib;

import com.brabelor.http.api.AdItem;

public interface HolderInterface {
    void setCpi(AdItem item);

    void startDetailWeb(String url, int adNo);
}
