// Stand-in for com.crashlytics.android.answers.LoginEvent (Fabric analytics, not served).
package com.crashlytics.android.answers;

public class LoginEvent {
    public LoginEvent putMethod(String method) {
        return this;
    }

    public LoginEvent putSuccess(boolean success) {
        return this;
    }
}
