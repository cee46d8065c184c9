/*
 * Response holding the server's "Final" value; getFinal returns -1 whenever getResult is false.
 */
package com.brabelor.http.api;

import com.google.gson.annotations.SerializedName;

public class ResActionCompleted extends BaseResult {
    @SerializedName("Final")
    private int mFinal;

    public int getFinal() {
        return getResult() ? mFinal : -1;
    }
}
