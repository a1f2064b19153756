/*
 * Stand-in for Crashlytics Answers' named custom event.
 */
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {
    private final String mName;

    public CustomEvent(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return mName + super.toString();
    }
}
