/*
 * Loads "key=value" text tables into two static maps and answers string lookups from them. One map
 * holds translations and the other holds event mappings. Each getInstance call reloads both maps
 * from stored files or bundled raw resources. The language map is built in layers (English base,
 * then extralang, then the selected language), and later entries overwrite earlier keys. Lookups
 * return the key itself when no value exists, so a missing translation shows its id rather than
 * failing.
 */
package com.peldavia.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.peldavia.common.ApplicationGlobles;
import com.peldavia.common.Constants;
import com.peldavia.common.R;
import com.peldavia.common.logging.Logs;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class LanguageLoaderSingleton {

    private final static String TAG = LanguageLoaderSingleton.class.getSimpleName();

    /**
     * Holds no data of its own; every table lives in the static maps, so this only tracks whether
     * getInstance has run.
     */
    private volatile static LanguageLoaderSingleton instance = null;

    /**
     * Maps string id to display text and is rebuilt by LoadLanguage.
     */
    public static HashMap<String, String> languageHashMap = new HashMap<>();
    private static HashMap<String, String> mappingsHashMap = new HashMap<>();

    private LanguageLoaderSingleton() {
    }

    /**
     * Replaces the instance but leaves the maps as they are; the next getInstance still reloads
     * them.
     */
    public static synchronized void reset() {
        instance = new LanguageLoaderSingleton();
    }

    public static LanguageLoaderSingleton getInstance(Context context) {

        if (instance == null) {

            if (languageHashMap.size() == 0)
                LoadLanguage(context);

            if (mappingsHashMap.size() == 0)
                LoadMappings(context);

            instance = new LanguageLoaderSingleton();

        }

        // Both maps are reloaded on every call, including the first one, right after the branch
        // above has loaded them.
        LoadLanguage(context);
        LoadMappings(context);
        return instance;
    }

    /**
     * Opens an app-private file named after the file plus the version name with its dots removed.
     * For example, "lang_uk" with version "2.1.3" gives "lang_uk_213". Any failure is logged and
     * returns null.
     */
    public static InputStream getLanguageFile(Context context, String file) {
        try {
            PackageInfo pInfo = null;
            try {
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String[] array = pInfo.versionName.split("\\.");

            String newstringappend = "";
            if (array.length >= 0) {
                for (int i = 0; i < array.length; i++) {
                    newstringappend += array[i];
                }
            }

            String newname = file + "_" + newstringappend;

            FileInputStream stream = context.openFileInput(newname);
            return stream;
        } catch (Exception e) {
            Logs.getInstance().createLog("An error occured reading setup xml file " + file, TimeUtils.getNow());
        }

        return null;
    }

    private static void LoadLanguage(Context context) {

        // Clearing first stops keys from a previously selected language from lingering.
        languageHashMap.clear();

        BufferedReader reader;

        try {

            InputStream langFile = getLanguageFile(context, Constants.languageNameEnglise);

            if (langFile != null) {
                Logs.getInstance().createLog("Found english lang file", TimeUtils.getNow());
                reader = new BufferedReader(new InputStreamReader(langFile));
            } else {
                Logs.getInstance().createLog("English lang file did not exist, loading default", TimeUtils.getNow());
                reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.lang_uk), "utf-8"));
            }
            appendStreamToMap(reader, languageHashMap);

            // Load the extended file
            reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.extralang), "utf-8"));
            // Loaded after English, so extralang values override English ones that share a key.
            appendStreamToMap(reader, languageHashMap);

            String language = SecurePreferences.getStringPreference(context, Constants.prefLanguage);
            Logs.getInstance().createLog("Setting current language to " + language, TimeUtils.getNow());
            Constants.setCurrentLang(language);

            langFile = getLanguageFile(context, language);

            if (langFile != null) {

                reader = new BufferedReader(new InputStreamReader(langFile));

            } else {

                String filename = SecurePreferences.getStringPreference(context, Constants.prefLanguage);

                // getIdentifier returns 0 when no raw resource has that name. The reader then
                // still points at the already exhausted extralang stream, so the append below adds
                // nothing.
                int langID = context.getResources().getIdentifier(filename, "raw", context.getPackageName());

                if (langID != 0) {

                    reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(langID), "utf-8"));

                }
            }

            // The selected language goes in last, so its values win over the English and extra
            // entries.
            appendStreamToMap(reader, languageHashMap);

        } catch ( Exception e ) {
            // Any entries added before a failure stay in the map.
            System.out.println(e.getMessage());
        }

    }

    private static void LoadMappings(Context context) {

        mappingsHashMap.clear();

        try {

            // extra_mappings is read after event_mappings, so it overrides duplicate keys.
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.event_mappings), "utf-8"));
            appendStreamToMap(reader, mappingsHashMap);

            reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.extra_mappings), "utf-8"));
            appendStreamToMap(reader, mappingsHashMap);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    private static void appendStreamToMap(BufferedReader reader, HashMap<String, String> map) {

        try {

            String lines;

            while ((lines = reader.readLine()) != null) {
                // Lines that don't split into exactly two parts are skipped. "a=b=c" gives three
                // parts, and "a=" gives one because split drops the trailing empty string. Keys
                // and values are not trimmed.
                String[] languageSplit = lines.split("=");
                if (!lines.startsWith("#") && !lines.trim().isEmpty() && languageSplit.length == 2) {
                    map.put(languageSplit[0], languageSplit[1]);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getStringFromLanguage(String stringId, boolean multiline) {
        // This overload turns "<br>" into newlines, while the one-argument version turns it into
        // spaces.
        return getString(stringId, languageHashMap).replace("<br>", "\n");
    }

    private static String getString(String stringId, HashMap<String, String> map) {

        String returnedString;

        if( ApplicationGlobles.isNullOrEmpty(stringId) ) {

            // An empty or null id yields the literal text "null".
            returnedString = "null";

        } else if( ApplicationGlobles.isNullOrEmpty(map.get(stringId)) ) {

            // A missing or empty value falls back to the id itself.
            returnedString = stringId;

        } else {

            returnedString = map.get(stringId);

        }

        return returnedString;

    }

    public static String getStringFromLanguage(String stringId) {
        return getString(stringId, languageHashMap).replace("<br>", " ");
    }

    public static String getMapping(String key) {
        // Mapping values are returned without any "<br>" replacement.
        return getString(key, mappingsHashMap);
    }

}
