/*
 * Shows the job popup and plays the beep sound once as soon as it opens. The MediaPlayer is
 * released either when OK is pressed or when the activity is destroyed. It is set to null after
 * release, so whichever path runs second skips it.
 */
package com.pelmenix;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class ProjectBeep extends Activity {

	MediaPlayer mMediaPlayer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_popup);
		playAudio();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mMediaPlayer != null)
		{
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	public void onClickOk(View v)
	{
		try {

			finish();

			if (mMediaPlayer != null)
			{
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
		catch (Exception e) {
			Utility.LogError(e.getMessage());
			new Alerts().showMessage(this, e.getMessage());
		}
	}

	private void playAudio()
	{
		try {
			// MediaPlayer.create returns null when it cannot prepare the sound; the exception that
			// follows is caught and logged below.
			mMediaPlayer = MediaPlayer.create(this, R.raw.beep);
			mMediaPlayer.setLooping(false);

			Log.e("beep", "started0");

			mMediaPlayer.start();

			mMediaPlayer
			.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {

				}
			});

		}
		catch(Exception e){
			Utility.LogError(e.getMessage());
			Log.e("beep", "error: " + e.getMessage(), e);
		}
	}
}
