/*
 * Tests the home screen: which categories it lists, what a tap starts, the once-per-version
 * changelog and the settings round trip. Categories come from checkbox preferences keyed by feed
 * name. With nothing stored, all four are listed in the order Top News, Business, Technology,
 * Sports. The tests change those preferences directly or through the settings screen, then read
 * the list back from its adapter, whose items are the category titles.
 */
package com.sysalin.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	/**
	 * The application context holds the preferences and cache files the home screen reads.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	private static List<String> rows(HomeActivity home) {
		ListView list = (ListView) home.findViewById(R.id.category_list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add((String) list.getAdapter().getItem(i));
		}
		return rows;
	}

	@Test
	public void listsEnabledCategoriesWithTheBannerAtTheFoot() {
		// commit writes the preference synchronously, before the activity reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("businessNews", false).commit();
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		assertEquals(List.of("Top News", "Technology", "Sports"), rows(home));
		LinearLayout main = (LinearLayout) home.findViewById(R.id.mainLayout);
		// The ad banner is expected as the last child of the main layout, below the list.
		assertTrue(main.getChildAt(main.getChildCount() - 1) instanceof AdView);
	}

	@Test
	public void tapOpensTheCategorysFeed() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		ListView list = (ListView) home.findViewById(R.id.category_list);
		// Row 2 is Technology because all four categories are on.
		shadowOf(list).performItemClick(2);
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(EntryListActivity.class.getName(), started.getComponent().getClassName());
		// The extras carry the feed name and the shown title; the feed name also names the
		// category's cache file.
		assertEquals("technologyNews", started.getStringExtra("url"));
		assertEquals("Technology", started.getStringExtra("category"));
	}

	@Test
	public void changelogShowsOncePerNewVersion() {
		Robolectric.setupActivity(HomeActivity.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.changelog_dialog_title),
				shadowOf(dialog).getTitle().toString());
		// The reset clears the recorded dialog, so a null below means the second start showed none
		// because the first had stored the version.
		ShadowAlertDialog.reset();
		Robolectric.setupActivity(HomeActivity.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void settingsChooseTheCategoriesAndDropUntickedCaches() throws Exception {
		// An empty sports cache file, used to check that unticking the category deletes it.
		app.openFileOutput("sportsNews", Context.MODE_PRIVATE).close();
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		assertTrue(shadowOf(home).clickMenuItem(R.id.menu_set_category));
		// Settings are started for a result, and the home screen reacts when that result arrives.
		Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(Preference.class.getName(), started.getComponent().getClassName());

		Preference settings = Robolectric.buildActivity(Preference.class, started).setup().get();
		@SuppressWarnings("deprecation")
		CheckBoxPreference sports = (CheckBoxPreference) settings.findPreference("sportsNews");
		assertTrue(sports.isChecked());
		sports.setChecked(false);
		// The result code is cancel, as the back key gives, yet the list still reloads and the
		// sports cache is removed.
		shadowOf(home).receiveResult(started, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("Top News", "Business", "Technology"), rows(home));
		assertFalse(app.getFileStreamPath("sportsNews").exists());

		sports.setChecked(true);
		shadowOf(home).receiveResult(started, Activity.RESULT_CANCELED, null);
		// Ticking the box again puts Sports back at the end of the list.
		assertEquals(List.of("Top News", "Business", "Technology", "Sports"), rows(home));
	}
}
