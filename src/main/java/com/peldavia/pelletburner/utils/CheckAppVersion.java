/*
 * Checks for a newer app version in the background while a progress dialog is shown. It then
 * either opens the update screen with the online and installed versions, or shows a message saying
 * there are no updates or no internet connection.
 */
package com.peldavia.pelletburner.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.Utils;
import com.peldavia.pelletburner.UpdateDialogActivity;
import com.peldavia.pelletburner.VersionChecker;

public class CheckAppVersion extends AsyncTask<Void, Void, Void> {

		Double onlineVersion;
		CancelableProgressdiag diag;
		Context context;
		boolean connectedToStokerCloud;
		boolean needsUpdate;
		public CheckAppVersion(Context context) {
			this.context = context;
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				onlineVersion = VersionChecker.getOnlineVersion(context);
				// Any failure, including a null online version failing to unbox, leaves
				// needsUpdate false.
				needsUpdate = (onlineVersion > VersionChecker.getThisVersion(context));
			} catch (Exception e) {
				e.printStackTrace();
				needsUpdate = false;
			}
			// Runs even when the version check failed, and decides which message onPostExecute
			// shows.
			connectedToStokerCloud = Utils.checkStokerCloudConnection();
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			diag = new CancelableProgressdiag(context);
			diag.setTitle(LanguageLoaderSingleton.getStringFromLanguage("lng_searching_updates"));
			diag.show();			
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			diag.dismiss();
				if(needsUpdate) {
					Intent i = new Intent(context, UpdateDialogActivity.class);

					i.putExtra("new", onlineVersion);
					i.putExtra("old", VersionChecker.getThisVersion(context));
					// Needed to start an activity from a context that may not be an Activity.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				} else {
					String noUpdatesMessage;
					// A failed version check with a working connection still shows the no-updates
					// message.
					if(!connectedToStokerCloud) {
						noUpdatesMessage= LanguageLoaderSingleton.getStringFromLanguage("lng_update_no_internet", true);
					} else {
						noUpdatesMessage = LanguageLoaderSingleton.getStringFromLanguage("lng_no_updates", true);
					}
					new AlertDialog.Builder(context).setMessage(noUpdatesMessage).setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), null).show();
				}
			
		}
	}
