/*
 * Plays a video from an asset on its own surface with MediaPlayer and tells the listener once when
 * it has ended, failed or could not be loaded.
 */
package com.solvemex.qile.twzw;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class VideoView extends SurfaceView implements SurfaceHolder.Callback,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public interface OnFinishListener {
		void onVideoFinish();
	}

	private OnFinishListener mListener;
	private MediaPlayer mPlayer;
	private boolean mStarted;

	public VideoView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void setOnFinishListener(OnFinishListener listener) {
		mListener = listener;
	}

	// A video that cannot be loaded makes prepare fail later, which ends it
	public void setVideo(AssetFileDescriptor afd) {
		mPlayer = new MediaPlayer();
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		try {
			mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mPlayer.setDisplay(holder);
			// A surface made again (back from the background) only gets the running video back
			if (!mStarted) {
				mPlayer.prepare();
				mPlayer.start();
				mStarted = true;
			}
		} catch (Exception e) {
			// No video set, or it cannot be played
			e.printStackTrace();
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mPlayer != null) {
			mPlayer.setDisplay(null);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		finish();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		finish();
		return true;
	}

	private void finish() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mListener.onVideoFinish();
	}
}
