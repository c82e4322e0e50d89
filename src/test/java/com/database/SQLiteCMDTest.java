package com.database;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SQLiteCMDTest {

	@Test
	public void savesSearchesAndUpdatesAPassword() {
		SQLiteCMD sql = new SQLiteCMD(RuntimeEnvironment.getApplication());
		assertEquals("", sql.mSearch("DeviceSSID", "CHIMED_01", "DevicePwd"));

		sql.savaDevice("CHIMED_01", "it's 'quoted'", 1);
		sql.savaDevice("CHIMED_02", "other123", 1);
		assertEquals("it's 'quoted'", sql.mSearch("DeviceSSID", "CHIMED_01", "DevicePwd"));
		assertEquals("CHIMED_02", sql.mSearch("DeviceSSID", "CHIMED_02", "DeviceSSID"));

		sql.updatePwd("CHIMED_01", "newpass1");
		assertEquals("newpass1", sql.mSearch("DeviceSSID", "CHIMED_01", "DevicePwd"));
		assertEquals("other123", sql.mSearch("DeviceSSID", "CHIMED_02", "DevicePwd"));
	}
}
