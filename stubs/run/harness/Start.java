package harness;

import android.net.ConnectivityManager;
import android.view.View;

import com.king.naturally.spell.R;
import com.king.naturally.spell.activity.MainActivity;
import com.king.naturally.spell.config.Configure;
import com.king.naturally.spell.widget.ProgressDialogLoading;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

/**
 * The start command: launches the app as the phone does, with Robolectric as its host and the
 * backend replacement answering its servers. SysApplication is created from the manifest, then
 * MainActivity goes through create/start/resume twice on the same storage. Not a test.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Backend.start();
		Phone.network(ConnectivityManager.TYPE_WIFI);
		System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
		for (int run = 1; run <= 2; run++) {
			File index = new File(Configure.folder_Res, "index.html");
			long unpackedBefore = index.lastModified();
			ActivityController<MainActivity> controller = Phone.launch();
			MainActivity activity = controller.get();
			boolean dialog = ProgressDialogLoading.INSTANCE != null && ProgressDialogLoading.INSTANCE.isShowing();
			Phone.idleUntil(() -> activity.webView.getUrl() != null);
			System.out.println("== start " + run);
			System.out.println("loading dialog shown: " + dialog);
			System.out.println("WebView loaded: " + activity.webView.getUrl());
			String[] files = new File(Configure.folder_Res).list();
			Arrays.sort(files);
			System.out.println("unpacked in " + Configure.folder_Res + ": " + String.join(" ", files)
					+ (index.lastModified() == unpackedBefore ? " (already there, not unpacked again)" : ""));
			View loadBg = activity.findViewById(R.id.load_bg);
			Phone.pageFinished(activity.webView);
			System.out.println("page finished, load_bg hidden: " + (loadBg.getVisibility() == View.GONE));
			controller.pause().stop().destroy();
		}
	}
}
