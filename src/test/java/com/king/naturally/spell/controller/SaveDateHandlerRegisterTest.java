/*
 * Checks where saveStudyData keeps values. historyBookId goes to the NaturallySpell shared
 * preferences and survives a restart, while other names live in Utils.hashMapSavadate for one run
 * only. getStudyData returns a JSON value as an object, a plain value as a string, and an unknown
 * name as an empty string.
 */
package com.king.naturally.spell.controller;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.king.naturally.spell.AppTestCase;
import com.king.naturally.spell.util.Utils;

import org.json.JSONObject;
import org.junit.Test;

public class SaveDateHandlerRegisterTest extends AppTestCase {

	@Test
	public void historyBookIdOutlivesARestartOtherNamesOnlyTheRun() throws Exception {
		start();
		ask("saveStudyData", new JSONObject().put("name", "historyBookId").put("value", "{\"bookId\":101}"));
		ask("saveStudyData", new JSONObject().put("name", "unit").put("value", "{\"unitId\":3}"));
		ask("saveStudyData", new JSONObject().put("name", "word").put("value", "apple"));
		assertEquals(3, ((JSONObject) ask("getStudyData", "unit")).getInt("unitId"));
		assertEquals("apple", ask("getStudyData", "word"));
		assertEquals("", ask("getStudyData", "never"));
		assertEquals("{\"bookId\":101}", activity.getSharedPreferences("NaturallySpell", Context.MODE_PRIVATE)
				.getString("historyBookId", null));

		controller.pause().stop().destroy();
		Utils.hashMapSavadate.clear(); // a new process starts with empty statics
		start();
		// Read back from preferences even though the in-memory map was emptied, while unit, held
		// only in memory, comes back empty.
		assertEquals(101, ((JSONObject) ask("getStudyData", "historyBookId")).getInt("bookId"));
		assertEquals("", ask("getStudyData", "unit"));
	}
}
