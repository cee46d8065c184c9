// Stand-in for com.crashlytics.android.answers.CustomEvent (Fabric analytics, not served): a named event.
package com.crashlytics.android.answers;

public class CustomEvent {
    public CustomEvent(String eventName) {
    }
}
