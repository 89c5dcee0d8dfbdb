/*
 * Checks the daily command limit PersistentStore keeps for levels 0 and 1, whose submit times are
 * stored as a comma-separated list of milliseconds in record 5. allowSubmit decides from that list
 * and setSubmitTime appends to it; the helpers write the record directly to plant old or broken
 * entries.
 */
package com.dorvolio.rms;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The free memberships' move limit, kept in the RMS of the test host. */
public class PersistentStoreTest {

	static final long HOUR = 60 * 60 * 1000;
	PersistentStore store = new PersistentStore();

	@Before
	public void freshStoreWithAccountAndSettings() throws Exception {
		com.dorvolio.Phone.freshStore();
		StoreData account = new StoreData();
		account.userName = "carol";
		account.password = "carol1";
		store.saveAccountInfo(account);
		store.saveSettings("NPN");
	}

	/**
	 * If the next ID is 5, record 5 does not exist yet and must be added, since setRecord needs an
	 * existing record.
	 */
	static void setTimes(String list) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("Chess.com", false);
		if (rs.getNextRecordID() == 5) {
			rs.addRecord(list.getBytes(), 0, list.length());
		} else {
			rs.setRecord(5, list.getBytes(), 0, list.length());
		}
		rs.closeRecordStore();
	}

	static String times() throws Exception {
		return new String(RecordStore.openRecordStore("Chess.com", false).getRecord(5));
	}

	@Test
	public void levelsZeroAndOneAllowThreeAndTwentyFiveCommandsADay() {
		for (int i = 0; i < 3; i++) {
			assertTrue(store.allowSubmit("0"));
			store.setSubmitTime("0");
		}
		assertFalse(store.allowSubmit("0"));
		// Starts at 3 because the three level-0 times also count toward level 1's 25.
		for (int i = 3; i < 25; i++) {
			assertTrue(store.allowSubmit("1"));
			store.setSubmitTime("1");
		}
		assertFalse(store.allowSubmit("1"));
		assertTrue(store.allowSubmit("2"));
	}

	@Test
	public void anEntryOlderThanADayDropsOff() throws Exception {
		long now = System.currentTimeMillis();
		// The 25-hour-old entry falls outside the day and is dropped, freeing one slot; a
		// 23-hour-old one stays and keeps the limit reached.
		setTimes((now - 25 * HOUR) + "," + now + "," + now + ",");
		assertTrue(store.allowSubmit("0"));
		store.setSubmitTime("0");
		assertEquals(3, times().split(",").length);
		assertFalse(times().startsWith("" + (now - 25 * HOUR)));
		assertFalse(store.allowSubmit("0"));
		setTimes((now - 23 * HOUR) + "," + now + "," + now + ",");
		assertFalse(store.allowSubmit("0"));
	}

	@Test
	public void aCorruptEntryIsDropped() throws Exception {
		long now = System.currentTimeMillis();
		setTimes("x1," + now + "," + now + ",");
		assertTrue(store.allowSubmit("0"));
		// allowSubmit itself removes the unreadable x1 entry from the stored list.
		assertEquals(now + "," + now + ",", times());
		store.setSubmitTime("0");
		assertFalse(store.allowSubmit("0"));
	}

	@Test
	public void otherLevelsRecordNothing() throws Exception {
		store.setSubmitTime("2");
		// Nothing was written, so record 5 does not exist and reading it throws.
		try {
			times();
			fail("a submit time was recorded");
		} catch (javax.microedition.rms.InvalidRecordIDException expected) {
		}
	}
}
