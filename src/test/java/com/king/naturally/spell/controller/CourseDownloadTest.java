/*
 * Exercises course download and install through the page's bridge handlers, and through
 * CourseDownloadManager directly, against a test backend that serves course zips. A typical flow
 * asks downloadState, then sends an unzipHandle call whose reply arrives only when the install
 * ends. It then starts the download with downloadStart and reads progress from the updateProbar
 * calls made into the page. Network type, free space and stalled or dropped connections are varied
 * to reach the pause, cancel, wait and failure paths. Their states are checked both in the page
 * calls and in the stored CourseInfo rows.
 */
package com.king.naturally.spell.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.king.naturally.spell.AppTestCase;
import com.king.naturally.spell.R;
import com.king.naturally.spell.bean.CourseInfo;
import com.king.naturally.spell.config.Configure;
import com.king.naturally.spell.dao.CourseInforProcess;
import com.king.naturally.spell.util.DialogUtil;
import com.king.naturally.spell.util.Utils;
import com.king.naturally.spell.widget.ProgressDialogLoading;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import harness.Phone;

public class CourseDownloadTest extends AppTestCase {
	/**
	 * Base URL of the course zips. A course's file is this base plus its id and -1.0.zip, as built
	 * in described and targeted in failuresReachThePage.
	 */
	private static final String ZIP = "http://course-api.example/files/";

	@Before
	public void space() {
		// Reports ample free space under the app root before every test, so no download is refused
		// for storage unless a test registers smaller numbers.
		ShadowStatFs.registerStats(new File(Configure.folder_Root), 100000, 100000, 100000);
	}

	private JSONObject ask(String handler, String bookID) throws JSONException {
		// Sends the handler with the book id and waits for its reply, returned as a JSON object.
		return (JSONObject) Phone.reply(call(handler, bookID));
	}

	private String call(String handler, String bookID) throws JSONException {
		// Returns the call's identifier without waiting for the answer. This lets a reply that
		// arrives late, such as unzipHandle's, be awaited after other steps.
		return Phone.call(activity.webView, handler, new JSONObject().put("bookID", bookID));
	}

	/** The page's next updateProbar with that state. */
	private JSONObject probar(String state) throws JSONException {
		// Skips progress reports that carry any other state. The loop has no limit, so callers
		// must wait only for a state their flow is sure to report.
		JSONObject data;
		do {
			data = Phone.nativeCall("updateProbar").getJSONObject("data");
		} while (!state.equals(data.optString("state")));
		return data;
	}

	private String dialogText() {
		return ((TextView) DialogUtil.dialog.findViewById(R.id.tv_fail_cause)).getText().toString();
	}

	private int stored(String id) {
		CourseInfo info = new CourseInforProcess(activity).get(id);
		// -1 marks a course with no stored row, so it cannot be confused with a stored download
		// state such as 0, 3, 8 or 9.
		return info == null ? -1 : info.getDownloadingState();
	}

	@Test
	public void downloadsAndInstallsTwoCoursesOneAfterTheOther() throws Exception {
		start();
		for (String id : new String[] { "101", "102" }) {
			// In this loop a course reports 2 before it is downloaded and 4 once it is installed.
			// The second course goes through the same steps after the first has finished.
			assertEquals(2, ask("downloadState", id).getInt("state"));
			// Sent before the download starts, so the reply that follows the unzip cannot be
			// missed.
			String unzip = call("unzipHandle", id);
			assertTrue(ask("downloadStart", id).getBoolean("scuss"));
			// Drains progress reports until one reaches 100.
			while (Phone.nativeCall("updateProbar").getJSONObject("data").optInt("progress") < 100)
				;
			assertTrue(((JSONObject) Phone.reply(unzip)).getBoolean("state"));
			assertEquals("课程安装成功", ShadowToast.getTextOfLatestToast());
			assertTrue(new File(Configure.folder_Source + id + "/unit1.html").exists());
			// Both preferences end up holding the id of the course just handled, so the second
			// pass overwrites what the first stored.
			assertEquals(id, Utils.sharePreGet(activity, "EditionID"));
			assertEquals(4, ask("downloadState", id).getInt("state"));
			assertEquals(id, Utils.sharePreGet(activity, "CourseID"));
		}
	}

	@Test
	public void pauseStopsTheDownloadAndExitStopsReporting() throws Exception {
		start();
		// Holds the transfer connection, so the download stays at state 1 with progress 0 until
		// unstall.
		stall();
		ask("downloadState", "101");
		assertTrue(ask("downloadStart", "101").getBoolean("scuss"));
		probar("1");
		JSONObject state = ask("downloadState", "101");
		assertEquals(1, state.getInt("state"));
		assertEquals(0, state.getInt("progress"));
		call("downloadPause", "101");
		// Pausing reports state 1 to the page again, while the connection is still held.
		probar("1");
		unstall();
		// The restart is sent without waiting. downloadExit answers closeWindow first, and only
		// then does the restart's own reply arrive.
		String started = call("downloadStart", "101");
		assertEquals("closeWindow", Phone.reply(call("downloadExit", "101")));
		assertTrue(((JSONObject) Phone.reply(started)).getBoolean("scuss"));
		assertTrue(Phone.idleUntil(() -> stored("101") == 8));
		// The last JavaScript the view evaluated mentions the restart's call, so no progress
		// report came after the exit, even though the course still ends stored as 8.
		assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains(started));
	}

	@Test
	public void switchingBooksWhileOneDownloadsInstallsTheNewOneUnderItsOwnId() throws Exception {
		start();
		stall();
		ask("downloadState", "101");
		assertTrue(ask("downloadStart", "101").getBoolean("scuss"));
		probar("1");
		// While 101 is held, 102 is asked and started. Its install must finish under its own id
		// and become CourseID, while 101's row keeps EditionID 101.
		assertEquals(2, ask("downloadState", "102").getInt("state"));
		String unzip = call("unzipHandle", "102");
		assertTrue(ask("downloadStart", "102").getBoolean("scuss"));
		unstall();
		assertTrue(((JSONObject) Phone.reply(unzip)).getBoolean("state"));
		assertEquals(8, stored("102"));
		assertEquals("102", Utils.sharePreGet(activity, "CourseID"));
		assertEquals(101, new CourseInforProcess(activity).get("101").getEditionID());
	}

	@Test
	public void offWifiTheUserChooses() throws Exception {
		start();
		// Off Wi-Fi, downloadStart raises a confirm dialog. For 101 the user cancels, which
		// reports state 3 and shows the cancel text, and that dialog is then closed. For 102 the
		// user confirms, and the install completes.
		Phone.network(ConnectivityManager.TYPE_MOBILE);
		for (String id : new String[] { "101", "102" }) {
			ask("downloadState", id);
			String unzip = call("unzipHandle", id);
			ask("downloadStart", id);
			assertTrue(Phone.idleUntil(() -> DialogUtil.dialog != null));
			assertEquals("当前不是WIFI网络，确定下载？", dialogText());
			if (id.equals("101")) {
				DialogUtil.dialog.findViewById(R.id.btn_dial_cancel).performClick();
				probar("3");
				assertEquals("取消下载", dialogText());
				DialogUtil.dialog.findViewById(R.id.btn_dial_ok).performClick();
			} else {
				DialogUtil.dialog.findViewById(R.id.btn_dial_ok).performClick();
				assertTrue(((JSONObject) Phone.reply(unzip)).getBoolean("state"));
			}
		}
	}

	@Test
	public void lostNetworkHoldsTheDownloadUntilItReturns() throws Exception {
		start();
		stall();
		ask("downloadState", "101");
		String unzip = call("unzipHandle", "101");
		ask("downloadStart", "101");
		// Accepting and closing the held socket breaks the first transfer attempt. With the
		// network off, the course is stored as 9 while it waits.
		stalled.accept().close();
		Phone.network(-1);
		unstall();
		assertTrue(Phone.idleUntil(() -> stored("101") == 9));
		// A connectivity broadcast with no network reports state 5 with the not-connected text.
		// One with Wi-Fi reports 4, closes that dialog and lets the install finish.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		probar("5");
		assertEquals("手机网络未连接", dialogText());
		Phone.network(ConnectivityManager.TYPE_WIFI);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		probar("4");
		assertFalse(DialogUtil.dialog != null && DialogUtil.dialog.isShowing());
		assertTrue(((JSONObject) Phone.reply(unzip)).getBoolean("state"));
	}

	@Test
	public void otherFailuresWithANetworkPauseTheCourseAndSaySo() throws Exception {
		start();
		stall();
		// A network is present but every connection is dropped. The failure reports state 3 with
		// the resource-error text and stores the course as 3.
		dropConnections();
		ask("downloadState", "101");
		assertTrue(ask("downloadStart", "101").getBoolean("scuss"));
		probar("3");
		assertEquals("下载的资源异常，请联系客服人员", dialogText());
		assertEquals(3, stored("101"));
	}

	/** The course as QueryCourseData describes it, for the manager itself. */
	private CourseInfo described(String id) throws Exception {
		CourseInfo info = new CourseInfo(id);
		info.setDownloadURL(ZIP + id + "-1.0.zip");
		File zip = File.createTempFile("course", ".zip");
		try (InputStream in = new URL(info.getDownloadURL()).openStream()) {
			Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		info.setMD5(Utils.getFileMD5String(zip));
		return info;
	}

	@Test
	public void aCourseStartedWhileAnotherDownloadsTakesItsPlace() throws Exception {
		start();
		// Both courses are described before stall, so fetching their zips here is not held.
		CourseInfo first = described("101"), second = described("102");
		stall();
		CourseDownloadManager manager = CourseDownloadManager.getInstance(activity);
		manager.download(first);
		// stalled.accept() hands the test the connection the transfer opened. Forwarding it later
		// lets the held transfer go through.
		Socket held = stalled.accept(); // the first transfer waits for its answer
		manager.download(second);
		forward(held);
		held = stalled.accept(); // the second starts only after the first has ended, and waits
		// Main-thread work runs on both sides of a short pause before the second held transfer is
		// forwarded.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		forward(held);
		assertTrue(Phone.idleUntil(() -> stored("102") == 8));
		// The second course is installed as 8, while the first, replaced mid-download, is left
		// stored as 0.
		assertEquals(0, stored("101"));
	}

	@Test
	public void aNewDialogClosesTheOneShowingAlsoAfterTheUserCancelledOne() {
		start();
		// Showing a second simple dialog must dismiss the first. A loading dialog that the user
		// cancelled, and that was then dismissed, must not stop a later loading dialog from
		// showing.
		DialogUtil.createSimpleDialog(activity, "手机网络未连接");
		AlertDialog first = DialogUtil.dialog;
		DialogUtil.createSimpleDialog(activity, new CourseInfo("101"), "当前不是WIFI网络，确定下载？", new Handler());
		assertFalse(first.isShowing());
		ProgressDialogLoading.showDialog(activity, "已解压到10%", true);
		ProgressDialogLoading.INSTANCE.cancel();
		ProgressDialogLoading.dismissDialog();
		ProgressDialogLoading.showDialog(activity, "解压完成", false);
		assertTrue(ProgressDialogLoading.INSTANCE.isShowing());
	}

	/**
	 * Runs one download that is expected to fail. It must report state 3 with the given dialog
	 * text, and the dialog is acknowledged so the next case starts with none open.
	 */
	private void fails(String id, String message) throws JSONException {
		ask("downloadState", id);
		assertTrue(ask("downloadStart", id).getBoolean("scuss"));
		probar("3");
		assertEquals(message, dialogText());
		DialogUtil.dialog.findViewById(R.id.btn_dial_ok).performClick();
	}

	@Test
	public void failuresReachThePage() throws Exception {
		start();
		// An unknown course id is refused at once, with errorMsg and a toast carrying the same
		// text.
		ask("downloadState", "999");
		JSONObject reply = ask("downloadStart", "999");
		assertFalse(reply.getBoolean("scuss"));
		assertEquals("该课程不存在", reply.getString("errorMsg"));
		assertEquals("该课程不存在", ShadowToast.getTextOfLatestToast());
		// A corrupted file fails the checksum, and a missing file gives the resource error. After
		// reset, zero free blocks gives the storage error and leaves no folder for the course.
		backend.breakFile(ZIP + "101-1.0.zip");
		fails("101", "文件校验失败了，需要重新下载");
		backend.removeFile(ZIP + "102-1.0.zip");
		fails("102", "下载的资源异常，请联系客服人员");
		backend.reset();
		ShadowStatFs.registerStats(new File(Configure.folder_Root), 100000, 0, 0);
		fails("101", "您的内存不足，请您清理内存");
		assertFalse(new File(Configure.folder_Source + "101").exists());
	}
}
