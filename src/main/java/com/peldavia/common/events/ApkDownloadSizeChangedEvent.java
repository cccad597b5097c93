/*
 * Carries an integer download size, exposed as a public field and through getSize.
 */
package com.peldavia.common.events;

public class ApkDownloadSizeChangedEvent {

    public int size;

    public ApkDownloadSizeChangedEvent(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }
}
