/*
 * Tests TimeUtils: whether an entry time is on time against the start hour kept in
 * SharedPrefManager, and the milliseconds from entry to exit.
 */
package com.pelvania.inovacemini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvania.inovacemini.common.utils.SharedPrefManager;
import com.pelvania.inovacemini.common.utils.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilsTest {

    @Before
    public void setUp() {
        // setStartHour writes to the preferences, which must be initialised first.
        SharedPrefManager.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void entryAtOrBeforeStartHourIsOnTimeAndAfterItLate() {
        SharedPrefManager.setStartHour(9);
        // On time means at or before HH:00:00 of the start hour exactly. One second later is
        // already late.
        assertTrue(TimeUtils.checkOnTimeStatus("08:59:59"));
        assertTrue(TimeUtils.checkOnTimeStatus("09:00:00"));
        assertFalse(TimeUtils.checkOnTimeStatus("09:00:01"));
        assertFalse(TimeUtils.checkOnTimeStatus("09:59:59"));

        SharedPrefManager.setStartHour(10);
        assertTrue(TimeUtils.checkOnTimeStatus("09:59:59"));
        assertFalse(TimeUtils.checkOnTimeStatus("10:30:00"));
    }

    @Test
    public void hoursAreTheTimeFromEntryToExit() {
        // 8 h 30 min 45 s is 28 800 + 1 800 + 45 = 30 645 s, which is 30 645 000 ms.
        assertEquals(30_645_000L, TimeUtils.calculateHourDiffInMilis("09:00:00", "17:30:45"));
    }

    @Test
    public void dashesAsExitMeanNoHours() {
        // An exit of "---" stands for no exit yet and gives 0 rather than an error.
        assertEquals(0L, TimeUtils.calculateHourDiffInMilis("09:00:00", "---"));
    }
}
