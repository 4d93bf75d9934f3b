package com.tutk.kalay;

import org.junit.Test;

import java.util.concurrent.TimeoutException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class UtilTest {

	/** The new-password rule of the password screens (their length check 6..20 is their own). */
	@Test
	public void muxCharNumNeedsLettersAndDigitsOnly() {
		assertTrue(Util.isMuxCharNum("abc123"));
		assertTrue(Util.isMuxCharNum("9Zy8Xw"));
		assertFalse(Util.isMuxCharNum("abcdef"));
		assertFalse(Util.isMuxCharNum("123456"));
		assertFalse(Util.isMuxCharNum("abc 123"));
		assertFalse(Util.isMuxCharNum("abc_123"));
		assertFalse(Util.isMuxCharNum(""));
	}

	/** SetUpDeviceActivity's ping: exit code 0 or not, and a timeout it treats as a failed ping. */
	@Test
	public void executeCommandReturnsExitCodeOrTimesOut() throws Exception {
		assertEquals(0, ProcessUtils.executeCommand("true", 5000L));
		assertEquals(1, ProcessUtils.executeCommand("false", 5000L));
		long start = System.currentTimeMillis();
		try {
			ProcessUtils.executeCommand("sleep 10", 300L);
			fail();
		} catch (TimeoutException expected) {
			assertTrue(System.currentTimeMillis() - start < 5000);
		}
	}
}
