/*
 * Runs the speech-evaluation bridge handlers. startRecord writes a recording file, and stopRecord
 * leads to a getRecordScore call that carries the file path and per-line scoring data. playBack
 * starts a MediaPlayer on a .wav file in the cache directory. The file also checks that logInf
 * messages reach the log, and that blank text is refused with error code 1.
 */
package com.king.naturally.spell.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.king.naturally.spell.AppTestCase;
import com.king.naturally.spell.config.Configure;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import harness.Phone;

public class EvaluateHandlerRegisterTest extends AppTestCase {

	@Test
	public void recordingIsSavedScoredAndPlayedBack() throws Exception {
		start();
		File folder = new File(Configure.FOLDER_RECORD);
		// Counts files before recording, so the wait below ends when a new file appears rather
		// than on files left by earlier runs.
		int before = folder.exists() ? folder.list().length : 0;
		Phone.reply(Phone.call(activity.webView, "startRecord", new JSONObject().put("content", "Good morning. How are you?")));
		Phone.idleUntil(() -> folder.exists() && folder.list().length > before);
		Phone.reply(Phone.call(activity.webView, "stopRecord", null));
		JSONObject score = Phone.nativeCall("getRecordScore").getJSONObject("data");
		File audio = new File(score.getString("url"));
		assertEquals(folder, audio.getParentFile());
		assertTrue(audio.length() > 0);
		// The score's data field is itself a JSON string. Its lines follow the sentences of the
		// recorded text, so the second line is the second sentence.
		JSONArray lines = new JSONObject(score.getString("data")).getJSONArray("lines");
		assertEquals("How are you?", lines.getJSONObject(1).getString("text"));

		// Gives every data source a 1000 ms duration, so the shadow player can be prepared and
		// started.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		// Captures the shadow of the player the handler creates, since the test holds no other
		// reference to it.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
		Phone.reply(Phone.call(activity.webView, "playBack", null));
		Phone.idleUntil(() -> player[0] != null && player[0].getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
		File[] wav = activity.getCacheDir().listFiles((dir, name) -> name.endsWith(".wav"));
		// The played source must be the first .wav file found in the cache directory.
		assertEquals(DataSource.toDataSource(wav[0].getPath()), player[0].getDataSource());

		Phone.call(activity.webView, "logInf", "page loaded");
		// The log line is written asynchronously, so the log for the EvaluateHandlerRegister tag
		// is polled until the exact message appears.
		assertTrue(Phone.idleUntil(() -> ShadowLog.getLogsForTag("EvaluateHandlerRegister").stream()
				.anyMatch(log -> log.msg.equals("handler = logInf, data from web = page loaded"))));
	}

	@Test
	public void emptyTextIsRefusedWithTheSdkError() throws Exception {
		start();
		// A text of one space counts as empty. The error callback carries 1, and the toast shows
		// the same code.
		Phone.call(activity.webView, "startRecord", new JSONObject().put("content", " "));
		assertEquals(1, Phone.nativeCall("recordErrorCallback").getInt("data"));
		assertEquals("语音评测失败（错误码：1），请重试", ShadowToast.getTextOfLatestToast());
	}
}
