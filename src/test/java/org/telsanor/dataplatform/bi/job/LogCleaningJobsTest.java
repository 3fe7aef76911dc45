/*
 * Runs the push, broadcast-order and access log cleaning jobs in local mode on made-up lines and
 * checks the record each accepted line becomes and the exception file each rejected one lands in.
 * The push job writes its records under a fixed absolute folder, so the test notes which of those
 * folders it creates and deletes them after each test.
 */
package org.telsanor.dataplatform.bi.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FileUtil;
import org.junit.After;
import org.junit.Test;

/**
 * ETLPushJOB, ETLBroadcastorderJob and ETLAccessJob on a day of log lines made for the test.
 */
public class LogCleaningJobsTest extends JobTestSupport {

	/**
	 * A push line: bracketed time and level, the logger, then the user id, ', msg: ' and the JSON
	 * message.
	 */
	private static final String PUSH = "[2001-02-03 10:00:00][INFO ][com.xiaojukeji.pushServer.bussiness.PushService]pushed message, user: ";
	/**
	 * Upstream lines put either 'user:<id>, up data: ' or 'recv json=' before the JSON.
	 */
	private static final String UP = "[2001-02-03 10:03:00][INFO ][com.xiaojukeji.pushServer.HandleDataInterface]";
	/**
	 * In local mode this absolute path is on the local disk, where the test reads the push job's
	 * output.
	 */
	private static final String FIXED = "/user/etluser/data/bi/";

	/** What ETLPushJOB writes to PushMaper's fixed folders, removed after the test. */
	private final List<File> made = new ArrayList<File>();

	/**
	 * Removes only the folders that were missing before the test, so existing ones survive.
	 */
	@After
	public void removePushFolders() {
		for (File file : made) {
			FileUtil.fullyDelete(file);
		}
	}

	@Test
	public void pushLinesLandInTheirTypeFolders() throws Exception {
		for (String name : new String[] { "ods/push/ordercoming/2001", "ods/push/orderstrived/2001",
				"ods/push/msgbroadcast/2001", "ods/push/dgetorder/2001", "exception/ods/push/2001" }) {
			File file = new File(FIXED + name);
			// Climbs to the topmost missing folder, whose parent exists, so one delete removes
			// everything the job creates below it.
			while (!file.getParentFile().exists()) {
				file = file.getParentFile();
			}
			if (!file.exists()) {
				made.add(file);
			}
		}
		// Beyond one line per message type come a d_getorder line without a user, an order_strived
		// line whose JSON doesn't parse and a line of no known form.
		write("push/2001/02/03/push.log",
				PUSH + "1001, msg: {\"api\":\"order_coming\",\"oid\":\"77\",\"from\":\"A\",\"type\":1,\"distance\":2.5,\"did\":9,\"from_lng\":116.397,\"phone\":13800000000}",
				PUSH + "1002, msg: {\"api\":\"order_strived\",\"oid\":\"77\",\"show_type\":2,\"d_info\":\"x\",\"msg\":\"ok\"}",
				PUSH + "1003, msg: {\"api\":\"msg_broadcast\",\"expire_time\":100,\"title\":\"t\",\"text\":\"hello\",\"push_time\":200}",
				UP + "user:1004, up data: {\"api\":\"d_getorder\",\"play\":1,\"oid\":77,\"token\":\"tk\"}",
				UP + "recv json={\"api\":\"d_getorder\",\"cancel\":1,\"oid\":78,\"phone\":\"139\"}",
				PUSH + "1006, msg: {\"api\":\"order_strived\",\"oid\":oops}",
				"something else");

		int ret = run(new ETLPushJOB(), templates("etlpush.input", path("push/${year}/${month}/${day}"),
				"etlpush.output", path("pushout")), "2001-02-03");

		assertEquals(0, ret);
		// Fields absent from the message print as null for text and 0 or 0.0 for numbers.
		assertLines(read(FIXED + "ods/push/ordercoming/2001/02/03", "ordercoming"),
				"2001-02-03 10:00:00||1001||ordercoming||77||null||A||null||1||0||0||0||2.5||0||0||0||0||0||null||0||0||null||9||116.397||0.0||0.0||0.0||13800000000");
		assertLines(read(FIXED + "ods/push/orderstrived/2001/02/03", "orderstrived"),
				"2001-02-03 10:00:00||1002||77||2||x||ok");
		assertLines(read(FIXED + "ods/push/msgbroadcast/2001/02/03", "msgbroadcast"),
				"2001-02-03 10:00:00||1003||100||0||0||null||0||t||null||hello||200");
		assertLines(read(FIXED + "ods/push/dgetorder/2001/02/03", "dgetorder"),
				"2001-02-03 10:03:00||1004||1||0||77||0||tk||null",
				"2001-02-03 10:03:00||||0||1||78||0||null||139");
		// A line of no known form lands in push* files and one with bad JSON in jsonexception*
		// files, both in the exception folder.
		assertLines(read(FIXED + "exception/ods/push/2001/02/03", "push"), "something else");
		assertLines(read(FIXED + "exception/ods/push/2001/02/03", "jsonexception"),
				PUSH + "1006, msg: {\"api\":\"order_strived\",\"oid\":oops}");
		// Each fixed folder's day gets a _SUCCESS marker.
		for (String folder : new String[] { "ods/push/ordercoming", "ods/push/orderstrived", "ods/push/msgbroadcast",
				"ods/push/dgetorder", "exception/ods/push" }) {
			assertTrue(folder, new File(FIXED + folder + "/2001/02/03/_SUCCESS").exists());
		}
	}

	@Test
	public void broadcastLinesArePaddedToNineFieldsAndLinesWithoutSpaceSetAside() throws Exception {
		// Split on spaces: three tokens gain six empty fields, eleven keep the first nine, and a
		// line with no space is set aside.
		write("bo/2013/01/05/log", "a b c", "nospace", "1 2 3 4 5 6 7 8 9 10 11");

		// This job takes the date as yyyyMMdd.
		int ret = run(new ETLBroadcastorderJob(), templates("etlbroadcastorder.input", path("bo/${year}/${month}/${day}"),
				"etlbroadcastorder.output", path("out"),
				"etlbroadcastorder.exception.output", path("exc/${year}/${month}/${day}")), "20130105");

		assertEquals(0, ret);
		assertLines(read(path("out"), "part"),
				"2013-01-05 a||b||c||||||||||||",
				"2013-01-05 1||2||3||4||5||6||7||8||9");
		assertLines(read(path("exc/2013/01/05"), "broadcastorder"), "nospace");
	}

	@Test
	public void accessLinesBecomeSeventeenFieldRecords() throws Exception {
		// The tail after the request, the same on every line; its fields reappear unchanged,
		// except the closing -, which leaves the 17th field empty.
		String tail = " HTTP/1.1\" 200 10 0.005 321 \"-\" \"agent/1.0\" 10.0.0.2 10.0.0.3:80 api.example.com -";
		String strive = "10.0.0.1 - - [29/Dec/2013:08:15:30 +0800] \"GET /api/v2/striveorder?token=1234567890012345678&oid=TVRJek5EVTJOemc1&x=1";
		String did = "10.0.0.1 - - [29/Dec/2013:08:15:31 +0800] \"GET /api/v2/getorder?did=55&orderid=TVRJek5EVTJOemc1&token=1234567890012345678";
		String json = "10.0.0.1 - - [29/Dec/2013:08:15:32 +0800] \"POST /api/v2/status?json={\\x22lng\\x22:\\x22117.150100\\x22,\\x22lat\\x22:\\x2239.100000\\x22,"
				+ "\\x22last_status\\x22:\\x22{\\x5C\\x22oid\\x5C\\x22:\\x5C\\x22TVRJek5EVTJOemc1\\x5C\\x22}\\x22}";
		String badJson = "10.0.0.1 - - [29/Dec/2013:08:15:33 +0800] \"POST /api/v2/status?json={\\x22lng\\x22:1}";
		String noValue = "10.0.0.1 - - [29/Dec/2013:08:15:34 +0800] \"GET /api/v2/getorder?oid";
		String page = "10.0.0.1 - - [29/Dec/2013:08:15:35 +0800] \"GET /index.html";
		// a token without a value and a session id whose last nine characters are not digits give no driver id
		String badToken = "10.0.0.1 - - [29/Dec/2013:08:15:36 +0800] \"GET /api/v2/striveorder?token&sessionid=1234567890abcdefghi&oid=TVRJek5EVTJOemc1";
		// A bare % in the json value; this line ends up among the access exceptions.
		String badPercent = "10.0.0.1 - - [29/Dec/2013:08:15:37 +0800] \"POST /api/v2/status?json={\\x22lng\\x22:\\x22100%\\x22}";
		write("log/2013/12/29/access.log", strive + tail, did + tail, json + tail, badJson + tail, noValue + tail,
				page + tail, "garbage line", badToken + tail, badPercent + tail);

		int ret = run(new ETLAccessJob(), templates("etlaccess.input", path("log/${year}/${month}/${day}"),
				"etlaccess.output", path("out/${year}${month}${day}"),
				"etlaccess.exception.output", path("exc/${year}${month}${day}")), "2013-12-29");

		assertEquals(0, ret);
		// %s is the request from the method on, so the seventh field repeats the whole request
		// line.
		String fields = "||HTTP/1.1||%s HTTP/1.1||200||10||0.005||321||-||agent/1.0||10.0.0.2||10.0.0.3:80||api.example.com||";
		// Times drop the +0800 offset without shifting the clock; on striveorder, token and oid
		// become driverid and orderid, while getorder maps did to driverid and keeps its token.
		assertLines(read(path("out/20131229"), "part"),
				"10.0.0.1||2013-12-29 08:15:30||GET||/api/v2/striveorder||driverid=12345678&orderid=123456789&x=1"
						+ String.format(fields, strive.substring(strive.indexOf("GET"))),
				"10.0.0.1||2013-12-29 08:15:31||GET||/api/v2/getorder||driverid=55&orderid=123456789&token=1234567890012345678"
						+ String.format(fields, did.substring(did.indexOf("GET"))),
				"10.0.0.1||2013-12-29 08:15:32||POST||/api/v2/status||lng=117.150100&lat=39.100000&orderid=123456789"
						+ String.format(fields, json.substring(json.indexOf("POST"))),
				"10.0.0.1||2013-12-29 08:15:36||GET||/api/v2/striveorder||driverid=&driverid=&orderid=123456789"
						+ String.format(fields, badToken.substring(badToken.indexOf("GET"))));
		// The page request goes to requesturl files in the access subfolder.
		assertLines(read(path("exc/20131229/access"), "requesturl"), page + tail);
		// read skips directories, so the access subfolder is not mixed in; every other rejected
		// line lands in access* files here.
		assertLines(read(path("exc/20131229"), "access"), badJson + tail, noValue + tail, "garbage line", badPercent + tail);
	}
}
