/*
 * Ties an interstitial to an action supplied by the caller. show stores the action, and getState
 * decides whether it runs at once, right after showAd, or later from onFinished or onFailed; each
 * of these paths reports to AdManager.onInterstitialHandled. A single static receiver records the
 * audio service's current item when a Paused broadcast arrives while awaitingItem is set.
 */
package com.jaldelio.abuchaarikhwan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Provides default handling for interstitials.
 */
public abstract class InterstitialHelperBase {
    /**
     * Shared with AudioServiceReceiver, which fills it and clears awaitingItem, so only the first
     * Paused broadcast after the flag is set is kept.
     */
    static AudioItem currentItem = null;
    static boolean awaitingItem = false;
    static boolean stateChangePending = false;
    static Context context = null;

    private Runnable pendingAction;
    boolean ready = true;

    private static AudioServiceReceiver receiver;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.jaldelio.abuchaarikhwan.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateString = intent.getStringExtra("com.jaldelio.abuchaarikhwan.extra.STATE");
                // valueOf throws if the state extra is missing or is not a PlaybackState name, and
                // any state other than Paused is ignored.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Paused:
                        if (awaitingItem) {
                            currentItem = intent.getParcelableExtra("com.jaldelio.abuchaarikhwan.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                }
            }
        }
    }

    static void registerReceiver(Context context) {
        // The static field keeps this to one registration, and only senders holding the
        // PLAYER_STATE permission reach the receiver.
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("com.jaldelio.abuchaarikhwan.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, filter, "com.jaldelio.abuchaarikhwan.permission.PLAYER_STATE", null);
        }
    }

    static void unregisterReceiver(Context context) {
        if (receiver != null) {
            // IllegalArgumentException means the receiver was not registered with this context;
            // the field is cleared anyway, so a later registerReceiver registers again.
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            receiver = null;
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Cleared after running so that a later callback does not run the same action twice.
            pendingAction = null;
        }
    }


    protected abstract int getState();

    protected abstract boolean canShow(Activity activity);

    /**
     * Shows the interstitial; the action runs at the point given by {@link #getState()}.
     * @return the result of {@link #showAd(Activity)}, or false in the FAILED state
     */
    public final boolean show(Activity activity, Runnable action) {
        // Overwrites any action left by an earlier show that never ran.
        pendingAction = action;

        // A FAILED state runs the action at once and never tries showAd, so the caller is never
        // left waiting on an ad that cannot load.
        if (getState() == AdState.FAILED) {
            runPendingAction();
            AdManager.onInterstitialHandled();
            return false;
        }

        boolean requested = showAd(activity);
        // If showAd declined, or the ad is already SHOWING, the action runs now; otherwise it
        // waits for onFinished or onFailed.
        if (!requested || getState() == AdState.SHOWING) {
            runPendingAction();
            AdManager.onInterstitialHandled();
        }
        return requested;
    }

    protected abstract boolean isReady();

    protected abstract boolean showAd(Activity activity);

    /**
     * Hook for subclasses; does nothing by default.
     */
    protected void onBeforeShow(Activity activity) {
    }


    protected final void onFinished() {
        // The action runs only in CLOSED or CLOSED_OR_FAILED, but AdManager is notified in every
        // state.
        if (getState() == AdState.CLOSED || getState() == AdState.CLOSED_OR_FAILED) {
            runPendingAction();
        }
        AdManager.onInterstitialHandled();
    }

    protected final void onFailed() {
        // Outside CLOSED_OR_FAILED the action stays stored after a failure, and AdManager is still
        // notified.
        if (getState() == AdState.CLOSED_OR_FAILED) {
            runPendingAction();
        }
        AdManager.onInterstitialHandled();
    }
}
