/*
 * Base for the screen tests. Before each test it starts the local news site on a fresh temporary
 * folder, and after each test it stops it. Its helpers write the feed into that folder, open the
 * feed list on it and wait for background downloads. Waiting idles the main looper, so results
 * posted from a background fetch reach the views.
 */
package com.sysalin.cn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import newssite.NewsSite;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

/**
 * Serves a folder, written by each test, through the news site stand-in, and opens the feed list
 * on it.
 */
public abstract class SiteTest {

	@Rule
	public TemporaryFolder site = new TemporaryFolder();
	/**
	 * Kept in a field so a test can stop it early to cut the network; the after step stops it
	 * again.
	 */
	HttpServer server;

	@Before
	public void startSite() throws Exception {
		server = NewsSite.serve(site.getRoot().toPath());
	}

	@After
	public void stopSite() {
		server.stop(0);
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times, sleeping 10 ms and idling the main looper each round, which gives
		// a condition about five seconds; the final assert fails the test if it never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	void serveFeed(int newest, int oldest) throws Exception {
		StringBuilder rss = new StringBuilder("<rss><channel><title>Top</title>");
		for (int id = newest; id >= oldest; id--) {
			// Items run newest first, and each description holds a newline and an escaped image
			// tag that the screens are expected to clean away.
			rss.append("<item><title>News ").append(id).append("</title><description>Summary\n").append(id)
					.append("&lt;img src=\"/x.png\"/&gt;</description><guid>").append(id)
					.append("</guid><pubDate>Tue, 15 Dec 2026 12:00:00 +0000</pubDate></item>");
		}
		Path feed = site.getRoot().toPath().resolve("rssFeed/topNews");
		Files.createDirectories(feed.getParent());
		Files.writeString(feed, rss.append("</channel></rss>"));
	}

	EntryListActivity open() throws Exception {
		// The same extras a home tap sends for the Top News category.
		Intent intent = new Intent().putExtra("url", "topNews").putExtra("category", "Top News");
		EntryListActivity list = Robolectric.buildActivity(EntryListActivity.class, intent).setup().get();
		awaitFetch(list);
		return list;
	}

	/** Waits until the screen's download ends, which hides its title bar progress. */
	static void awaitFetch(Activity screen) throws InterruptedException {
		View progress = screen.findViewById(R.id.title_refresh_progress);
		waitFor(() -> progress.getVisibility() == View.GONE);
	}
}
