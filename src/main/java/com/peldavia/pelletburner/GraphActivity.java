/*
 * Hosts four chart pages in a ViewPager and uses a radio group to pick the page. Checking a radio
 * button moves the pager to that button's child index. Selecting a page checks the button stored
 * for that position in buttonID, so the two stay in step whichever one is touched. A global
 * graph-view flag in Constants is set at the start of onCreate and cleared in onDestroy.
 */
package com.peldavia.pelletburner;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.peldavia.common.Constants;
import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;

public class GraphActivity extends BaseActivity {

	ViewPager pager;

	LinearLayout main_container;
	PagerTabStrip strip;

	RadioGroup rgb;

	// ******* UI OBJECTS *******
	TextView txtBack, txtHeaderTop, txtHelp;
	RelativeLayout llback, alarmLayout;
	// ****** END UI OBJECTS *****

	public AsyncTask task1 = null;
	public AsyncTask task2 = null;

	SparseArray<RadioButton> buttonID;

	@Override
	public void onBackPressed() {
		killThreads();

		super.onBackPressed();
	}

	public void killThreads() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate and cleared only in onDestroy, so the flag spans the
		// activity's whole life.
		Constants.setIsInGraphView(true);

		super.onCreate(savedInstanceState);

		//init Views
		txtHeaderTop = ((TextView) (v.findViewById(R.id.txtHeaderTop)));

		txtBack = ((TextView) (v.findViewById(R.id.txtBack)));
		txtHelp = ((TextView) (v.findViewById(R.id.txtHelp)));
		llback = ((RelativeLayout) v.findViewById(R.id.llBack));

		pager = (ViewPager) v.findViewById(R.id.pager);
		strip = (PagerTabStrip) v.findViewById(R.id.strip);

		rgb = (RadioGroup) v.findViewById(R.id.radioGroup1);
		strip.setVisibility(TextView.GONE);

		// Maps pager positions 0 to 3 to the first four radio-group children. onPageSelected looks
		// buttons up here by position, so it must cover every page the adapter reports.
		buttonID = new SparseArray<RadioButton>();
		RadioButton rd1 = (RadioButton) rgb.getChildAt(1);
		RadioButton rd2 = (RadioButton) rgb.getChildAt(2);
		buttonID.put(0, (RadioButton) rgb.getChildAt(0));
		buttonID.put(1, (RadioButton) rgb.getChildAt(1));
		buttonID.put(2, (RadioButton) rgb.getChildAt(2));
		buttonID.put(3, (RadioButton) rgb.getChildAt(3));

		((RadioButton) rgb.getChildAt(0)).setChecked(true);

		// Setting up all text on screen
		txtBack.setText(LanguageLoaderSingleton
				.getStringFromLanguage("lng_button_back"));
		txtHeaderTop.setText(LanguageLoaderSingleton
				.getStringFromLanguage("lng_button_charts"));

		txtHelp.setText(LanguageLoaderSingleton
				.getStringFromLanguage("lng_button_help"));

		llback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Plays the click animation before leaving through onBackPressed.
				animateView(v);
				onBackPressed();
			}
		});

		rgb.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Turns the checked button back into its index among the group's children and uses
				// it directly as the page index. The group's child order must therefore match the
				// adapter's page order.
				int selected = group.getCheckedRadioButtonId();
				View radioButton = group.findViewById(selected);
				int idx = group.indexOfChild(radioButton);
				pager.setCurrentItem(idx);
			}
		});

		// Gives each TextView child of the tab strip the light typeface from assets; the strip
		// itself was hidden above.
		for (int i = 0; i < strip.getChildCount(); i++) {
			View nextChild = strip.getChildAt(i);
			if (nextChild instanceof TextView) {
				TextView textViewToConvert = (TextView) nextChild;
				Typeface tf = Typeface.createFromAsset(getAssets(),
						"OPENSANS-LIGHT.TTF");
				textViewToConvert.setTypeface(tf);
			}
		}

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Checking the matching button fires onCheckedChanged, which calls setCurrentItem
				// with the same index.
				rgb.check(buttonID.get(position).getId());
				Logs.getInstance().createLog("Changed position");
			}

			@Override
			public void onPageScrollStateChanged(int position) {
			}
		});

		// With four pages, any page is at most 3 positions from the current one, so a limit of 4
		// keeps every chart fragment alive while swiping.
		pager.setOffscreenPageLimit(4);
		pager.setAdapter(new GraphViewPagerAdaptor(getSupportFragmentManager()));
	}

	@Override
	protected View getInflatedView() {
		// Picks the tablet or the phone graph layout, depending on showTabletLayout.
		if (showTabletLayout())
			return ((LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.tablet_graph_view, null, false);
		else
			return ((LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.graph_view, null, false);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
    protected void onDestroy(){
        // Clears the flag set at the start of onCreate.
        Constants.setIsInGraphView(false);
        super.onDestroy();
    }
	// **************************************
	// ******* HELP BOX FUNCTIONS************
	// **************************************

	public void showHelpBox(View v) {
		animateView(v);
		Toast.makeText(this, "Not Implemented", Toast.LENGTH_SHORT).show();
	}


}
