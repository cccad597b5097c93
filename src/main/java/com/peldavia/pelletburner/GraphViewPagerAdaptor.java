/*
 * Supplies the four chart pages and their tab titles to the graph pager, building one
 * ChartFragment per position from a Constants index array and a number.
 */
package com.peldavia.pelletburner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.peldavia.common.Constants;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.pelletburner.fragments.ChartFragment;

class GraphViewPagerAdaptor extends FragmentPagerAdapter {
		/**
		 * Must match the length of tabtitles and the four radio buttons that GraphActivity maps to
		 * pages.
		 */
		final int PAGE_COUNT = 4;
		private String[] tabtitles;

		GraphViewPagerAdaptor(FragmentManager fm) {
			super(fm);
			// Titles are in page order; position 1 uses the key chart2_ref while its fragment is
			// built from the weather indexes.
			tabtitles = new String[] {
					LanguageLoaderSingleton
							.getStringFromLanguage("lng_boiler_chart"),
					LanguageLoaderSingleton.getStringFromLanguage("chart2_ref"),
					LanguageLoaderSingleton
							.getStringFromLanguage("lng_hopper_chart"),
					LanguageLoaderSingleton
							.getStringFromLanguage("lng_sun_chart") };
		}

		@Override
		public Fragment getItem(int position) {
			// Positions map to fragment numbers as 0 to 1 (boiler), 1 to 3 (weather), 2 to 2
			// (hopper) and 3 to 4 (sun). FragmentPagerAdapter calls getItem only when a page's
			// fragment does not exist yet, so screen tracking runs at creation, not on every
			// visit.
			if(position==0) {
				App.getApp().trackScreenView("Charts");
				ControllerConnection.getInstance().getController()
						.getMinorVersion();
                return ChartFragment.newInstance(Constants.getGraphIndexesBoiler1(),1);
			}else if (position == 1) {
				App.getApp().trackScreenView("Charts Weather");
				return ChartFragment.newInstance( Constants.getGraphIndexsWeather3(),3);
			}else if (position == 2) {
				ControllerConnection.getInstance().getController()
						.getMinorVersion();
                return ChartFragment.newInstance(Constants.getGraphIndexsHopper2(),2);
			}
			else {
				App.getApp().trackScreenView("Charts Weather");
                return ChartFragment.newInstance(Constants.getGraphIndexsSun4(),4);
			}

		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Generate title based on item position
			return tabtitles[position];
		}

	}
