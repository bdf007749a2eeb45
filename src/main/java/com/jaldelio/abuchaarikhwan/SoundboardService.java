/*
 * Adapts the shared audio service to soundboard clips. It supplies its own action strings and
 * notification ids, and onStartCommand routes each start intent by action to play, pause, skip,
 * stop, rewind, URL or conditional play/pause calls. Most playback hooks are left empty. A play
 * request while a clip is already playing seeks back to zero first, so the clip restarts. When
 * playback ends the service asks for transient, duckable audio focus. When the player is prepared
 * it marks the state Playing, refreshes the notification and starts playback.
 */
package com.jaldelio.abuchaarikhwan;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	public SoundboardService() {
		
	}
	
	
	@Override
	public final String getPlayAction() { return "com.jaldelio.abuchaarikhwan.soundboard.action.PLAY"; }
	@Override
	public final String getPauseAction() { return "com.jaldelio.abuchaarikhwan.soundboard.action.PAUSE"; }
	@Override
	public final String getStopAction() { return "com.jaldelio.abuchaarikhwan.soundboard.action.STOP"; }
	@Override
	public final String getSkipAction() { return "com.jaldelio.abuchaarikhwan.soundboard.action.SKIP"; }
	@Override
	public final String getRewindAction() { return "com.jaldelio.abuchaarikhwan.soundboard.action.REWIND"; }
	
	
	// OVERRIDE
		@Override
		protected final void onSource(String url) { }
		@Override
		protected final void onPosition(String url, long position) { }
		
		@Override
		final void play(Intent intent) {
	        // restart the sound from the beginning if it is already playing
	        if (state == PlaybackState.Playing && player != null) {
	        	if (player.supports(AudioPlayer.Capability.SEEK_TO)) player.seekTo(0);
	        }
	        
	        super.play(intent);
		}
		
		/**
		 * Focus is requested only when it is not already Ducked and a helper exists. The state
		 * changes to Ducked only if the request is granted, so a refusal leaves audioFocus as it
		 * was.
		 */
		@Override
		final void onPlaybackEnded() { if (audioFocus != FocusState.Ducked) if (audioFocusHelper != null) if (audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) audioFocus = FocusState.Ducked; }
		@Override
		final int getNotificationId() { return 1; }
		@Override
		final int getStopId() { return 2; }
		
		@Override
		protected final void onPlaybackPrepared() { }
		@Override
		protected final void onPlaybackPaused() { }
		@Override
		protected final void onPlaybackResumed() { }
		@Override
		protected final void onPlaybackStopped() { }
	
		@Override
		public IBinder onBind(Intent intent) { return new LocalBinder<SoundboardService>(this); }
		
		@Override
		public void onPrepared(MediaPlayer mediaPlayer) {
			// The state is set before the notification and playback start, so both see Playing.
			// The notification reads, for example, the title followed by the localized playing
			// text in parentheses.
			setState(PlaybackState.Playing);
			updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
	        startPlayback();
		}
		
		@Override
	    public int onStartCommand(Intent intent, int flags, int startId)
	    {
	        // A null intent or an unmatched action does nothing and still returns
	        // START_NOT_STICKY.
	        if (intent != null)
	        {
	            String action = intent.getAction();
	            if ("com.jaldelio.abuchaarikhwan.soundboard.action.PLAY".equals(action))
	                play(intent);
	            else if ("com.jaldelio.abuchaarikhwan.soundboard.action.PAUSE".equals(action))
	            	pause(true);
	            else if ("com.jaldelio.abuchaarikhwan.soundboard.action.SKIP".equals(action))
	                skip();
	            else if ("com.jaldelio.abuchaarikhwan.soundboard.action.STOP".equals(action))
	            	stop();
	            else if ("com.jaldelio.abuchaarikhwan.soundboard.action.REWIND".equals(action))
	                rewind();
	            else if ("com.jaldelio.abuchaarikhwan.soundboard.action.URL".equals(action))
	            	playUrl(intent);
	            else if ("com.jaldelio.abuchaarikhwan.soundboard.action.PAUSE_IF_PLAYING".equals(action))
	            	pauseIfPlaying();	
	            else if ("com.jaldelio.abuchaarikhwan.soundboard.action.PLAY_IF_PAUSED".equals(action))
	            	playIfPaused(intent);		            
	        }
	        // After the system kills the service, it is not recreated unless new start intents are
	        // pending.
	        return START_NOT_STICKY;
	       
	    }
}
