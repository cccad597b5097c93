/*
 * Holds the eight string fields of one log entry and turns them into POST parameters. getPostArgs
 * appends the given number to each field name so that several entries can share one request: with
 * 2 it yields appid2, controllerid2, logtype2, type2, linenumber2, filename2, message2 and date2.
 */
package com.peldavia.common.logging;

import java.util.HashMap;

public class LogRequest {

	String message;
	String appid;
	String controllerid;
	String logtype;
	String type;
	String linenumber;
	String filename;
	String date;

	public LogRequest(String message, String appid, String controllerid,
			String logtype, String type, String linenumber, String filename,
			String date) {

		this.message = message; // log message
		this.appid = appid;
		this.controllerid = controllerid; // serial number of controller
		this.logtype = logtype;
		this.type = type;
		this.linenumber = linenumber; // line number
		this.filename = filename; // file name
		this.date = date; // timestamp
	}

	public HashMap<String, String> getPostArgs(Integer postfixNumber) {

		HashMap<String, String> params = new HashMap<>();

		params.put("appid" + postfixNumber, appid);
		params.put("controllerid" + postfixNumber, controllerid);
		params.put("logtype" + postfixNumber, logtype);
		params.put("type" + postfixNumber, type);
		params.put("linenumber" + postfixNumber, linenumber);
		params.put("filename" + postfixNumber, filename);
		params.put("message" + postfixNumber, message);
		params.put("date" + postfixNumber, date);

		return params;

	}
}
