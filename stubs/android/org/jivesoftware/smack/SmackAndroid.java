// Stand-in for org.jivesoftware.smack.SmackAndroid from aSmack (Smack's Android build, not served; the served
// smack-core 4.0.7 has no such class): init(Context) runs Smack's start-up configuration once and keeps the
// instance.
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {
    private static SmackAndroid sSmackAndroid;

    private SmackAndroid() {
        SmackConfiguration.getVersion();
    }

    public static synchronized SmackAndroid init(Context ctx) {
        if (sSmackAndroid == null) {
            sSmackAndroid = new SmackAndroid();
        }
        return sSmackAndroid;
    }
}
