/**
 * Stand-in for the speech-evaluation SDK (microphone + scoring service, not served here).
 * start() records from its own thread: onStart, then a 100 ms chunk of 16 kHz 16-bit mono PCM
 * every 100 ms (silence: no microphone here) until stop(); then it saves the audio as a WAV file
 * in the cache dir and calls onStop with
 * {"lines":[{"text":"<sentence>","score":<0..100>},..],"score":<0..100>}, one line per sentence or
 * line of the text, scored by the share of chunks with voice in them.
 */
package com.unisound.edu.oraleval.sdk.sep15;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OralEvalSDKFactory {

	private static final int RATE = 16000;
	private static final int CHUNK = RATE / 10 * 2;
	private static final int VOICE_VOLUME = 5;

	/** Refuses an empty text with onError(NO_TEXT) and records nothing. */
	public static IOralEvalSDK start(Context context, String text, IOralEvalSDK.ICallback callback) {
		Session session = new Session(context, text, callback);
		if (text == null || text.trim().length() == 0) {
			callback.onError(session, new SDKError(SDKError.NO_TEXT), null);
		} else {
			session.thread.start();
		}
		return session;
	}

	private static class Session implements IOralEvalSDK, Runnable {
		private final Context context;
		private final String text;
		private final ICallback callback;
		private final Thread thread = new Thread(this, "OralEval");
		private boolean stopped;

		Session(Context context, String text, ICallback callback) {
			this.context = context;
			this.text = text;
			this.callback = callback;
		}

		/** Returns once onStop (or onError) has been called. */
		@Override
		public void stop() {
			synchronized (this) {
				stopped = true;
				notifyAll();
			}
			if (thread.isAlive() && Thread.currentThread() != thread) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}

		@Override
		public void run() {
			callback.onStart(this, 0);
			ByteArrayOutputStream audio = new ByteArrayOutputStream();
			int chunks = 0;
			int voiced = 0;
			while (!isStopped()) {
				byte[] chunk = new byte[CHUNK];
				audio.write(chunk, 0, chunk.length);
				int volume = volume(chunk);
				chunks++;
				if (volume >= VOICE_VOLUME) {
					voiced++;
				}
				callback.onAudioData(this, chunk, 0, chunk.length);
				callback.onVolume(this, volume);
				synchronized (this) {
					if (!stopped) {
						try {
							wait(100);
						} catch (InterruptedException e) {
							stopped = true;
						}
					}
				}
			}
			int score = chunks == 0 ? 0 : Math.round(100f * voiced / chunks);
			try {
				File file = new File(context.getCacheDir(), "oraleval-" + System.currentTimeMillis() + ".wav");
				writeWav(file, audio.toByteArray());
				callback.onStop(this, result(score), true, file.getPath(), EndReason.USER_ACTION);
			} catch (IOException | JSONException e) {
				callback.onError(this, new SDKError(SDKError.AUDIO_NOT_SAVED), null);
			}
		}

		private synchronized boolean isStopped() {
			return stopped;
		}

		private String result(int score) throws JSONException {
			JSONArray lines = new JSONArray();
			for (String line : text.split("[\\r\\n]+|(?<=[.!?。！？])")) {
				if (line.trim().length() > 0) {
					lines.put(new JSONObject().put("text", line.trim()).put("score", score));
				}
			}
			return new JSONObject().put("lines", lines).put("score", score).toString();
		}
	}

	/** Peak of 16-bit little-endian samples, 0..100. */
	private static int volume(byte[] pcm) {
		int peak = 0;
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
		}
		return peak * 100 / 32768;
	}

	private static void writeWav(File file, byte[] pcm) throws IOException {
		int byteRate = RATE * 2;
		byte[] h = new byte[44];
		put(h, 0, "RIFF");
		putInt(h, 4, 36 + pcm.length);
		put(h, 8, "WAVEfmt ");
		putInt(h, 16, 16);
		h[20] = 1; // PCM
		h[22] = 1; // mono
		putInt(h, 24, RATE);
		putInt(h, 28, byteRate);
		h[32] = 2; // block align
		h[34] = 16; // bits per sample
		put(h, 36, "data");
		putInt(h, 40, pcm.length);
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(h);
			out.write(pcm);
		} finally {
			out.close();
		}
	}

	private static void put(byte[] b, int at, String s) {
		for (int i = 0; i < s.length(); i++) {
			b[at + i] = (byte) s.charAt(i);
		}
	}

	private static void putInt(byte[] b, int at, int v) {
		for (int i = 0; i < 4; i++) {
			b[at + i] = (byte) (v >> (8 * i));
		}
	}
}
