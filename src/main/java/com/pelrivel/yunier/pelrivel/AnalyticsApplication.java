/*
 * Application that lazily builds a single Google Analytics tracker from an XML resource and
 * returns that same tracker on every later call.
 */
package com.pelrivel.yunier.pelrivel;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {

    private Tracker mTracker;

    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.google_analitycs);
        }
        return mTracker;
    }

}
