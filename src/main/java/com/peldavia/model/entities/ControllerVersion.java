package com.peldavia.model.entities;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * A firmware version offered by the controller (function 10 entry "date,build,deployment").
 * The date is in the controller's date format (yyMMdd, or its clock format dd/MM-yy);
 * deployment is the release type number (0..3).
 */
public class ControllerVersion {

    private static final String[] DATE_PATTERNS = {"yyMMdd", "dd/MM-yy"};

    private String build;
    private DateTime date;
    private Integer releaseType;

    public ControllerVersion(String build, String date, String deployment) {
        this.build = build;
        this.date = parseDate(date);
        this.releaseType = Integer.parseInt(deployment.trim());
    }

    private static DateTime parseDate(String date) {
        String value = date.trim();
        for (String pattern : DATE_PATTERNS) {
            try {
                return DateTimeFormat.forPattern(pattern).parseDateTime(value);
            } catch (IllegalArgumentException e) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("Unknown version date: " + date);
    }

    public String getVersion() {
        return build;
    }

    public DateTime getDate() {
        return date;
    }

    public Integer getReleaseType() {
        return releaseType;
    }
}
