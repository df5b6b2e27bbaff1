/*
 * Lists the feed categories enabled in preferences and opens EntryListActivity for the one tapped.
 * The rss_links and category_titles arrays are matched by index, so a title finds its feed link.
 * The menu opens the Preference activity, and on return the list is rebuilt and the cache files of
 * turned-off feeds are deleted. A changelog dialog is shown once for each new version code.
 */
package com.sysalin.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends Activity implements AdapterView.OnItemClickListener {

	// Banner ads
	private AdView adView;

	private String[] rssLinks;
	private String[] categoryTitles;
	private ListView categoryList;
	/**
	 * Backs the adapter, so it is cleared and refilled in place rather than replaced.
	 */
	List<String> homeCategories;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		// Banner ads
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());

		rssLinks = getResources().getStringArray(R.array.rss_links);
		categoryTitles = getResources().getStringArray(R.array.category_titles);
		homeCategories = new ArrayList<String>();

		// Initialize categoryList.
		categoryList = (ListView) findViewById(R.id.category_list);
		categoryList.setOnItemClickListener(this);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.list_item_category, R.id.category_title, homeCategories);
		categoryList.setAdapter(adapter);
		// Add categories according to user's perferences.
		updateHomeCategories();

		// Display changelog if app version is updated
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			int versionCode = packageInfo.versionCode;
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			// Defaults to 0, so a first install also shows the changelog. The new version is saved
			// before the dialog so it shows only once per version.
			int viewedChangelogVersion = settings.getInt("version_viewed", 0);
			if (viewedChangelogVersion < versionCode) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("version_viewed", versionCode);
				editor.commit();
				displayChangeLog();
			}
		} catch (PackageManager.NameNotFoundException e) {

		}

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
		// Get category title.
		TextView tv = (TextView) view.findViewById(R.id.category_title);
		String selectedCategory = tv.getText().toString();
		// Find rss url via category title.
		String selectedRSSURL = "";
		// Assumes categoryTitles is at least as long as rssLinks. If no title matches,
		// selectedRSSURL keeps its initial value.
		for (int j = 0, count = rssLinks.length; j < count; j++) {
			if (categoryTitles[j].equalsIgnoreCase(selectedCategory)) {
				selectedRSSURL = rssLinks[j];
			}
		}
		// Create EntryListActivity by intent.
		Intent i = new Intent(HomeActivity.this, EntryListActivity.class);
		i.putExtra("url", selectedRSSURL);
		i.putExtra("category", selectedCategory);
		startActivity(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate action bar buttons
		getMenuInflater().inflate(R.menu.menu_home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_set_category:
			Intent i = new Intent(HomeActivity.this, Preference.class);
			// Request code 1 is the one onActivityResult checks to rebuild the list.
			startActivityForResult(i, 1);
			break;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Add categories according to user's perferences.
		if (requestCode == 1) {
			updateHomeCategories();
		}
	}

	private void updateHomeCategories() {
		homeCategories.clear();

		SharedPreferences settings = getSharedPreferences(
				"com.sysalin.cn_preferences", Activity.MODE_PRIVATE);
		for (int i = 0, n = rssLinks.length; i < n; i++) {
			// Each feed's checkbox is stored under its link and defaults to true, so feeds with no
			// saved choice are shown.
			boolean checked = settings.getBoolean(rssLinks[i], true);
			String fileName = rssLinks[i];
			if (checked) {
				homeCategories.add(categoryTitles[i]);
			} else {
				// The cache file shares the link's name, the one EntryListActivity opens.
				deleteFile(fileName);
			}
		}

		ArrayAdapter<String> adapter = (ArrayAdapter<String>) categoryList
				.getAdapter();
		adapter.notifyDataSetChanged();
	}

	private void displayChangeLog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog_change_log, null);
		new AlertDialog.Builder(this)
				.setTitle(R.string.changelog_dialog_title).setIcon(R.drawable.icon)
				.setView(view)
				.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).show();
	}
}
