/*
 * Fetches a list of downloadable packages from a fixed server and queues single package files for
 * download. fetchPackageList makes a blocking HTTP GET to the server root and parses the JSON
 * reply into BackdoorPackage objects. startInstall appends a package's file name to the same base
 * URL and hands the download to the system DownloadManager.
 */
package com.peldavia.pelletburner.utils;

import com.peldavia.common.Constants;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.google.gson.reflect.TypeToken;
import com.peldavia.common.utils.GsonHelper;
import com.peldavia.model.entities.BackdoorPackage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PackageInstaller {

    /**
     * Server URL.
     */
    public static final String SERVER_URL = Constants.url("http://downloads.example/appdownloadsite/backdoor/");





    private OkHttpClient client = new OkHttpClient();
    private String[] packages;

    public PackageInstaller(String[] packages) {
        this.packages = packages;
    }

    /**
     * Only queues the download; nothing here installs the file once it arrives.
     */
    public void startInstall(Context context, BackdoorPackage backdoorPackage) {
        downloadPackage(context, backdoorPackage);
    }

    private void downloadPackage(Context context, BackdoorPackage backdoorPackage) {
        // The base URL is used as a plain prefix, so it needs its trailing slash for the file name
        // to form a valid path.
        String url = SERVER_URL + backdoorPackage.getFileName();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription("Downloading " + backdoorPackage.getFileName());
        request.setTitle("Google Packages");
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // The file is saved under the public Downloads folder with the same name as on the server.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, backdoorPackage.getFileName());
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns right away and the system performs the download. The returned download
        // id is not kept.
        manager.enqueue(request);
    }

    public ArrayList<BackdoorPackage> fetchPackageList() throws IOException {
        Request request = new Request.Builder()
                .url(SERVER_URL)
                .build();
        // execute() blocks until the reply arrives, so callers must run this off the Android main
        // thread. Network failures are thrown as IOException.
        Response response = client.newCall(request).execute();
        // The body is parsed as a JSON array, and the result is cast from List to ArrayList.
        ArrayList<BackdoorPackage> packages =  (ArrayList) GsonHelper.getInstance().fromJson(response.body().string(), new TypeToken<List<BackdoorPackage>>() {}.getType());

        return packages;
    }
    
}
