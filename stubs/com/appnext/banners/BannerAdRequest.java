package com.appnext.banners;

/**
 * Stand-in for AppNext's ad request (an ad service, not rebuilt): no ad network is reachable, so
 * every AppNext load answers no fill, unless a test's own call to setTestFill says otherwise.
 */
public class BannerAdRequest {
    private static boolean fill = false;

    public static void setTestFill(boolean testFill) {
        fill = testFill;
    }

    public static boolean isFilled() {
        return fill;
    }
}
