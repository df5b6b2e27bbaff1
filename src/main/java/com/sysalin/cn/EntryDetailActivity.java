package com.sysalin.cn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SimpleXmlSerializer;
import org.htmlcleaner.TagNode;

/**
 * Activity which displays the title, full text and publish date of a given
 * news item.
 */
public class EntryDetailActivity extends Activity {
	private String title;
	private String link;
	private String pubDate;
	private String description;
	private TextView fullTextView;
	private ImageView picView;
	private ImageView seperator;
	private View refreshButton;
	private View refreshProgress;
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entry_detail);

		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		// Add the ad view to the xml layout
		LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
		layout.addView(adView);

		// make ad call
		adView.loadAd(new AdRequest());

		// retrieve the item data from the intent
		Bundle data = getIntent().getExtras();
		// The launching intent must carry these extras, or getExtras returns null here.
		title = data.getString("title");
		link = data.getString("link");
		pubDate = data.getString("pubDate");
		description = data.getString("description");
		// wrap the text in pre tags before parsing it as HTML
		Spanned fromHtmltitle = Html.fromHtml("<pre>" + title + "</pre>");

		TextView tv = (TextView) findViewById(R.id.title_text);
		tv.setText(fromHtmltitle);
		tv = (TextView) findViewById(R.id.entry_detail_title);
		tv.setText(fromHtmltitle);

		Spanned fromHtmldescription = Html.fromHtml("<pre>" + description
				+ "</pre>");
		fullTextView = (TextView) findViewById(R.id.entry_detail_fulltext);
		fullTextView.setText(fromHtmldescription);
		tv = (TextView) findViewById(R.id.entry_detail_pubdate);
		tv.setText(pubDate);

		picView = (ImageView) findViewById(R.id.entry_detail_pic);
		refreshButton = findViewById(R.id.btn_title_refresh);
		refreshProgress = findViewById(R.id.title_refresh_progress);
		seperator = (ImageView) findViewById(R.id.separator);

		FullTextRetriever mFullTextRetriever = new FullTextRetriever();
		// The text fetch starts only after every view it touches has been looked up.
		mFullTextRetriever.execute(link);
	}

	@Override
	protected void onDestroy() {
		// The ad view is destroyed before the activity.
		adView.destroy();
		super.onDestroy();
	}

	/** Called by the titlebar */
	public void onHomeClick(View v) {
		Intent intent = new Intent(this, HomeActivity.class);
		// Returns to an existing home activity and clears the activities above it, instead of
		// stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/** Called by the titlebar */
	public void onRefreshClick(View v) {
		// Each refresh starts a new task, and every task keeps its own results.
		FullTextRetriever mFullTextRetriever = new FullTextRetriever();
		mFullTextRetriever.execute(link);
	}

	/** Called by the titlebar */
	public void onShareClick(View v) {
		String shareString = title + "\n" + link;
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
		startActivity(Intent.createChooser(shareIntent,
				getText(R.string.title_share)));
	}

	/**
	 * Downloads one image URL in the background and shows it in picView if it decodes.
	 */
	private class ImgRetriever extends AsyncTask<String, Void, Void> {
		private Bitmap bm;

		@Override
		protected Void doInBackground(String... params) {
			final String imgLink = params[0];
			final HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used.
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 60000;
			HttpConnectionParams
					.setSoTimeout(httpParameters, timeoutSocket);

			DefaultHttpClient client = new DefaultHttpClient(httpParameters);
			HttpGet httpGet = new HttpGet(imgLink);
			httpGet.setHeader(
					"User-Agent",
					"Mozilla/5.0 (Linux; U; Android 1.0; en-us; generic) AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Mobile Safari/523.12.2 \u2013 Emulator");

			try {
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				// Only a 200 status whose reason phrase is "OK" is read. Any other response leaves
				// fullText null, which is reported as a failure.
				if (statusCode == HttpStatus.SC_OK
						&& statusLine.getReasonPhrase().equalsIgnoreCase("OK")) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						InputStream instream = null;
						BufferedInputStream bis = null;
						try {
							instream = entity.getContent();
							bis = new BufferedInputStream(instream);
							bm = BitmapFactory.decodeStream(bis);
						} finally {
							if (bis != null) {
								bis.close();
							}
							if (instream != null) {
								instream.close();
							}
							// Consumes the entity so the connection is released even when decoding
							// throws.
							entity.consumeContent();
						}
					}
				}
			} catch (Exception e) {
				httpGet.abort();
				bm = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// bm is null when the request failed or the stream could not be decoded, so the
			// picture view keeps its layout state.
			if (bm != null) {
				picView.setImageBitmap(bm);
				picView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Downloads the mobile page for a link and extracts its paragraphs and single article image.
	 */
	private class FullTextRetriever extends AsyncTask<String, Void, Void> {
		private String fullText;
		private String imgLink;
		private final String textPath = "body/p";
		private final String imagePath = "body/div[@class='image']/img";

		@Override
		protected Void doInBackground(String... params) {
			String link = params[0];
			int index = link.indexOf(".");
			link = link.substring(0, index) + ".mobile"
					+ link.substring(index);
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used.
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 60000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			DefaultHttpClient client = new DefaultHttpClient(httpParameters);
			HttpGet httpget = new HttpGet(link);
			try {
				HttpResponse response = client.execute(httpget);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				if (statusCode == HttpStatus.SC_OK
						&& statusLine.getReasonPhrase().equalsIgnoreCase("OK")) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						InputStream instream = null;
						try {
							instream = entity.getContent();
							parse(instream);
						} finally {
							if (instream != null) {
								instream.close();
							}
							entity.consumeContent();
						}
					}
				}
			} catch (Exception e) {
				httpget.abort();
				fullText = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// fullText is null when the request failed, threw, or returned a non-OK status.
			if (fullText == null) {
				Toast.makeText(EntryDetailActivity.this,
						getString(R.string.get_fulltext_fail),
						Toast.LENGTH_SHORT).show();
				// Brings back the refresh button so the user can retry.
				refreshProgress.setVisibility(View.GONE);
				refreshButton.setVisibility(View.VISIBLE);
			} else {
				// An empty result means no paragraphs matched, so the feed description stays on
				// screen and the refresh button comes back.
				if (fullText.length() > 0) {
					// wrap the text in pre tags before parsing it as HTML
					Spanned fromHtmlfulltext = Html.fromHtml("<pre>"
							+ fullText + "</pre>");
					// Makes the anchors in the serialized paragraphs clickable.
					fullTextView.setMovementMethod(LinkMovementMethod
							.getInstance());
					fullTextView.setText(fromHtmlfulltext);
					// The separator is hidden once the full text replaces the summary.
					seperator.setVisibility(View.GONE);
					refreshProgress.setVisibility(View.GONE);
					refreshButton.setVisibility(View.GONE);
				} else {
					refreshProgress.setVisibility(View.GONE);
					refreshButton.setVisibility(View.VISIBLE);
				}
				// The image is fetched only after the text request succeeds, and only if parse
				// found exactly one image.
				if (imgLink != null) {
					ImgRetriever mImgRetriever = new ImgRetriever();
					mImgRetriever.execute(imgLink);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			refreshButton.setVisibility(View.GONE);
			refreshProgress.setVisibility(View.VISIBLE);
		}

		/**
		 * Fills fullText with the serialized paragraphs and sets imgLink, or null when there is no
		 * single image.
		 */
		private void parse(InputStream instream) throws Exception {
			// Create an instance of HtmlCleaner
			HtmlCleaner pageParser = new HtmlCleaner();

			// Take default cleaner properties
			CleanerProperties props = pageParser.getProperties();
			props.setAllowHtmlInsideAttributes(true);
			props.setAllowMultiWordAttributes(true);
			props.setRecognizeUnicodeChars(true);
			props.setOmitComments(true);

			TagNode node = pageParser.clean(new InputStreamReader(instream));

			// evaluate the XPath expression
			Object[] fulltextnodes = node.evaluateXPath(textPath);
			StringWriter writer = new StringWriter(1024);
			SimpleXmlSerializer simpleXmlSerializer = new SimpleXmlSerializer(
					props);
			// make relative links absolute, then serialize each paragraph
			for (Object fulltextnode : fulltextnodes) {
				// Only direct child tags of each paragraph are checked, so nested anchors keep
				// their hrefs.
				TagNode[] nodes = ((TagNode) fulltextnode).getChildTags();
				for (TagNode tagNode : nodes) {
					if (tagNode.getName().equalsIgnoreCase("a")) {
						String href = tagNode.getAttributeByName("href");
						if (href != null && !href.startsWith("http")) {
							href = "http://cn.mobile.reuters.com" + href;
							tagNode.addAttribute("href", href);
						}
					}
				}
				((TagNode) fulltextnode)
						.serialize(simpleXmlSerializer, writer);
			}
			fullText = writer.toString();
			// get relevant image, if any
			Object[] imgNodes = node.evaluateXPath(imagePath);
			// Zero or several matching images both mean no image is shown.
			if (imgNodes.length == 1) {
				imgLink = ((TagNode) imgNodes[0]).getAttributeByName("src");
				// A relative src is taken as a path on the mobile host and prefixed with it.
				if (imgLink != null && !imgLink.startsWith("http")) {
					imgLink = "http://cn.mobile.reuters.com" + imgLink;
				}
			} else {
				imgLink = null;
			}
		}
	}
}
