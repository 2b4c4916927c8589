// Stand-in for Answers' ContentViewEvent (com.crashlytics.android.answers), which is not served.
package com.crashlytics.android.answers;

public class ContentViewEvent extends AnswersEvent<ContentViewEvent> {
    String contentId;

    public ContentViewEvent putContentId(String contentId) {
        this.contentId = contentId;
        return this;
    }
}
