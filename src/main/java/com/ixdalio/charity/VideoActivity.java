/*
 * Plays the stream in a VideoView with media controls. The loading indicator is shown before
 * playback is asked for. It is removed when the player is prepared or fails. A failure shows the
 * error alert with the URL and leaves, and the screen closes by itself when playback completes.
 */
package com.ixdalio.charity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.ixdalio.common.base.BaseActivity;

/**
 * Plays the "URL" extra in the app.
 */
public class VideoActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLoadingMessage = getString(R.string.WAIT);
		mErrorMessage = getString(R.string.ERROR);
		VideoView video = new VideoView(this);
		setContentView(video);
		video.setMediaController(new MediaController(this));
		video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				removeLoading();
			}
		});
		video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				removeLoading();
				showAlertAndExit(getIntent().getStringExtra("URL"));
				// Returning true marks the error as handled, so the completion listener is not
				// also called.
				return true;
			}
		});
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		showLoading();
		video.setVideoURI(Uri.parse(getIntent().getStringExtra("URL")));
		video.start();
	}
}
