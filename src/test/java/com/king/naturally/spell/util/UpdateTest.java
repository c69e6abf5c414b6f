/*
 * Robolectric tests of the update flow for a course package and for the app itself, driven through
 * the update dialog that DialogUtil.dialog holds. Each test publishes a newer version on the test
 * backend, starts the activity, clicks the dialog's buttons and then checks toasts, the progress
 * dialog, the stored course version and, for the app, the install intent. currentCourse seeds the
 * installed course, and updateDialog and progress wait for the two dialogs before a view is read
 * from them. closesOnFailure ends by destroying and restarting the activity so a fresh update
 * dialog is offered again, while closesOnCancelOffWifi does not, which is why each test calls it
 * last.
 */
package com.king.naturally.spell.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.king.naturally.spell.AppTestCase;
import com.king.naturally.spell.R;
import com.king.naturally.spell.bean.CourseInfo;
import com.king.naturally.spell.config.Configure;
import com.king.naturally.spell.dao.CourseInforProcess;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import harness.Phone;

public class UpdateTest extends AppTestCase {
	private final Context app = RuntimeEnvironment.getApplication();

	/** Course 101 at version 1.0 is installed and current. */
	private void currentCourse() {
		// Seeds both the course database row and the CourseID preference, so that a published 1.1
		// is newer than what the app has.
		CourseInfo info = new CourseInfo("101");
		info.setVersion("1.0");
		info.setCourseName("拼读 第一册");
		info.setDownloadingState(8);
		new CourseInforProcess(app).update(info);
		Utils.sharePreSave(app, "CourseID", "101");
		// Registers 100000 total, free and available blocks for the root folder, so any free-space
		// query on it during the download sees room.
		ShadowStatFs.registerStats(new File(Configure.folder_Root), 100000, 100000, 100000);
	}

	/** Waits for the update dialog and returns the view with that id in it. */
	private TextView updateDialog(int id) {
		// The btn_update_now check tells the update dialog apart from any other dialog
		// DialogUtil.dialog may hold, so callers never read views from the wrong one.
		assertTrue(Phone.idleUntil(() -> DialogUtil.dialog != null && DialogUtil.dialog.isShowing()
				&& DialogUtil.dialog.findViewById(R.id.btn_update_now) != null));
		return (TextView) DialogUtil.dialog.findViewById(id);
	}

	private void toast(String text) {
		// The expected text is also the failure message, so a timeout names the toast that never
		// appeared.
		assertTrue(text, Phone.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast())));
	}

	/** The progress dialog of the download that "update now" started. */
	private Dialog progress() {
		// Polls the newest dialog until it is the one holding the download progress bar.
		assertTrue(Phone.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.pb_update_res) != null));
		return ShadowDialog.getLatestDialog();
	}

	/** The download is refused or its connection closed unanswered: the progress closes. */
	private void closesOnFailure(boolean refused) throws Exception {
		stall();
		// With refused set, the stalled listener is closed before the click so the download cannot
		// connect; otherwise dropConnections is used instead.
		if (refused)
			stalled.close();
		else
			dropConnections();
		updateDialog(R.id.btn_update_now).performClick();
		Dialog progress = progress();
		// Only the progress dialog's closing is checked; the test asserts no message for these
		// failures.
		assertTrue(Phone.idleUntil(() -> !progress.isShowing()));
		// Tearing the activity down, unstalling and starting again gives the next scenario a newly
		// offered update dialog.
		controller.pause().stop().destroy();
		unstall();
		start();
	}

	/** The network turns mobile while downloading and the user cancels: the progress closes. */
	private void closesOnCancelOffWifi() throws Exception {
		stall();
		updateDialog(R.id.btn_update_now).performClick();
		Dialog progress = progress();
		// accept blocks until the download has connected, so the network switch below lands
		// mid-download rather than before it starts.
		Socket held = stalled.accept();
		Phone.network(ConnectivityManager.TYPE_MOBILE);
		forward(held);
		// Waits for an alert other than the progress dialog, which must be the mobile-network
		// confirmation checked next.
		assertTrue(Phone.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != progress));
		assertEquals("当前不是WIFI网络，确定下载？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The negative button declines downloading over mobile data, which must close the progress
		// dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(Phone.idleUntil(() -> !progress.isShowing()));
	}

	@Test
	public void courseDownloadThatFailsOrIsCancelledOffWifiClosesItsProgress() throws Exception {
		currentCourse();
		backend.publishCourse("101", "1.1", false);
		start();
		// The failure scenario restarts the activity, so the cancel scenario that follows gets a
		// fresh dialog.
		closesOnFailure(false);
		closesOnCancelOffWifi();
		// Neither the failed nor the cancelled download may change the stored course version.
		assertEquals("1.0", new CourseInforProcess(app).get("101").getVersion());
	}

	@Test
	public void appDownloadThatFailsOrIsCancelledOffWifiClosesItsProgress() throws Exception {
		backend.publishApp("1.1", false);
		start();
		// The app path is tried with a refused connection and then with a dropped one.
		closesOnFailure(true);
		closesOnFailure(false);
		closesOnCancelOffWifi();
	}

	@Test
	public void newerCourseIsDownloadedAndSaved() throws Exception {
		currentCourse();
		backend.publishCourse("101", "1.1", false);
		start();
		// The course check goes to the server's Query.ashx endpoint.
		assertTrue(backend.requested("https://server.example/Query.ashx"));
		assertEquals("拼读 第一册", updateDialog(R.id.tv_update_detail).getText().toString());
		updateDialog(R.id.btn_update_now).performClick();
		toast("更新成功");
		// After the success toast, the newest dialog is still the progress dialog, now at 100 and
		// closed.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals("拼读 第一册", ((TextView) progress.findViewById(R.id.tv_updating_title)).getText().toString());
		assertEquals(100, ((ProgressBar) progress.findViewById(R.id.pb_update_res)).getProgress());
		assertFalse(progress.isShowing());
		assertEquals("1.1", new CourseInforProcess(app).get("101").getVersion());
		// The new version is also written as text into the course's folder under folder_Source.
		assertEquals("1.1", Files.readString(new File(Configure.folder_Source + "101/version.txt").toPath()));
	}

	@Test
	public void forcedCourseUpdateWhosePackageIsMissing() throws Exception {
		currentCourse();
		backend.publishCourse("101", "1.1", true);
		// Removing the 1.1 package makes the forced download fail while the course row stays at
		// 1.0.
		backend.removeFile("http://course-api.example/files/101-1.1.zip");
		start();
		assertEquals(app.getString(R.string.str_tips_update_res_detail_force),
				updateDialog(R.id.tv_update_request).getText().toString());
		// A forced update offers no later button.
		assertFalse(updateDialog(R.id.btn_update_later).isShown());
		updateDialog(R.id.btn_update_force).performClick();
		toast("该版本资源不存在，请联系客服或尝试其它版本");
		assertEquals("1.0", new CourseInforProcess(app).get("101").getVersion());
	}

	@Test
	public void appUpdateIsOfferedOnlyWhenNewerAndLaterTellsTheActivity() {
		start();
		// With nothing newer published, the check is known to be done once an Update_App log entry
		// appears, and then no dialog may exist.
		assertTrue(Phone.idleUntil(() -> !ShadowLog.getLogsForTag("Update_App").isEmpty()));
		assertTrue(backend.requested("https://updates.example/Query.ashx"));
		assertNull(DialogUtil.dialog);
		// The activity is torn down before publishing 1.1 so the next start checks again.
		controller.pause().stop().destroy();
		backend.publishApp("1.1", false);
		start();
		assertEquals("发现新版本，建议立即更新", updateDialog(R.id.tv_update_request).getText().toString());
		updateDialog(R.id.btn_update_later).performClick();
		// The activity's private handler is read by reflection to see what the later button sends.
		Handler told = ReflectionHelpers.getField(activity, "updateAppHandler");
		// Runs at most 20 main-looper tasks until a message with what 0 is queued, so a missing
		// message fails the assertion instead of looping forever.
		for (int i = 0; i < 20 && !told.hasMessages(0); i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(told.hasMessages(0));
		assertFalse(DialogUtil.dialog != null && DialogUtil.dialog.isShowing());
	}

	@Test
	public void appUpdateChecksThePackageThenOpensTheInstaller() {
		String url = "http://updates.example/files/app-1.1.apk";
		backend.publishApp("1.1", false);
		// The broken package fails its check with a toast; the second click after publishing again
		// succeeds.
		backend.breakFile(url);
		start();
		updateDialog(R.id.btn_update_now).performClick();
		toast("文件校验失败，请重新下载");
		backend.publishApp("1.1", false);
		Phone.blockExit();
		// allowExit sits in finally so a timed-out wait still undoes blockExit for the tests that
		// follow.
		try {
			updateDialog(R.id.btn_update_now).performClick();
			assertTrue(Phone.idleUntil(() -> Phone.exits == 1));
		} finally {
			Phone.allowExit();
		}
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.str_updating_app),
				((TextView) progress.findViewById(R.id.tv_updating_title)).getText().toString());
		assertEquals(100, ((ProgressBar) progress.findViewById(R.id.pb_update_res)).getProgress());
		// The install intent is a view of the downloaded apk in folder_Temp with the
		// package-archive type.
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(new File(Configure.folder_Temp + "app-1.1.apk").getPath(), install.getData().getPath());
		assertTrue(activity.isFinishing());
	}
}
