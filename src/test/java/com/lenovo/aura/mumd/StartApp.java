/*
 * Runs the app as an interactive session. A PhoneHost is given the networks from the ssids
 * property and launched. A loop then advances it in 250 ms steps until the seconds limit runs out,
 * which is 60 by default. Actions queue up from the actions property and from lines appended to
 * the input file later, one is carried out per step, and the screen is printed whenever its text
 * changes.
 */
package com.lenovo.aura.mumd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a phone at the table would: mvn -q test -Dtest=StartApp
 * -Dsurefire.failIfNoSpecifiedTests=false [-Dseconds=120] [-Dssids=mdmi_A_x_ad,mdmi_B_y_ae]
 * [-Dactions="page guid_viewpager 2;click Begin"] [-Dinput=/tmp/phone.in]
 * With the table stand-in running (java stubs/table/TableServer.java) the phone connects to it.
 * The user's actions come from -Dactions and from lines appended to the -Dinput file:
 * click TEXT|ID, page ID N, type ID TEXT, key back|menu|home, launch, notification, locale LANG,
 * wait SECONDS, and the hardware's (see PhoneHost.act). The run goes on after the app closes, for a
 * later launch.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		PhoneHost host = new PhoneHost().atTable(System.getProperty("ssids", PhoneHost.TABLE_SSID).split(","));
		host.launch();
		java.util.Deque<String> actions = new java.util.ArrayDeque<>(
				java.util.Arrays.asList(System.getProperty("actions", "").split(";")));
		java.io.File input = new java.io.File(System.getProperty("input", "phone.in"));
		// Reading starts at the file's current end, so only lines appended during the run become
		// actions.
		long read = input.length();
		long idle = 0;
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
		String shown = "";
		while (System.currentTimeMillis() < end) {
			host.run(250);
			if (input.length() > read) {
				try (java.io.RandomAccessFile in = new java.io.RandomAccessFile(input, "r")) {
					in.seek(read);
					for (String line; (line = in.readLine()) != null;) {
						actions.add(line);
					}
					// Keeping the pointer makes each appended line queue exactly once.
					read = in.getFilePointer();
				}
			}
			// A wait action only moves idle forward: after "wait 5" the later actions stay queued
			// for five seconds while the host keeps running.
			if (!actions.isEmpty() && System.currentTimeMillis() >= idle) {
				String action = actions.poll().trim();
				if (action.startsWith("wait ")) {
					idle = System.currentTimeMillis() + 1000L * Integer.parseInt(action.substring(5).trim());
				} else if (!action.isEmpty()) {
					System.out.println(">>> " + action + (host.act(action) ? "" : ": nothing to do that on"));
				}
			}
			// With no activity on top and no service, a marker is printed instead of the screen,
			// and the loop keeps going so a later launch can be seen.
			String now = host.top() == null && host.service == null ? "[app closed]" : host.screen();
			if (!now.equals(shown)) {
				System.out.println("---- " + (end - System.currentTimeMillis()) / 1000 + " s left\n" + now);
				shown = now;
			}
		}
	}
}
