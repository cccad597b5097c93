/*
 * Shows an update prompt comparing the installed and offered version numbers, then downloads a new
 * APK through the system DownloadManager and hands it to an installer. onCreate registers a
 * download-complete receiver before anything is enqueued. downloadNewVersion then picks a server
 * download keyed by the controller serial or a store page, depending on whether installs from
 * unknown sources are allowed. downloadAndInstall stores the DownloadManager and enqueue id in
 * fields that the receiver, cancelDownload and the back handlers all read. When the "autoUpdate"
 * extra is true, the prompt is skipped and the finished file goes to RootUtil.installWithoutPrompt
 * instead of an install intent.
 */
package com.peldavia.pelletburner;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.peldavia.common.Constants;
import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.pelletburner.utils.CancelableProgressdiag;

public class UpdateDialogActivity extends BaseActivity {
			
	/**
	 * downloadServerVersion appends the controller serial directly after the trailing "serial="
	 * parameter.
	 */
	final String serverURI = Constants.url("https://appdownload.example/v13download.php?serial=");
	CustomAlertDialogBuilder alert;
	TextView backText;
	
	ProgressDialog diag;
    private static final int PERMISSION_REQUEST_INTERNET = 1;
  
    BroadcastReceiver downloadReciever;
	/**
	 * Id returned by enqueue; the receiver compares each completion broadcast against it and
	 * ignores any other download.
	 */
	private long downloadRef;	
	/**
	 * Stays null until downloadAndInstall runs, so cancelDownload does nothing if no download was
	 * started.
	 */
	private DownloadManager man;
	static final String APP_NAME = "RTBUpdate";
	/**
	 * Set once a completion broadcast arrives, so onResume finishes the activity when the user
	 * returns from the installer or error dialog.
	 */
	boolean alertdismissed;

	
	@Override
	public void onBackPressed() {
		Logs.getInstance().createLog("Calling onBackPressed");
		super.onBackPressed();
		// Cancels the enqueued download as well, so leaving the screen does not leave a transfer
		// running.
		cancelDownload();
	}
	
	
	public void cancelDownload()
	{
		if(man != null)
		{
			// DownloadManager.remove cancels the download for this id and deletes its file,
			// whether partial or complete.
			man.remove(downloadRef);
			Logs.getInstance().createLog("calling Download cancelled.. Removing fileref");
			
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= 23) {
			if (checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.INTERNET}, PERMISSION_REQUEST_INTERNET);
			}
		}


		Intent intent = getIntent();


		// Missing extras default to 0.0, which the prompt shows as "0.00" after padding.
		Double newVersion = intent.getDoubleExtra("new", 0d);
		Double oldVersion = intent.getDoubleExtra("old", 0d);

		backText =  (TextView) v.findViewById(R.id.txtBack);	
		backText.setText( LanguageLoaderSingleton.getStringFromLanguage("lng_button_back"));
		
		if (Build.VERSION.SDK_INT >= 23 &&
				checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {

			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					2);
		}


		// Registered before any enqueue so the completion broadcast cannot be missed; the system
		// sends ACTION_DOWNLOAD_COMPLETE for every download, hence the id check below.
		downloadReciever = new BroadcastReceiver() {

			@Override
			public void onReceive(Context ctx, Intent intent) {

				// The -1 default never equals an id returned by enqueue, so a broadcast without an
				// id is ignored.
				long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				Logs.getInstance().createLog("Braodcast receiver -- received a download with id "+id);

				// In auto-update mode the progress dialog stays up so its install message remains
				// visible while the silent install runs.
				if(!getIntent().getBooleanExtra("autoUpdate", false))
				{
					if(diag != null)
					{
						diag.dismiss();
					}
				}
				alertdismissed = true;
				Uri path = null;
				DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
				if(id == downloadRef)
				{


					Intent installintent = new Intent(Intent.ACTION_VIEW);
					// On API 23 and above the download's status is queried first; only
					// STATUS_SUCCESSFUL yields a path, so a failed download leaves path null and
					// reaches the error dialog.
					if (Build.VERSION.SDK_INT >= 23) {
						if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
								!= PackageManager.PERMISSION_GRANTED) {
							shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);

							requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_INTERNET);

						}
						DownloadManager.Query qry = new DownloadManager.Query();
						qry.setFilterById(id);
						Cursor cursor =   man.query(qry);
						if(cursor.moveToFirst()) {
							if(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) ==
									DownloadManager.STATUS_SUCCESSFUL){
								// Normal devices get the URI from getUriForDownloadedFile; model
								// rk312x and auto-update parse the COLUMN_LOCAL_URI string
								// instead, so path.getPath() gives a plain file path for RootUtil.
								if(!Build.MODEL.equals("rk312x") && !getIntent().getBooleanExtra("autoUpdate", false))
									path = man.getUriForDownloadedFile(id);
								else
								{
									String downloadFileUrl=cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
									path = Uri.parse(downloadFileUrl);
								}
							}
						}
						cursor.close();

					}
					else
					{
						// Below API 23 no status query is made; getUriForDownloadedFile returns
						// null for a download that did not complete successfully, which also leads
						// to the error dialog.
						path = man.getUriForDownloadedFile(downloadRef);
					}
					if(path != null)
					{
						Logs.getInstance().createLog("Broaddcast receiver -- Found downloaded file "+path.getPath());

						if(getIntent().getBooleanExtra("autoUpdate", false))
						{
							Logs.getInstance().createLog("AutoUpdating");
							RootUtil.installWithoutPrompt(path.getPath());
						}
						else
						{

							if(!Build.MODEL.equals("rk312x")) {

								// The installer receives the MIME type recorded by
								// DownloadManager, plus a read grant so it can open the content
								// URI.
								String mimeType = manager.getMimeTypeForDownloadedFile(id);


								installintent.setDataAndType(path,
										mimeType);
								installintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								installintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								installintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(installintent);
							}
							else
							{
								// On rk312x the APK MIME type is set explicitly and no read grant
								// is added.
								installintent.setDataAndType(path,
										"application/vnd.android.package-archive");
								installintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(installintent);
							}
							Logs.getInstance().createLog("Broaddcast receiver -- install intent started");
						}
					}
					else
					{
						Logs.getInstance().createLog("uri returned from download manager was null");
						// The only exit from this dialog is OK, which finishes the activity.
						AlertDialog.Builder builder = new AlertDialog.Builder(UpdateDialogActivity.this);
						builder
								.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_bad_download",true))
								.setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										finish();
									}
								}).show();
					}

					// Unregistered only after the matching id is handled; onStop's later
					// unregister then throws, and that exception is caught and logged there.
					unregisterReceiver(this);
				}
			}
		};
		IntentFilter downloadFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(downloadReciever, downloadFilter);

		// Shown as the prompt's custom view: checking stores hideAutoUpdate=1 and calls
		// scheduleEnableAutoUpdate with 30, unchecking stores 0.
		CheckBox dontshow = new CheckBox(this);
		dontshow.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_dont_show_again"));
		dontshow.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
				if(isChecked)
				{
					SecurePreferences.savePreferences(UpdateDialogActivity.this, "hideAutoUpdate",1);
					Constants.scheduleEnableAutoUpdate(UpdateDialogActivity.this,30);
				}
				else
					SecurePreferences.savePreferences(UpdateDialogActivity.this, "hideAutoUpdate",0);
			}
		});

		// Auto-update mode skips the prompt and starts downloading at once.
		if(getIntent().getBooleanExtra("autoUpdate", false))
		{
			downloadNewVersion();
		}
		else
		{
			String oldversionstring = Double.toString(oldVersion);
			// Pads a short version string with one zero, for example 1.2 becomes "1.20"; only a
			// single zero is ever added.
			if(oldversionstring.length() < 5)
				oldversionstring+= "0";

			String newversionstring = Double.toString(newVersion);
			if(newversionstring.length() < 5)
				newversionstring += "0";

			alert = new CustomAlertDialogBuilder(this);

			// Not cancelable, so only the Download or Ignore button can close the prompt.
			alert.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_your_version")+" "+oldversionstring+". "+LanguageLoaderSingleton.getStringFromLanguage("lng_version")+" "+newversionstring+" "+LanguageLoaderSingleton.getStringFromLanguage("lng_new_version_available")).setCancelable(false)
					.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_download"), new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{		
							dialog.dismiss();
							downloadNewVersion();
						}
					})
					.setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ignore"), new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							dialog.dismiss();
							finish();
						}
					}).setView(dontshow).show();
		}
		

	}

	@Override
	protected View getInflatedView() {
		// Inflated with no parent view.
		return ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_update_dialog, null, false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Logs.getInstance().createLog("Calling onresume");
		// Returning after the completion broadcast has been handled closes the screen rather than
		// showing it again.
		if(alertdismissed)
		{
			finish();
		}

	}
	  
	@Override
	protected void onStop() {
		Logs.getInstance().createLog("Calling onStop");
        // The loaded flag is cleared on every stop, not only when the activity is finishing.
        BackgroundChecker.setUpdateActivityIsLoaded(false);
        // Teardown runs only when finishing, so the receiver stays registered while the activity
        // is merely in the background during a download.
        if(isFinishing())
        {
            if(diag != null)
                diag.dismiss();
            try{
                unregisterReceiver(downloadReciever);
            }
            catch(Exception ex)
            {
                Logs.getInstance().createLog(ex.toString());
            }

        }
		super.onStop();
	}
    public void downloadNewVersion()
    {
    	try
    	{
	    	// Reads the unknown-sources setting; if the setting is not found, the exception is
	    	// logged, nothing is downloaded and the activity stays open.
	    	boolean nonPlayAppAllowed = android.provider.Settings.Secure.getInt(getContentResolver(), android.provider.Settings.Secure.INSTALL_NON_MARKET_APPS) == 1;
	        if(nonPlayAppAllowed)
	        {
	        	downloadServerVersion();
	        }
	        else
	        	downloadGoogleVersion();
	    }
    	
    	catch(Settings.SettingNotFoundException ex)
    	{
    		Logs.getInstance().createLog("No settings found when checking for update "+ex.toString());
    	}
    }
    public void downloadServerVersion()
    {
    	Logs.getInstance().createLog("Downlaoding server version");
        // The download URL is the server address followed by the connected controller's serial.
        String ver = serverURI + ControllerConnection.getInstance().getControllerSerial();
        downloadAndInstall(ver);
        
    }
    public void downloadGoogleVersion()
    {
    	Logs.getInstance().createLog("Downloading google version");
        AlertDialog.Builder alert = new AlertDialog.Builder(this);               
        alert.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_play_guide",true));
        alert.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
                // A market: URI opens this app's store listing in whichever app handles it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.peldavia.pelletburner")));
            }
        });

        alert.setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            	dialog.dismiss();
                finish();
            }
        });
        alert.show();    	
    }
    public void downloadAndInstall(String uri)
    {
    	// Kept in a field because the receiver and cancelDownload both need it later.
    	man = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Uri appdest = Uri.parse(uri); 

        Logs.getInstance().createLog("Downloading from uri "+appdest.toString());
        DownloadManager.Request req = new DownloadManager.Request(appdest);
        // The download will not proceed while the device is roaming.
        req.setAllowedOverRoaming(false);
          
  
        //Setting title of request 
        req.setTitle(APP_NAME);
        
        //Set the local destination for the downloaded file to a path within the application's external files directory 
        
        req.setDestinationInExternalFilesDir(this, null,"/NBE/app_test.apk");
          
        //Enqueue download and save into referenceId 
        downloadRef = man.enqueue(req);


        Logs.getInstance().createLog("Downloading server version with id "+downloadRef);

        showSystemUI();


          
        diag = new CancelableProgressdiag(this);
        // Auto-update shows a fixed English install notice; otherwise a language-table string is
        // shown.
        diag.setMessage(getIntent().getBooleanExtra("autoUpdate",false) ? "Autonstalling app update\n\nWhen the app exits, it will take a few seconds before the app is completely installed..\n\n (If this message hangs for a long time, the installation failed)": LanguageLoaderSingleton.getStringFromLanguage("lng_downloading_app",true));
        // Not cancelable by the user; the receiver or onStop dismisses it.
        diag.setCancelable(false);
        diag.show();
    }
    /**
     * Same effect as the system back key: cancels any enqueued download, then finishes.
     */
    public void backPressed(View v)
    {
    	cancelDownload();
        finish();
    }
}
