// Stand-in for com.kobakei.ratethisapp.RateThisApp (Android-RateThisApp 1.x, not served; the code called it under
// its ProGuard name com.a.a.b): the "rate this app" dialog with yes / no / later buttons. The library counts
// launches in onStart(Context), which the code never calls; here each showRateDialogIfNeeded call counts as a
// launch. The dialog shows once the app has been launched criteriaLaunchTimes times or criteriaInstallDays days
// have passed since the first count; yes and no stop it for good, later (or cancelling) starts the count again.
package com.kobakei.ratethisapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import java.util.concurrent.TimeUnit;

public class RateThisApp {
    private static final String PREF_NAME = "RateThisApp";
    private static final String KEY_FIRST_LAUNCH = "rta_first_launch";
    private static final String KEY_LAUNCH_TIMES = "rta_launch_times";
    private static final String KEY_OPT_OUT = "rta_opt_out";

    /**
     * Null until init is called, so showRateDialogIfNeeded fails without it, whereas the library
     * starts with a default config.
     */
    private static Config sConfig;
    private static Callback sCallback;

    public static void init(Config config) {
        sConfig = config;
    }

    public static void setCallback(Callback callback) {
        sCallback = callback;
    }

    public static boolean showRateDialogIfNeeded(final Context context) {
        final SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref.getBoolean(KEY_OPT_OUT, false)) {
            return false;
        }
        long now = System.currentTimeMillis();
        long firstLaunch = pref.getLong(KEY_FIRST_LAUNCH, now);
        int launchTimes = pref.getInt(KEY_LAUNCH_TIMES, 0) + 1;
        pref.edit().putLong(KEY_FIRST_LAUNCH, firstLaunch).putInt(KEY_LAUNCH_TIMES, launchTimes).apply();
        if (launchTimes < sConfig.mCriteriaLaunchTimes
                && now - firstLaunch < TimeUnit.DAYS.toMillis(sConfig.mCriteriaInstallDays)) {
            return false;
        }
        final Runnable later = new Runnable() {
            @Override
            public void run() {
                pref.edit().remove(KEY_FIRST_LAUNCH).remove(KEY_LAUNCH_TIMES).apply();
                if (sCallback != null) {
                    sCallback.onCancelClicked();
                }
            }
        };
        // A text id never set stays 0 and goes to the builder as is, while the library substitutes
        // its own default strings for 0.
        new AlertDialog.Builder(context)
                .setTitle(sConfig.mTitleId)
                .setMessage(sConfig.mMessageId)
                .setPositiveButton(sConfig.mYesButtonId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pref.edit().putBoolean(KEY_OPT_OUT, true).apply();
                        if (sCallback != null) {
                            sCallback.onYesClicked();
                        }
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                    }
                })
                .setNegativeButton(sConfig.mNoButtonId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pref.edit().putBoolean(KEY_OPT_OUT, true).apply();
                        if (sCallback != null) {
                            sCallback.onNoClicked();
                        }
                    }
                })
                .setNeutralButton(sConfig.mCancelButtonId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        later.run();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        later.run();
                    }
                })
                .show();
        return true;
    }

    public static class Config {
        private final int mCriteriaInstallDays;
        private final int mCriteriaLaunchTimes;
        private int mTitleId;
        private int mMessageId;
        private int mYesButtonId;
        private int mNoButtonId;
        private int mCancelButtonId;

        public Config(int criteriaInstallDays, int criteriaLaunchTimes) {
            mCriteriaInstallDays = criteriaInstallDays;
            mCriteriaLaunchTimes = criteriaLaunchTimes;
        }

        public void setTitle(int stringId) {
            mTitleId = stringId;
        }

        public void setMessage(int stringId) {
            mMessageId = stringId;
        }

        public void setYesButtonText(int stringId) {
            mYesButtonId = stringId;
        }

        public void setNoButtonText(int stringId) {
            mNoButtonId = stringId;
        }

        public void setCancelButtonText(int stringId) {
            mCancelButtonId = stringId;
        }
    }

    public interface Callback {
        void onYesClicked();

        void onNoClicked();

        void onCancelClicked();
    }
}
