/*
 * JUnit base class for tests that drive a phone against a TableServer. Before each test it makes a
 * new table and a new PhoneHost. After the test it closes the host first, and the finally block
 * closes the table even if that fails.
 */
package com.lenovo.aura.mumd;

import org.junit.After;
import org.junit.Before;

import table.TableServer;

/** A fresh phone for each test and the table stand-in on this machine, both closed afterwards. */
public abstract class AtTheTable {
	protected TableServer table;
	protected PhoneHost host;

	@Before
	public void startTableAndPhone() throws Exception {
		table = new TableServer(8343, 8360);
		host = new PhoneHost();
	}

	@After
	public void closePhoneAndTable() throws Exception {
		try {
			host.close();
		} finally {
			table.close();
		}
	}
}
