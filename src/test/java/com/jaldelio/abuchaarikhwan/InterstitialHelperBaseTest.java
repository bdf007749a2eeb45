/*
 * Checks how InterstitialHelperBase handles the action given to show. A Helper subclass fixes the
 * ad state and whether showAd succeeds, and runs counts how often the action ran. The first two
 * tests cover when the action runs right away and when it waits for onFinished or onFailed, and
 * that it runs once either way. The last test feeds a real AudioService's broadcasts to the static
 * receiver: a Playing state leaves currentItem empty, while Paused fills it and clears
 * awaitingItem.
 */
package com.jaldelio.abuchaarikhwan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
    private int runs;
    /**
     * Counts runs of the action; runsAfterShow sets it back to 0 before each show.
     */
    private final Runnable action = new Runnable() {
        public void run() { runs++; }
    };

    /** An ad in a fixed state that is either shown or refused. */
    static class Helper extends InterstitialHelperBase {
        /**
         * getState returns this fixed state; canShow and isReady are always true, so only state
         * and shown decide the outcome.
         */
        final int state;
        final boolean shown;
        boolean asked;
        Helper(int state, boolean shown) { this.state = state; this.shown = shown; }
        @Override protected int getState() { return state; }
        @Override protected boolean canShow(Activity activity) { return true; }
        @Override protected boolean isReady() { return true; }
        @Override protected boolean showAd(Activity activity) { asked = true; return shown; }
    }

    /**
     * Asserts that show returns true exactly when the ad was shown and the state is not FAILED,
     * and that showAd was called exactly when the state is not FAILED. Returns how many times the
     * action ran during show. For example, FAILED with shown true returns false and never calls
     * showAd.
     */
    private int runsAfterShow(Helper helper) {
        runs = 0;
        assertEquals(helper.shown && helper.state != AdState.FAILED, helper.show(null, action));
        assertEquals(helper.state != AdState.FAILED, helper.asked);
        return runs;
    }

    @Test
    public void theActionRunsAtOnceOnlyWhenTheAdCannotBeWaitedFor() {
        // FAILED, a refused ad and an ad already SHOWING each run the action once during show.
        // CLOSED with a shown ad defers it, giving 0.
        assertEquals("FAILED", 1, runsAfterShow(new Helper(AdState.FAILED, true)));
        assertEquals("FAILED and refused: still once", 1, runsAfterShow(new Helper(AdState.FAILED, false)));
        assertEquals("refused", 1, runsAfterShow(new Helper(AdState.CLOSED, false)));
        assertEquals("SHOWING", 1, runsAfterShow(new Helper(AdState.SHOWING, true)));
        assertEquals("CLOSED waits", 0, runsAfterShow(new Helper(AdState.CLOSED, true)));
    }

    @Test
    public void closedRunsTheActionWhenTheAdFinishesAndOnlyOnce() {
        Helper helper = new Helper(AdState.CLOSED, true);
        runsAfterShow(helper);
        // The second onFinished must not run the action again, so runs stays 1.
        helper.onFinished();
        helper.onFinished();
        assertEquals(1, runs);

        // CLOSED_OR_FAILED also defers the action, and onFailed runs it once.
        Helper failing = new Helper(AdState.CLOSED_OR_FAILED, true);
        runsAfterShow(failing);
        failing.onFailed();
        assertEquals(1, runs);
    }

    @Test
    public void aPausedBroadcastFromAudioServiceFillsTheAwaitedItem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://tracks.invalid/one.mp3"),
                new ShadowMediaPlayer.MediaInfo(10000, 10));
        // Built without an intent; the PLAY and PAUSE below go straight to onStartCommand.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(new Playlist.PlaylistExpander("id", "name").expand(new String[] {"https://tracks.invalid/one.mp3"},
                new String[] {"One"}, new String[] {""}, new String[] {"url"}).build());
        // The receiver and these fields are static, so they are set here to keep the result
        // independent of earlier runs.
        InterstitialHelperBase.registerReceiver(app);
        InterstitialHelperBase.currentItem = null;
        InterstitialHelperBase.awaitingItem = true;
        // Another app's broadcast with a wrong state does not reach the receiver.
        Host.otherApp().sendBroadcast(new Intent("com.jaldelio.abuchaarikhwan.broadcast.STATE_CHANGED")
                .putExtra("com.jaldelio.abuchaarikhwan.extra.STATE", "Bogus"));
        // Delivers any queued broadcast. The foreign one must leave currentItem null, which is
        // checked after the PLAY.
        shadowOf(Looper.getMainLooper()).idle();

        service.onStartCommand(new Intent(service.getPlayAction()), 0, 1);
        // 50 ms covers the 10 ms preparation, so a Playing state has been broadcast, yet
        // currentItem must still be null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertNull("only Paused fills it", InterstitialHelperBase.currentItem);
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistered only after the idle has delivered the Paused broadcast; doing it sooner
        // would miss that broadcast.
        InterstitialHelperBase.unregisterReceiver(app);

        assertEquals("https://tracks.invalid/one.mp3", InterstitialHelperBase.currentItem.uri);
        assertFalse(InterstitialHelperBase.awaitingItem);
    }
}
