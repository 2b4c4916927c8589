// Stand-in for Answers (com.crashlytics.android.answers), which is not served and sends events to
// an analytics service. In place of sending, it writes each event, with its name and attributes,
// to the log under the tag "Answers".
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
    static final String TAG = "Answers";

    public static Answers getInstance() {
        return Fabric.getKit(Answers.class);
    }

    public void logContentView(ContentViewEvent event) {
        Log.i(TAG, "ContentView " + event.contentId + " " + event.attributes);
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, "Custom " + event.name + " " + event.attributes);
    }
}
