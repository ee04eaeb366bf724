package com.facebook.ads;

/**
 * Stand-in for the ad SDK: why an ad did not load.
 */
public class AdError {
}
