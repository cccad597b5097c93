/*
 * Declares constant codes and keys only, with no behaviour of its own: state codes 0 through 22,
 * message codes 200 to 202, error codes 300 and 301, and four string keys. Each group sits in its
 * own numeric range, so a code can be compared to a constant without one group colliding with
 * another.
 */
package com.peldavia.pelletburner.DataFetching;

public interface IApkRunnable {
    /**
     * Any new state code must not reuse a value already in 0–22, because codes are plain ints and
     * are told apart only by value.
     */
    int STATE_STARTED = 0;

    /**	UPLOAD/DOWNLOAD STATES	*/
    int STATE_DOWNLOAD_BUSY = 1;
    int STATE_DOWNLOAD_FLAG_NULL = 2;
    int STATE_UPLOAD_BUSY = 3;
    int STATE_UPLOAD_FLAG_NULL = 4;

    /**	CONNECTION STATES	*/
    int STATE_NOT_CONNECTED = 5;


    /**	APK REQUEST STATES	*/
    int STATE_APK_FOUND = 6;
    int STATE_VERSION_ZERO = 7;


    /**	FILE EXISTS STATES	*/
    int STATE_VERSION_HIGHER = 8;
    int STATE_FILE_EXISTS = 9;
    int STATE_FILE_SIZE_SAME = 10;
    int STATE_DOWNLOADED_VERSION_HIGHER = 11;


    /**	INVALID APK STATES	*/
    int STATE_INVALID_APK = 12;
    int STATE_IO_ERROR = 13;
    int STATE_APK_SIZE_ZERO = 14;


    /**	DOWNLOAD STATES	*/
    int STATE_SLEEPING_FROM_TOUCH = 15;

    int STATE_STARTING_DOWNLOAD = 16;
    int STATE_DOWNLOAD_COMPLETE = 17;
    int STATE_DOWNLOAD_FAILED = 18;
    int STATE_XOR_FAIL = 19;
    int STATE_DOWNLOADING = 20;

    /**	VERSION MANAGER STATES	*/
    int STATE_NEW_VERSION_FOUND = 21;




    // DOWNLOAD STATES ENDS
    /**	UPLOAD STATES	*/
    int STATE_SUSPENDED_APPRELAY = 22;






    int MESSAGE_SUCCESS = 200;
    int MESSAGE_ERROR = 201;
    int MESSAGE_APP_READY = 202;

    int ERROR_INVALID_SIZE = 300;
    int ERROR_IO = 301;

    /**
     * String keys, which go with the numeric codes above.
     */
    String KEY_MESSAGE = "message";
    String KEY_PATH = "path";
    String KEY_ERROR = "error";
    String KEY_ERROR_MESSAGE = "error-message";
}
