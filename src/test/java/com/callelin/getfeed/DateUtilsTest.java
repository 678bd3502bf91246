/*
 * Checks DateUtils.getDate, which turns a feed's raw date text into a Date. The feed source is a
 * proxy whose getId gives 7, and the logger is a proxy that records the third argument of each
 * writeException call. Results are compared in whole Unix seconds.
 */
package com.callelin.getfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** The feed date rules that every parsed story's pub_date rests on. */
public class DateUtilsTest {
	private final List<String> logged = new ArrayList<String>();

	private final Utils.Feedsource fs = (Utils.Feedsource) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { Utils.Feedsource.class }, (p, m, a) -> m.getName().equals("getId") ? 7L : null);

	private final Utils.MyLogger logger = (Utils.MyLogger) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { Utils.MyLogger.class }, (p, m, a) -> {
				if (m.getName().equals("writeException"))
					logged.add((String) a[2]);
				return null;
			});

	private long seconds(String raw) {
		return DateUtils.getDate(raw, fs, logger).getTime() / 1000;
	}

	@Test
	public void rssAndAtomFormatsGiveTheSameInstant() {
		long expected = 1231149600L; // 2009-01-05 10:00:00 UTC
		assertEquals(expected, seconds("Mon, 05 Jan 2009 10:00:00 +0000"));
		assertEquals(expected, seconds("Mon,5 Jan 2009 10:00:00 UT"));
		// EST is five hours behind UTC, so 05:00 EST is 10:00 UTC.
		assertEquals(expected, seconds("Mon, 5 Jan 2009 05:00:00 EST"));
		assertEquals(expected, seconds("2009-01-05T10:00:00Z"));
		// The +02:00 offset puts local time two hours ahead, so 12:00 is 10:00 UTC.
		assertEquals(expected, seconds("2009-01-05T12:00:00+02:00"));
		assertEquals(expected, seconds("20090105100000+0000"));
		assertTrue(logged.isEmpty());
	}

	@Test
	public void futureAndUnreadableDatesBecomeNowAndOnlyFailuresAreLogged() {
		long before = new Date().getTime() / 1000;
		// A future date is replaced by the present, so the result is no earlier than the time read
		// before the call. Nothing is logged for it.
		assertTrue(seconds("Mon, 05 Jan 2099 10:00:00 +0000") >= before);
		assertTrue(logged.isEmpty());
		assertTrue(seconds("yesterday, more or less") >= before);
		assertEquals(1, logged.size());
		assertTrue(logged.get(0).contains("yesterday"));
	}
}
