/*
 * Carries a float download percentage, exposed as a public field and through getPercent.
 */
package com.peldavia.common.events;

public class ApkDownloadPercentUpdatedEvent {

    public float percent;

    public ApkDownloadPercentUpdatedEvent(float percent) {
        this.percent = percent;
    }

    public float getPercent() {
        return percent;
    }
}
