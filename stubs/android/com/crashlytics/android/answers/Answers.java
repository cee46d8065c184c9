// Stand-in for com.crashlytics.android.answers.Answers (Fabric analytics, not served): a kit whose log calls send
// nothing.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit<Boolean> {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    /**
     * Drops the event, unlike Fabric's Answers.
     */
    public void logCustom(CustomEvent event) {
    }

    public void logPurchase(PurchaseEvent event) {
    }

    public void logLogin(LoginEvent event) {
    }

    public void logSignUp(SignUpEvent event) {
    }
}
