/*
 * Returns the current default-zone time as "yyyy-MM-dd HH:mm:ss" text via Joda-Time.
 */
package com.peldavia.common.utils;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class TimeUtils {

	public static String getNow() {
		return new DateTime().toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
	}
}
