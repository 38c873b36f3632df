/*
 * Plain JUnit tests of AppUtils number shortening and UTC date handling. The JVM default time zone
 * is changed for the date test and put back after every test.
 */
package com.valnonix.pkrewards.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

public class AppUtilsTest {

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void numbersFromAThousandAreShortenedWithoutRounding() {
        assertEquals("999", AppUtils.formatNumber(999));
        assertEquals("-5000", AppUtils.formatNumber(-5000));
        assertEquals("1k", AppUtils.formatNumber(1000));
        assertEquals("1.2k", AppUtils.formatNumber(1299));
        assertEquals("150k", AppUtils.formatNumber(150000));
        assertEquals("1.5m", AppUtils.formatNumber(1500000));
        assertEquals("2.1b", AppUtils.formatNumber(Integer.MAX_VALUE));
    }

    @Test
    public void datesAreReadAsUtcAndShownInTheDeviceZone() {
        // 14:30 UTC plus five hours is 19:30, shown as 07:30 PM with the day first.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        assertEquals("14-12-2026 07:30 PM", AppUtils.formatDate("2026-12-14 14:30:00"));
        assertEquals(1797258600000L, (long) AppUtils.parseDateToMillis("2026-12-14 14:30:00"));
    }

    @Test
    public void unreadableDatesGiveNothingOrNow() {
        // Text that cannot be parsed formats as "". A null date gives the current time, checked
        // against the clock read before the call.
        assertEquals("", AppUtils.formatDate("yesterday"));
        long before = System.currentTimeMillis();
        assertTrue(AppUtils.parseDateToMillis(null) >= before);
    }
}
