/*
 * Writes reports through ExcelDocManager into the Downloads folder and reads the resulting .xls
 * back with Apache POI to check cell text. Before each test, mountStorage mounts external storage,
 * puts its root at the parent of Downloads and empties FileProvider's cached roots, so the manager
 * writes where readSheet looks. readSheet expects exactly one file per report prefix, and text
 * trims each cell before it is compared.
 */
package com.pelvania.inovacemini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import androidx.core.content.FileProvider;

import com.pelvania.inovacemini.model.Person;
import com.pelvania.inovacemini.model.Report;
import com.pelvania.inovacemini.report.ExcelDocManager;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class ExcelDocManagerTest {
    /**
     * Downloads folder under the mounted external storage, which readSheet searches.
     */
    private File downloads;

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // As on a device, Downloads lies under the external storage root (the provider's external-path).
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        // FileProvider keeps the roots of an earlier test's storage; forget them.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @Test
    public void personReportShowsHoursAsWholeHoursAndMinutes() throws Exception {
        // 30,645,000 ms is 8 h 30 min 45 s and 3,599,000 ms is 59 min 59 s; the expected "8 H 30
        // min" and "0 H 59 min" show that seconds are dropped, not rounded up.
        boolean written = new ExcelDocManager(RuntimeEnvironment.getApplication()).exportPersonReport(Arrays.asList(
                new Report("2024-03-01", 1, "09:00:00", "17:30:45", "ON TIME", 30_645_000),
                new Report("2024-03-02", 1, "09:00:00", "09:59:59", "ON TIME", 3_599_000)));

        assertTrue(written);
        Sheet sheet = readSheet("INOVACE_PERSON_REPORT_");
        assertEquals("8 H 30 min", text(sheet.getRow(1), 3));
        assertEquals("0 H 59 min", text(sheet.getRow(2), 3));
    }

    @Test
    public void detailReportGivesEachDayOfTheRangeThreeColumns() throws Exception {
        HashMap<String, HashMap<String, Report>> reports = new HashMap<>();
        // One report for Ann on the leap day: 29,700,000 ms, which is 8 h 15 min.
        reports.put("7", new HashMap<>(Collections.singletonMap("2024-02-29",
                new Report("2024-02-29", 7, "09:00:00", "17:15:00", "ON TIME", 29_700_000))));
        HashMap<String, Person> persons = new HashMap<>(Collections.singletonMap("7", new Person(7, "Ann", "7", "Clerk")));

        // GregorianCalendar months count from 0, so the range runs from 2024-02-28 to 2024-03-01,
        // three days including the leap day.
        boolean written = new ExcelDocManager(RuntimeEnvironment.getApplication()).exportDetailReport(reports, persons,
                Collections.singletonList("7"), new GregorianCalendar(2024, 1, 28), new GregorianCalendar(2024, 2, 1));

        assertTrue(written);
        Sheet sheet = readSheet("INOVACE_DETAIL_REPORT_");
        // Day d starts at column 2 + 3d, so the three days start at columns 2, 5 and 8, and column
        // 11 does not exist.
        assertEquals(Arrays.asList("2024-02-28", "2024-02-29", "2024-03-01"),
                Arrays.asList(text(sheet.getRow(0), 2), text(sheet.getRow(0), 5), text(sheet.getRow(0), 8)));
        assertNull(sheet.getRow(0).getCell(11));
        // Days without a report show "---" in all three columns; the leap day shows its in time,
        // out time and duration.
        assertEquals(Arrays.asList("---", "---", "---", "09:00:00", "17:15:00", "8 H 15 min", "---", "---", "---"),
                IntStream.range(2, 11).mapToObj(c -> text(sheet.getRow(2), c)).collect(Collectors.toList()));
        assertEquals("Ann", text(sheet.getRow(2), 1));
    }

    @Test
    public void detailReportOverNinetyDaysStopsAtTheSheetsLastColumns() throws Exception {
        HashMap<String, HashMap<String, Report>> reports = new HashMap<>(Collections.singletonMap("7", new HashMap<>()));
        HashMap<String, Person> persons = new HashMap<>(Collections.singletonMap("7", new Person(7, "Ann", "7", "Clerk")));

        // 2024-01-01 to 2024-03-30 is 31 + 29 + 30 = 90 days, which needs more than the 256
        // columns an .xls sheet holds.
        boolean written = new ExcelDocManager(RuntimeEnvironment.getApplication()).exportDetailReport(reports, persons,
                Collections.singletonList("7"), new GregorianCalendar(2024, 0, 1), new GregorianCalendar(2024, 2, 30));

        assertTrue(written);
        Sheet sheet = readSheet("INOVACE_DETAIL_REPORT_");
        // Day 83 is 2024-03-24 in columns 251 to 253; day 84 would start at 254 and need column
        // 256, past the last column, 255, so the sheet ends at day 83.
        assertEquals("2024-03-24", text(sheet.getRow(0), 2 + 3 * 83));
        assertNull(sheet.getRow(0).getCell(2 + 3 * 84));
    }

    private Sheet readSheet(String prefix) throws Exception {
        // Only files with this prefix and the .xls ending count, and exactly one must exist, so a
        // second export of the same kind in one test would fail here.
        File[] files = downloads.listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".xls"));
        assertEquals(1, files.length);
        try (FileInputStream in = new FileInputStream(files[0])) {
            return new HSSFWorkbook(in).getSheetAt(0);
        }
    }

    private static String text(Row row, int column) {
        // Trimmed so that padding around a cell's text does not affect the comparison.
        return row.getCell(column).getStringCellValue().trim();
    }
}
