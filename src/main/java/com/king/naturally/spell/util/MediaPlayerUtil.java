/*
 * Plays one audio source at a time through a single static MediaPlayer. Each call releases the
 * previous player, prepares the new one asynchronously and starts it when it is ready. Completion,
 * a playback error or a failed setup each release it again.
 */
package com.king.naturally.spell.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;

/**
 * 播放录音（本地路径或网络地址），同一时间只放一段
 */
public class MediaPlayerUtil {

	private static MediaPlayer player;

	public static void playFromIntenet(Context context, String url) {
		// A null or empty URL returns before release, so any current playback keeps running.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		// Releasing first stops the sound still playing, so a new call cuts off the old one.
		release();
		final MediaPlayer mp = new MediaPlayer();
		player = mp;
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer m) {
				m.start();
			}
		});
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer m) {
				release();
			}
		});
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer m, int what, int extra) {
				Log.e("MediaPlayerUtil", "play error " + what + "/" + extra + ": " + url);
				release();
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		});
		try {
			mp.setDataSource(url);
			mp.prepareAsync();
		} catch (Exception e) {
			Log.e("MediaPlayerUtil", "cannot play " + url, e);
			release();
		}
	}

	private static void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
