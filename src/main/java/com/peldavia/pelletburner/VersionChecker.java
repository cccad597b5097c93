/*
 * Reads the installed app's version name from the package manager and fetches the newest published
 * version number over HTTP, so the two can be compared as doubles. getOnlineVersion chooses
 * between two endpoints depending on whether installs from unknown sources are allowed. On the
 * unknown-sources path it normally appends the connected controller's serial. It then reads the
 * whole response body through convertStreamToString and parses it, so the body must hold nothing
 * but a decimal number.
 */
package com.peldavia.pelletburner;

import com.peldavia.common.Constants;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.TimeUtils;
import com.peldavia.networkingrework.core.ControllerConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VersionChecker
{

    /**
     * The serial is concatenated straight after the query parameter, so this value must end with
     * "serial=".
     */
    static final String VERSION_URL = Constants.url("http://appdownload.vendor.example/v13version.php?serial=");
    static final String VERSION_URL_GOOGLE = Constants.url("http://appdownload.vendor.example/v13version.php");

    /**
     * This method returns the current app version.
     *
     * @param context Current Context.
     * @return The version name of the current app, parsed as a number.
     */
    public static double getThisVersion(Context context)
    {
        // When the package lookup fails, v stays "" and Double.parseDouble("") throws
        // NumberFormatException after the failure is logged. Only a version name in plain decimal
        // form parses: "13.5" gives 13.5, while "1.2.3" throws.
        String v = "";
        try
        {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            v = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex)
        {
            Logs.getInstance().createLog("Could not get currentPopup app version -- " + ex);
        }
        return Double.parseDouble(v);
    }

    public static String getAppVersion(Context context)
    {
        // Same lookup as getThisVersion, but the raw name is returned, or "" on failure, so a
        // non-numeric version name never throws here.
        String v = "";
        try
        {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            v = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex)
        {
            Logs.getInstance().createLog("Could not get currentPopup app version -- " + ex);
        }
        return v;
    }

    /**
     * This method returns the latest available version, as specified by the VERSION_URL.
     *
     * @return The latest available version
     * @throws Exception
     */
    public static double getOnlineVersion(Context context) throws Exception
    {
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet req = null;
        // getInt without a default throws Settings.SettingNotFoundException when the setting is
        // absent, and that leaves through the throws clause.
        int i = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS); //1 is enabled. settings>security>unknown source
        if (i == 1)
        {//Unknown sources are enabled we need the url with serial appended
            String serial = ControllerConnection.getInstance().getControllerSerial();
            String pw = "";
            if (ControllerConnection.getInstance() == null || ControllerConnection.getInstance().getController() == null)
                Logs.getInstance().createLog("No controller connection, going with empty password");
            else
                pw = ControllerConnection.getInstance().getController().getPassword();
            String url = "";
            // With an empty password and encryption enabled, the URL still ends in "serial=" but
            // carries no serial value. In every other case the serial follows directly, for
            // example "...serial=" plus the value from getControllerSerial.
            if (pw.equals("") && ControllerConnection.getInstance().isEnableEncryption())
                url = VersionChecker.VERSION_URL;
            else
                url = VersionChecker.VERSION_URL + serial;
            Logs.getInstance().createLog("-this Version Checker URL: " + url + " at ", TimeUtils.getNow());
            req = new HttpGet(url);
            Logs.getInstance().createLog("checking online version with URL " + url);
        } else
        {//using google, use this url
            req = new HttpGet(VersionChecker.VERSION_URL_GOOGLE);
            Logs.getInstance().createLog("checking online version with URL " + VersionChecker.VERSION_URL_GOOGLE);
        }
        // Blocks until the server answers, so callers wait on the network here.
        HttpResponse resp = httpclient.execute(req);

        Double ret = 0.0;
        // parseDouble trims surrounding whitespace, so a body of "14.2\n" yields 14.2. Any other
        // text throws NumberFormatException out of this method.
        ret = Double.parseDouble(convertStreamToString(resp.getEntity().getContent()));
        Logs.getInstance().createLog("Checked online version and it was " + ret);
        return ret;
    }

    /**
     * Decodes the stream as UTF-8 in 1024-char chunks until read returns -1, and the finally block
     * closes the stream even when reading fails. A null stream yields "0", which getOnlineVersion
     * turns into 0.0.
     */
    private static String convertStreamToString(InputStream is) throws IOException
    {
        if (is != null)
        {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try
            {
                Reader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"), 1024);
                int n;
                while ((n = reader.read(buffer)) != -1)
                {
                    writer.write(buffer, 0, n);
                }
            } finally
            {
                is.close();
            }
            return writer.toString();
        } else
        {
            Logs.getInstance().createLog("And exception happened fetching the online version -- Writer stream was null");
            return "0";
        }
    }
}
