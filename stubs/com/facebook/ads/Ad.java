package com.facebook.ads;

/**
 * Stand-in for the ad SDK: an ad. Nothing is served here.
 */
public interface Ad {
}
