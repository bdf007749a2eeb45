package com.jaldelio.abuchaarikhwan;

/**
 * The states of an interstitial ad that InterstitialHelperBase tells apart. Part of the ad
 * stand-in (see AdManager): no ad network is built in.
 */
public class AdState {
    /**
     * Plain int codes, so a state compares with == and fits a switch.
     */
    public static final int FAILED = 0;
    public static final int SHOWING = 1;
    public static final int CLOSED = 2;
    public static final int CLOSED_OR_FAILED = 3;
}
