/*
 * Stand-in for Crashlytics Answers' named custom event.
 */
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {
    private final String mName;

    public CustomEvent(String name) {
        mName = name;
    }
}
