// Stand-in for the offerwall SDK's SessionCallback: receives a point or action result (-1 on failure).
package com.brabelor.lib;

import android.content.Context;

public interface SessionCallback {
    void onResult(Context context, int result);
}
