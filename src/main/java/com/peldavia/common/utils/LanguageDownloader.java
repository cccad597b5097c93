package com.peldavia.common.utils;

import android.content.Context;

import com.peldavia.common.Constants;
import com.peldavia.common.logging.Logs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LanguageDownloader {

    // Constants
    private static final String CSURL = "https://translate.service.example/import/getlanguagechecksum.php?languageid=";
    private static final String LANGURL = "https://translate.service.example/import/getlanguagefile.php?languageid=";
    private static final Map<String, String> langIdMapper = new HashMap<String, String>();

    // Members
    private Context context;
    private String lang;
    private String langid;

    // Static initializer
    static {
        langIdMapper.put("lang_dk", "1");
        langIdMapper.put("lang_uk", "2");
        langIdMapper.put("lang_us", "3");
        langIdMapper.put("lang_se", "4");
        langIdMapper.put("lang_de", "5");
        langIdMapper.put("lang_fr", "6");
        langIdMapper.put("lang_es", "7");
        langIdMapper.put("lang_nl", "8");
        langIdMapper.put("lang_ee", "9");
        langIdMapper.put("lang_lv", "10");
        langIdMapper.put("lang_lt", "11");
        langIdMapper.put("lang_it", "12");
        langIdMapper.put("lang_ru", "14");
        langIdMapper.put("lang_bg", "15");
        langIdMapper.put("lang_pl", "16");
        langIdMapper.put("lang_ua", "17");
    }

    // Constructor
    public LanguageDownloader(Context c, String lang) {
        context = c;
        this.lang = lang;
        this.langid = langIdMapper.get(lang);
    }

    /**
     * Online language update checks are disabled
     * @return always false
     */
    public boolean checkForLanguage() {
        return false;
    }

    /**
     * Downloads the checksum for the language file
     * @return null if something went wrong, the checksum if all was good
     */
    public String downloadChecksum() {
        try {
            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(CSURL + langid)
                    .build();
            Response response = client.newCall(request).execute();
            String output = response.body().string();
            if (response.code() != 200) {
                // Error
                throw new IOException("Http returned: " + response.code());
            } else {
                // All ok - should return CS
                return output;
            }

        } catch (Exception e) {
            Logs.getInstance().createLog(e.toString(), TimeUtils.getNow());
        }
        return null;
    }

    /**
     * Somewhat obvious -- checks if the online checksum is the same as the one we have stored
     * @param onlineChecksum checksum online
     * @return true if they are the same
     */
    public boolean onlineSameChecksum(String onlineChecksum) {
        String currentChecksum = SecurePreferences.getStringPreference(context, Constants.prefLanguageChecksum + lang);
        return currentChecksum.equals(onlineChecksum);
    }

    /**
     * Downloads the file, decompress it, and finally returns the path
     *
     * @param lang the language to download
     * @return the path to the decompressed and downloaded file
     */
    public String getOnlineLangFile(String lang) {
        Logs.getInstance().createLog("Downloading language file - " + lang, TimeUtils.getNow());
        String filename = lang + ".temp";
        try {
            URL url = new URL(LANGURL + langid);
            URLConnection conexion = url.openConnection();
            conexion.connect();
            InputStream input = new BufferedInputStream(url.openStream());
            OutputStream output = context.openFileOutput(filename, Context.MODE_PRIVATE);
            byte data[] = new byte[1024];
            while (true) {
                int count = input.read(data);
                if (count == -1) {
                    break;
                }
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();
            Decompress d = new Decompress(filename, "", context);
            return d.unzip();
        } catch (Exception e) {
            Logs.getInstance().createLog(e.toString(), TimeUtils.getNow());
        }
        return null;
    }

    /**
     * Stores the newly downloaded xml file as the new file, and reloads the LanguageLoader
     *
     * @param file       the actual language file to store it at, eg. lang_uk.xml
     * @param onlineFile the out-temped file
     */
    public void saveLanguageFile(String file, String onlineFile) {

        File old = context.getFileStreamPath(file);
        File newOne = context.getFileStreamPath(onlineFile);

        if (newOne.exists()) {
        }
        if (newOne.exists()) {
        }
        newOne.renameTo(old);

        LanguageLoaderSingleton.reset();
        LanguageLoaderSingleton.getInstance(context);
    }

    /**
     * Does an integrity check on the downloaded and decompressed file.
     *
     * @param file     the filename of the downloaded file
     * @param onlineCS the checksum downloaded from the server
     * @return whether the checksum on the file was the same or not
     */
    public boolean checkIntegrity(String file, String onlineCS) {
        String fileActualCS = fileToMD5(file);
        Logs.getInstance().createLog("Online checksum was " + onlineCS + ", and the downloaded checksum was " + fileActualCS, TimeUtils.getNow());
        return fileActualCS != null && fileActualCS.equals(onlineCS);
    }


    /**
     * Takes a file path and MD5 digests it's content
     *
     * @param filePath the filename (which means we're looking in the internal storage
     * @return digested version of the content, or null
     */
    public String fileToMD5(String filePath) {
        InputStream inputStream = null;
        String result;
        try {
            inputStream = context.openFileInput(filePath);
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            while (numRead != -1) {
                numRead = inputStream.read(buffer);
                if (numRead > 0)
                    digest.update(buffer, 0, numRead);
            }
            byte[] md5Bytes = digest.digest();
            result = convertHashToString(md5Bytes);
            Logs.getInstance().createLog("Returning the result of MD5 computation -- " + result, TimeUtils.getNow());
            return result;
        } catch (Exception e) {
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }


    private String convertHashToString(byte[] md5Bytes) {
        String returnVal = "";
        for (int i = 0; i < md5Bytes.length; i++) {
            returnVal += Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16).substring(1);
        }
        return returnVal;
    }

}
