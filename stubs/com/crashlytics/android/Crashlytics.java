// Stand-in for Crashlytics (com.crashlytics.android), which is not served and sends crash reports
// to a service: a kit that does nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
