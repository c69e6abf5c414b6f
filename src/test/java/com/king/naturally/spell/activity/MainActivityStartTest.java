/*
 * Compares a first launch with a later one. The first launch shows the loading dialog, unpacks the
 * bundled pages and opens the index page. The second opens the index straight away, with no
 * loading dialog and without rewriting index.html.
 */
package com.king.naturally.spell.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.king.naturally.spell.AppTestCase;
import com.king.naturally.spell.R;
import com.king.naturally.spell.config.Configure;
import com.king.naturally.spell.widget.ProgressDialogLoading;

import org.junit.Test;

import java.io.File;

import harness.Phone;

public class MainActivityStartTest extends AppTestCase {

	@Test
	public void firstStartUnpacksThePagesOnceAndShowsIndex() {
		controller = Phone.launch();
		activity = controller.get();
		assertTrue(ProgressDialogLoading.INSTANCE.isShowing());
		// The index URL is set only after unpacking ends, so the test polls until the web view has
		// any URL at all.
		Phone.idleUntil(() -> activity.webView.getUrl() != null);
		assertEquals(Configure.HTML_INDEX, activity.webView.getUrl());
		File index = new File(Configure.folder_Res, "index.html");
		assertTrue(new File(Configure.folder_Res, "404.html").exists());
		Phone.pageFinished(activity.webView);
		// Finishing the page hides the load_bg view that covered it during loading.
		assertEquals(View.GONE, activity.findViewById(R.id.load_bg).getVisibility());
		controller.pause().stop().destroy();

		// The modification time of index.html after the first unpack. An equal time after the
		// restart shows the pages were not unpacked a second time.
		long unpacked = index.lastModified();
		start();
		assertNull(ProgressDialogLoading.INSTANCE);
		assertEquals(Configure.HTML_INDEX, activity.webView.getUrl());
		assertEquals(unpacked, index.lastModified());
	}
}
