/*
 * Tests the article screen against the served folder. Each test serves a one-item feed, taps that
 * item in the feed list and starts the detail screen with the intent the tap produced, so the link
 * under test is the one the list builds. The item's page is written under article/topNews/id1, the
 * path the tests expect the screen to fetch. The refresh button's visibility tells whether the
 * full text came through: it is hidden after success and shown after a failed fetch.
 */
package com.sysalin.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EntryDetailActivityTest extends SiteTest {

	/** Opens the first entry of the served feed from the feed list, as a tap does. */
	private EntryDetailActivity openArticle() throws Exception {
		// One item with id 1, so row 0 of the list is the article whose page writePage and
		// servePage write.
		serveFeed(1, 1);
		EntryListActivity list = open();
		shadowOf((ListView) list.findViewById(R.id.entry_list)).performItemClick(0);
		// The detail screen is built from the tap's intent rather than a hand-made one, so a
		// change to the extras the list sends shows up here.
		Intent intent = shadowOf(list).getNextStartedActivity();
		return Robolectric.buildActivity(EntryDetailActivity.class, intent).setup().get();
	}

	private void writePage(String html) throws Exception {
		// Overwrites the page on each call, so a test can swap a bad page for a good one between
		// refreshes.
		Path page = site.getRoot().toPath().resolve("article/topNews/id1");
		Files.createDirectories(page.getParent());
		Files.writeString(page, html);
	}

	private void servePage() throws Exception {
		// The page has two paragraphs, a relative link and a picture inside an image div. The
		// assertions below expect the paragraphs joined into the text, the link made absolute and
		// the picture loaded.
		writePage("<html><body><div class='image'><img src='/pics/1.png'></div>"
				+ "<p>First paragraph, <a href='/article/topNews/id2'>more</a>.</p><p>Second one.</p></body></html>");
		Files.createDirectories(site.getRoot().toPath().resolve("pics"));
		// The app icon is copied in as a real PNG, so the picture decodes to a drawable.
		Files.copy(Paths.get("src/main/res/drawable/icon.png"), site.getRoot().toPath().resolve("pics/1.png"));
	}

	private static String text(EntryDetailActivity detail, int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheFullTextAndPicture() throws Exception {
		servePage();
		EntryDetailActivity detail = openArticle();
		TextView fullText = (TextView) detail.findViewById(R.id.entry_detail_fulltext);
		ImageView picture = (ImageView) detail.findViewById(R.id.entry_detail_pic);
		// The test waits for the picture to turn visible rather than only for the fetch to end.
		waitFor(() -> picture.getVisibility() == View.VISIBLE);
		assertNotNull(picture.getDrawable());
		assertEquals("News 1", text(detail, R.id.entry_detail_title));
		assertTrue(text(detail, R.id.entry_detail_fulltext).contains("First paragraph, more."));
		assertTrue(text(detail, R.id.entry_detail_fulltext).contains("Second one."));
		// The relative href must come out as a full address on the site's mobile host.
		assertEquals("http://cn.mobile.reuters.com/article/topNews/id2", fullText.getUrls()[0].getURL());
		// After a successful fetch the refresh button stays hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.btn_title_refresh).getVisibility());
	}

	@Test
	public void aMissingPageKeepsTheSummaryUntilRefreshFindsIt() throws Exception {
		// No page is written, so the server answers 404.
		EntryDetailActivity detail = openArticle();
		View refresh = detail.findViewById(R.id.btn_title_refresh);
		waitFor(() -> refresh.getVisibility() == View.VISIBLE);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.get_fulltext_fail),
				ShadowToast.getTextOfLatestToast());
		assertEquals("News 1", text(detail, R.id.title_text));
		assertTrue(text(detail, R.id.entry_detail_pubdate).contains("December 15, 2026"));
		// On failure the body falls back to the feed summary, shown as Summary 1 with its newline
		// and image tag cleaned away.
		assertEquals("Summary 1", text(detail, R.id.entry_detail_fulltext));

		// A page with no paragraphs also counts as a failure: the refresh button returns and the
		// summary stays.
		writePage("<html><body><div>No paragraphs.</div></body></html>");
		refresh.performClick();
		waitFor(() -> refresh.getVisibility() == View.VISIBLE);
		assertEquals("Summary 1", text(detail, R.id.entry_detail_fulltext));

		servePage();
		refresh.performClick();
		// Once the real page exists, a refresh replaces the summary with the full text.
		waitFor(() -> text(detail, R.id.entry_detail_fulltext).contains("Second one."));
	}

	@Test
	public void shareOffersTitleAndLinkAsText() throws Exception {
		EntryDetailActivity detail = openArticle();
		// Waits for the page fetch, here a 404, to finish before using the title bar.
		awaitFetch(detail);
		ViewGroup titleBar = (ViewGroup) detail.findViewById(R.id.title_text).getParent();
		// The test finds the share button as the last child of the title bar.
		titleBar.getChildAt(titleBar.getChildCount() - 1).performClick();
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.title_share),
				chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		// The shared text is the entry's title and its link joined by a newline, with the link
		// keeping the feed's query string.
		assertEquals("News 1\nhttp://cn.reuters.com/article/topNews/id1?feedType=RSS&feedName=topNews",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
