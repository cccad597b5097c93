/*
 * Carries an integer download state code, exposed as a public field and through getState.
 */
package com.peldavia.common.events;

public class ApkDownloadStateUpdatedEvent {

    public int state;

    public ApkDownloadStateUpdatedEvent(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
