/*
 * Carries a reported version kept as a string, available through the public field or through
 * getReportedVersion.
 */
package com.peldavia.common.events;

public class OnlineUpdateAvailableEvent {

    public String reportedVersion;

    public OnlineUpdateAvailableEvent(String reportedVersion) {
        this.reportedVersion = reportedVersion;
    }

    public String getReportedVersion() {
        return reportedVersion;
    }

}
