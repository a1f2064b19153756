/*
 * Stand-in for Crashlytics Answers' share event.
 */
package com.crashlytics.android.answers;

public class ShareEvent extends AnswersEvent<ShareEvent> {

    public ShareEvent putContentType(String type) {
        return putCustomAttribute("contentType", type);
    }

    public ShareEvent putContentId(String id) {
        return putCustomAttribute("contentId", id);
    }
}
