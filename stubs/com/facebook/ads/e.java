package com.facebook.ads;

/**
 * Stand-in for the ad SDK's banner size; c is the 50 dp high banner.
 */
public class e {
    public static final e c = new e(50);

    final int height;

    private e(int height) {
        this.height = height;
    }
}
