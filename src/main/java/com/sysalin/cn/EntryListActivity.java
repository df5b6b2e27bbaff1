/*
 * Shows the entries of one feed. Records cached in a private file named after the feed are shown
 * at once, then a background task downloads the feed, parses its items and replaces the list.
 * After each successful download the fresh items are placed ahead of the cached ones and the file
 * is rewritten, keeping at most ENTRY_LIMIT records. Scrolling to the bottom pulls the next ten
 * cached records from the file into the same list. The entries list is shared by the adapter, the
 * scroller, the download task and item clicks, and it is changed only on the main thread.
 */
package com.sysalin.cn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class EntryListActivity extends Activity implements
		AdapterView.OnItemClickListener {

	// Banner ads
	private AdView adView;

	private String baseURL;
	/**
	 * Feed name taken from the intent; it is the local cache file name, the suffix appended to
	 * baseURL for the download, and part of each built article link.
	 */
	private String url;
	private String category;
	private ListView list;
	/**
	 * Number of entries in the newest batch. It starts at 10, which caps how many cached records
	 * are loaded at start. onPostExecute resets it to the fetched count, so storeToLocalFile's
	 * merge window matches the list it writes.
	 */
	private int entryBatchCount = 10;
	private View refreshButton;
	private View refreshProgress;
	/**
	 * Backs the adapter directly, so positions in onItemClick index this list and every change
	 * needs notifyDataSetChanged.
	 */
	private LinkedList<Entry> entries;
	/**
	 * Most records kept in the cache file after a merge.
	 */
	private final int ENTRY_LIMIT = 40;
	/**
	 * Marks the start of each five-line record in the cache file.
	 */
	private final String SEPERATOR = "##########";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entry_list);

		// Banner ads
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());

		baseURL = getResources().getString(R.string.url_base);
		// Get extras from Intent, including RSS url, category title
		Bundle bundle = getIntent().getExtras();
		url = bundle.getString("url");
		category = bundle.getString("category");

		// Set title text view.
		TextView categoryView = (TextView) findViewById(R.id.title_text);
		categoryView.setText(category);

		// Set buttons and progressBar.
		refreshButton = findViewById(R.id.btn_title_refresh);
		refreshProgress = findViewById(R.id.title_refresh_progress);

		// Load entries stored locally.
		entries = new LinkedList<Entry>();
		// Runs before the adapter is set, so cached entries appear with the first layout and no
		// extra notify is needed.
		loadFromLocalFile();

		// Set list view with locally entries.
		list = (ListView) findViewById(R.id.entry_list);
		list.setOnItemClickListener(this);
		EntryListAdapter adapter = new EntryListAdapter(this,
				R.layout.list_item_entry, R.id.entry_title, entries);
		list.setAdapter(adapter);
		// Started after the adapter is attached because onPostExecute reads it back through
		// list.getAdapter().
		list.setOnScrollListener(new DynamicLoadScroller());

		// Download newly added entries.
		RSSEntryListRetriever task = new RSSEntryListRetriever();
		task.execute(baseURL + url);
	}

	@Override
	protected void onDestroy() {
		// Banner ads
		adView.destroy();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Entry e = entries.get(position);
		Intent i = new Intent(this, EntryDetailActivity.class);
		i.putExtra("link", e.getLink());
		i.putExtra("title", e.getTitle());
		i.putExtra("pubDate", e.getPubDate());
		i.putExtra("description", e.getDescription());
		startActivity(i);
	}

	public void onHomeClick(View v) {
		Intent intent = new Intent(this, HomeActivity.class);
		// CLEAR_TOP brings back an existing HomeActivity and finishes the activities above it
		// instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public void onRefreshClick(View v) {
		RSSEntryListRetriever task = new RSSEntryListRetriever();
		task.execute(baseURL + url);
	}

	@SuppressWarnings("resource")
	private void loadFromLocalFile() {
		try {
			FileInputStream in = openFileInput(url);
			InputStreamReader isr = new InputStreamReader(in);
			BufferedReader buffreader = new BufferedReader(isr);
			// Loads only the first entryBatchCount records; later ones are read on demand by
			// DynamicLoadScroller.
			for (int count = 0; count < entryBatchCount; count++) {
				Entry currentEntry = readEntry(buffreader);
				if (currentEntry == null) {
					break;
				}
				entries.add(currentEntry);
			}
			buffreader.close();
			isr.close();
			in.close();
		} catch (FileNotFoundException e) {
			try {
				// Creates an empty cache file when none exists. storeToLocalFile returns early if
				// it cannot open the file, so without this the first download would never be
				// saved.
				FileOutputStream out = openFileOutput(url, Context.MODE_PRIVATE);
				OutputStreamWriter osw = new OutputStreamWriter(out);
				osw.close();
				out.close();
			} catch (Exception e1) {
				return;
			}
		} catch (Exception e) {
			return;
		}
	}

	@SuppressWarnings("resource")
	private void storeToLocalFile() {
		FileInputStream in = null;
		InputStreamReader isr = null;
		BufferedReader buffreader = null;
		Entry firstEntry;
		try {
			in = openFileInput(url);
			isr = new InputStreamReader(in);
			buffreader = new BufferedReader(isr);
			firstEntry = readEntry(buffreader);
		} catch (Exception e) {
			return;
		}
		try {
			if (firstEntry != null) {
				int i = 0;
				// Relies on entries holding exactly entryBatchCount items, which onPostExecute
				// ensures just before calling.
				for (; i < entryBatchCount; i++) {
					if (entries.get(i).getGuid()
							.equalsIgnoreCase(firstEntry.getGuid())) {
						break;
					}
				}
				// Writing goes to a separate temp file because the original is still being read.
				FileOutputStream out = openFileOutput(url + "temp",
						Context.MODE_PRIVATE);
				OutputStreamWriter osw = new OutputStreamWriter(out);
				for (Entry e : entries) {
					writeEntry(osw, e);
				}
				int count;
				if (i != entryBatchCount) {
					for (int j = 0; j < entryBatchCount - i - 1; j++) {
						readEntry(buffreader);
					}
					count = entryBatchCount;
				} else {
					writeEntry(osw, firstEntry);
					count = entryBatchCount + 1;
				}

				// count already includes the fresh records, so the copy stops once the file holds
				// ENTRY_LIMIT records or the old file runs out.
				for (; count < ENTRY_LIMIT; count++) {
					Entry e = readEntry(buffreader);
					if (e == null) {
						break;
					}
					writeEntry(osw, e);
				}
				buffreader.close();
				isr.close();
				in.close();
				osw.close();
				out.close();
				// The original is deleted first so the temp file can be renamed onto its name.
				deleteFile(url);
				File dir = getFilesDir();

				// rename url + "temp" file to url,
				// note the entries stored in url + "temp" file are kept in order.
				// newest entries are at the most top.
				File oldFile = new File(dir, url + "temp");
				File newFile = new File(dir, url);
				oldFile.renameTo(newFile);
			} else {
				// Empty cache: the fresh batch is written straight into the original file.
				FileOutputStream out = openFileOutput(url,
						Context.MODE_PRIVATE);
				OutputStreamWriter osw = new OutputStreamWriter(out);
				for (Entry e : entries) {
					writeEntry(osw, e);
				}
				buffreader.close();
				isr.close();
				in.close();
				osw.close();
				out.close();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * One record is the separator plus five lines. Line breaks in the title and description are
	 * written as spaces, which is how Html.fromHtml shows them, and a null field is written as the
	 * text "null".
	 */
	private void writeEntry(OutputStreamWriter osw, Entry e) throws IOException {
		osw.write(SEPERATOR + "\n");
		osw.write(String.valueOf(e.getTitle()).replaceAll("[\r\n]", " ") + "\n");
		osw.write(String.valueOf(e.getDescription()).replaceAll("[\r\n]", " ") + "\n");
		osw.write(e.getLink() + "\n");
		osw.write(e.getGuid() + "\n");
		osw.write(e.getPubDate() + "\n");
	}

	/**
	 * Returns null only when the separator line is missing at end of file; any later field that
	 * runs past the end is set to null instead.
	 */
	private Entry readEntry(BufferedReader buffreader) throws IOException {
		Entry e = new Entry();
		String line = buffreader.readLine();
		if (line != null) {
			// the first line read is the separator
			line = buffreader.readLine();
			e.setTitle(line);
			line = buffreader.readLine();
			e.setDescription(line);
			line = buffreader.readLine();
			e.setLink(line);
			line = buffreader.readLine();
			e.setGuid(line);
			line = buffreader.readLine();
			e.setPubDate(line);
		} else {
			e = null;
		}
		return e;
	}

	/**
	 * Appends more cached records when the list is scrolled to its last item.
	 */
	private class DynamicLoadScroller implements AbsListView.OnScrollListener {

		private boolean isLoading = false;
		private int priorFirst = -1;
		private final int INCRE_SIZE = 10;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// True only when the last item is on screen.
			if (visibleItemCount <= totalItemCount
					&& firstVisibleItem + visibleItemCount == totalItemCount) {
				// priorFirst stops repeated loads while the position stays the same, since
				// onScroll fires many times per gesture, and isLoading blocks a second load while
				// one is in progress. Leaving the bottom resets priorFirst to -1 so the next
				// arrival loads again.
				if (firstVisibleItem != priorFirst && !isLoading) {
					isLoading = true;
					priorFirst = firstVisibleItem;
					onLastListItemDisplayed(totalItemCount, visibleItemCount);
				}
			} else {
				priorFirst = -1;
			}
		}

		@SuppressWarnings("resource")
		protected void onLastListItemDisplayed(int totalItemCount,
				int visibleItemCount) {
			try {
				FileInputStream in = openFileInput(url);
				InputStreamReader isr = new InputStreamReader(in);
				BufferedReader buffreader = new BufferedReader(isr);
				int count;
				// Skips the records already shown, which match the file's first totalItemCount
				// records, before reading the next INCRE_SIZE.
				for (count = 0; count < totalItemCount; count++) {
					Entry e = readEntry(buffreader);
					if (e == null) {
						break;
					}
				}
				for (count = 0; count < INCRE_SIZE; count++) {
					Entry e = readEntry(buffreader);
					if (e == null) {
						break;
					}
					entries.add(e);
				}
				buffreader.close();
				isr.close();
				in.close();
			} catch (Exception e) {
				return;
			}
			EntryListAdapter adapter = (EntryListAdapter) list.getAdapter();
			adapter.notifyDataSetChanged();
			isLoading = false;
		}
	}

	private class EntryListAdapter extends ArrayAdapter<Entry> {

		private Context context;

		public EntryListAdapter(Context context, int resource,
				int textViewResourceId, List<Entry> objects) {
			super(context, resource, textViewResourceId, objects);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row and its cached child views via the ViewHolder tag, so
			// findViewById runs only when a row is first inflated.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_item_entry, null);
				holder = new ViewHolder();
				holder.titleView = ((TextView) convertView
						.findViewById(R.id.entry_title));
				holder.descriptionView = ((TextView) convertView
						.findViewById(R.id.entry_description));
				holder.pubDateView = ((TextView) convertView
						.findViewById(R.id.entry_putdate));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Entry entry = getItem(position);
			// Html.fromHtml turns any markup left in the title and description into styled text;
			// the publication date is already formatted by parse.
			holder.titleView.setText(Html.fromHtml("<pre>" + entry.getTitle()
					+ "</pre>"));
			holder.descriptionView.setText(Html.fromHtml("<pre>"
					+ entry.getDescription() + "</pre>"));
			holder.pubDateView.setText(entry.getPubDate());
			return convertView;
		}

		private class ViewHolder {
			TextView titleView;
			TextView descriptionView;
			TextView pubDateView;
		}
	}

	/**
	 * Downloads and parses the feed off the main thread and applies the result to the list on it.
	 * onPreExecute swaps the refresh button for the progress view, and onPostExecute swaps them
	 * back.
	 */
	public class RSSEntryListRetriever extends
			AsyncTask<String, Void, Void> {

		/**
		 * Stays null if the response is not a 200 with reason phrase "OK", and is set empty on any
		 * exception; both cases make onPostExecute show the failure toast.
		 */
		private List<Entry> entryList;

		@Override
		protected Void doInBackground(String... params) {
			String url = params[0];
			HttpParams httpParameters = new BasicHttpParams();
			// Allows 30 seconds to connect and 60 seconds between reads.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
			HttpConnectionParams.setSoTimeout(httpParameters, 60000);
			DefaultHttpClient client = new DefaultHttpClient(httpParameters);
			HttpGet httpGET = new HttpGet(url);
			try {
				HttpResponse res = client.execute(httpGET);
				if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK
						&& res.getStatusLine().getReasonPhrase()
								.equalsIgnoreCase("OK")) {
					HttpEntity resEntity = res.getEntity();
					if (resEntity != null) {
						InputStream stream = null;
						try {
							stream = resEntity.getContent();
							entryList = parse(stream);
						} finally {
							if (stream != null) {
								stream.close();
							}
							resEntity.consumeContent();
						}
					}
				}
			} catch (Exception e) {
				httpGET.abort();
				entryList = new LinkedList<Entry>();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (entryList != null && entryList.size() > 0) {
				// Records the batch size before storeToLocalFile uses it for the merge.
				entryBatchCount = entryList.size();
				entries.clear();
				for (Entry e : entryList) {
					entries.add(e);
				}
				EntryListAdapter adapter = (EntryListAdapter) list
						.getAdapter();
				adapter.notifyDataSetChanged();
				// Returns to the top, where the newest items are.
				list.setSelection(0);
				storeToLocalFile();
			} else {
				Toast.makeText(EntryListActivity.this,
						getString(R.string.refresh_fail), Toast.LENGTH_SHORT)
						.show();
			}
			refreshProgress.setVisibility(View.GONE);
			refreshButton.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPreExecute() {
			refreshButton.setVisibility(View.GONE);
			refreshProgress.setVisibility(View.VISIBLE);
		}

		@SuppressWarnings("deprecation")
		private List<Entry> parse(InputStream stream) throws Exception {
			List<Entry> entryList = new LinkedList<Entry>();
			DateFormat formatter = new SimpleDateFormat(
					"EEE, dd MMM yyyy HH:mm:ss ZZZZ", Locale.ENGLISH);
			try {
				XmlPullParser parser = XmlPullParserFactory.newInstance()
						.newPullParser();
				parser.setInput(stream, null);
				Entry currentEntry = null;
				for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
						.next()) {
					String name;
					switch (eventType) {
					case XmlPullParser.START_TAG:
						name = parser.getName();
						if (currentEntry != null) {
							if (name.equalsIgnoreCase("title")) {
								currentEntry.setTitle(parser.nextText().trim());
							} else if (name.equalsIgnoreCase("description")) {
								String description = parser.nextText().trim();
								// drop the trailing image markup
								int index = description.indexOf("<img");
								if (index >= 0) {
									description = description
											.substring(0, index);
								}
								currentEntry.setDescription(description);
							} else if (name.equalsIgnoreCase("guid")) {
								String guid = parser.nextText().trim();
								currentEntry.setGuid(guid);
								// The link is built from the guid and the activity's url field,
								// the feed name, not the full address downloaded.
								String link = "http://cn.reuters.com/article/"
										+ url + "/id" + guid + "?feedType=RSS&feedName="
										+ url;
								currentEntry.setLink(link);
							} else if (name.equalsIgnoreCase("pubDate")) {
								String pubDate = parser.nextText().trim();
								long millis = formatter.parse(pubDate).getTime();
								String formatPubDate = DateUtils
										.formatDateTime(
												EntryListActivity.this,
												millis,
												DateUtils.FORMAT_SHOW_YEAR
														| DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_SHOW_WEEKDAY
														| DateUtils.FORMAT_SHOW_TIME);
								currentEntry.setPubDate(formatPubDate);
							}
						} else {
							if (name.equalsIgnoreCase("item")) {
								currentEntry = new Entry();
							}
						}
						break;
					case XmlPullParser.END_TAG:
						name = parser.getName();
						if (currentEntry != null
								&& name.equalsIgnoreCase("item")) {
							entryList.add(currentEntry);
							currentEntry = null;
						}
						break;
					}
				}
			} catch (Exception e) {
				entryList.clear();
				throw e;
			}
			return entryList;
		}
	}

}
