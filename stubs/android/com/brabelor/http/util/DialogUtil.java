// Stand-in for the offerwall SDK's dialog helper (com.brabelor.http.util.DialogUtil): an OK/Cancel message box.
package com.brabelor.http.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtil {
    private final Context mContext;

    private DialogUtil(Context context) {
        mContext = context;
    }

    public static DialogUtil getInsance(Context context) {
        return new DialogUtil(context);
    }

    public void showMessageConfirm(int resId, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
        showMessageConfirm(mContext.getString(resId), ok, cancel);
    }

    public void showMessageConfirm(String msg, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
        new AlertDialog.Builder(mContext)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, ok)
                .setNegativeButton(android.R.string.cancel, cancel)
                .show();
    }
}
