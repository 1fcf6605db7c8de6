package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads (an ad service, not rebuilt): no ad network is reachable, so
 * every load answers no fill, unless a test's own call to setTestFill says otherwise.
 */
public class AdRequest {
    private static boolean fill = false;

    public static void setTestFill(boolean testFill) {
        fill = testFill;
    }

    public static boolean isFilled() {
        return fill;
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
