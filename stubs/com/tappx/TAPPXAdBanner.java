/*
 * Stand-in for the Tappx ad network's SDK, which no registry serves: a plain replacement with
 * just the calls MainActivity makes, handing on to the banner's own pause, resume and destroy.
 */
package com.tappx;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

public class TAPPXAdBanner {

    public static void Pause(PublisherAdView banner) {
        if (banner != null) banner.pause();
    }

    public static void Resume(PublisherAdView banner) {
        if (banner != null) banner.resume();
    }

    public static void Destroy(PublisherAdView banner) {
        if (banner != null) banner.destroy();
    }
}
