/*
 * Tests the feed list against a served RSS file and the cache file the app writes for the
 * category. The helpers read rows straight from the adapter and read the cached guids from that
 * file, so assertions see what the list would draw and what a later offline start would load. The
 * cases cover the first load and its navigation, an offline start that pages through the cache ten
 * rows at a time, and refreshes that merge, trim and survive a broken feed.
 */
package com.sysalin.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EntryListActivityTest extends SiteTest {

	private static String row(EntryListActivity list, int position, int field) {
		ListView view = (ListView) list.findViewById(R.id.entry_list);
		// A null convert view makes the adapter build a fresh row, so rows that are off screen can
		// be read too.
		View row = view.getAdapter().getView(position, null, view);
		return ((TextView) row.findViewById(field)).getText().toString();
	}

	private List<String> cachedGuids() throws Exception {
		List<String> lines = Files.readAllLines(
				RuntimeEnvironment.getApplication().getFileStreamPath("topNews").toPath());
		List<String> guids = new ArrayList<String>();
		for (int i = 4; i < lines.size(); i += 6) {
			guids.add(lines.get(i));
		}
		return guids;
	}

	/**
	 * Guids in newest-first order, as the cache is expected to hold them: ids(3, 1) gives 3, 2, 1.
	 */
	private static List<String> ids(int newest, int oldest) {
		List<String> ids = new ArrayList<String>();
		for (int id = newest; id >= oldest; id--) {
			ids.add(String.valueOf(id));
		}
		return ids;
	}

	@Test
	public void showsTheFeedNewestFirstAndLinksEachEntry() throws Exception {
		serveFeed(3, 1);
		EntryListActivity list = open();
		assertEquals("Top News", ((TextView) list.findViewById(R.id.title_text)).getText().toString());
		assertEquals("News 3", row(list, 0, R.id.entry_title));
		assertEquals("Summary 3", row(list, 0, R.id.entry_description));
		// The pub date is shown reformatted rather than as the raw RSS string.
		assertTrue(row(list, 0, R.id.entry_putdate).contains("December 15, 2026"));
		assertEquals("News 1", row(list, 2, R.id.entry_title));
		assertEquals(ids(3, 1), cachedGuids());

		ListView entries = (ListView) list.findViewById(R.id.entry_list);
		shadowOf(entries).performItemClick(0);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(EntryDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("http://cn.reuters.com/article/topNews/id3?feedType=RSS&feedName=topNews",
				detail.getStringExtra("link"));
		assertEquals("News 3", detail.getStringExtra("title"));

		((ViewGroup) list.findViewById(R.id.title_text).getParent()).getChildAt(0).performClick();
		// The first title bar child, clicked just above, goes home, and the flags must be exactly
		// clear-top with no other flag set.
		Intent home = shadowOf(list).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
	}

	@Test
	public void offlineShowsTheCacheAndScrollingLoadsMore() throws Exception {
		serveFeed(30, 1);
		open();
		// Stopping the server after one load leaves only the cache for the second start.
		server.stop(0);
		EntryListActivity list = open();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.refresh_fail),
				ShadowToast.getTextOfLatestToast());
		ListView entries = (ListView) list.findViewById(R.id.entry_list);
		// The cache holds 30 entries, but the list shows them ten at a time.
		assertEquals(10, entries.getCount());
		assertEquals("News 30", row(list, 0, R.id.entry_title));

		// Selecting row 9, the last one loaded, brings in the next page; the looper is idled for
		// 100 ms so the load lands.
		entries.setSelection(9);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(20, entries.getCount());
		// In a newest-first list that starts at 30, row 19 is entry 11.
		assertEquals("News 11", row(list, 19, R.id.entry_title));
	}

	@Test
	public void refreshMergesFreshEntriesBeforeTheCachedOnes() throws Exception {
		serveFeed(30, 1);
		EntryListActivity list = open();
		View refresh = list.findViewById(R.id.btn_title_refresh);

		// Entries 33 to 28 overlap the cached 30 to 28, so the merge must add only 33, 32 and 31,
		// without duplicates.
		serveFeed(33, 28);
		refresh.performClick();
		awaitFetch(list);
		assertEquals("News 33", row(list, 0, R.id.entry_title));
		assertEquals(ids(33, 1), cachedGuids());

		serveFeed(50, 34);
		refresh.performClick();
		awaitFetch(list);
		// 33 cached plus 17 new makes 50, yet only 50 to 11 remain: here the cache ends at 40
		// entries, with the oldest ten dropped.
		assertEquals(ids(50, 11), cachedGuids());

		// An unparsable feed must leave both the list and the cache as they were, showing only a
		// toast.
		Files.writeString(site.getRoot().toPath().resolve("rssFeed/topNews"), "<rss><item><title>Broken");
		refresh.performClick();
		awaitFetch(list);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.refresh_fail),
				ShadowToast.getTextOfLatestToast());
		assertEquals("News 50", row(list, 0, R.id.entry_title));
		assertEquals(ids(50, 11), cachedGuids());
	}
}
