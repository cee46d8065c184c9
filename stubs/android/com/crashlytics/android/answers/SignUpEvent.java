// Stand-in for com.crashlytics.android.answers.SignUpEvent (Fabric analytics, not served).
package com.crashlytics.android.answers;

public class SignUpEvent {
    public SignUpEvent putMethod(String method) {
        return this;
    }

    public SignUpEvent putSuccess(boolean success) {
        return this;
    }
}
