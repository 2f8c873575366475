/*
 * Builds .xls spreadsheets with Apache POI from attendance reports, saves them in the public
 * Downloads directory and asks Android to open the saved file. Both export methods first check
 * that external storage is mounted and writable. They then fill an HSSF workbook row by row, write
 * it with a FileOutputStream and call openFile only after a successful write. The file name is
 * kept in the FILENAME field rather than passed along, so openFile must run after an export has
 * set it, and it picks its MIME type from that name. readExcelFile reads a saved workbook back and
 * shows each cell's text in the log and a toast.
 */
package com.pelvania.inovacemini.report;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.pelvania.inovacemini.common.utils.LogUtil;
import com.pelvania.inovacemini.common.utils.TimeUtils;
import com.pelvania.inovacemini.model.Log;
import com.pelvania.inovacemini.model.Person;
import com.pelvania.inovacemini.model.Report;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * The type Excel doc manager.
 */
public class ExcelDocManager {

    /**
     * Used to build the FileProvider URI, to start the viewer activity and to show toasts.
     */
    private Context context;
    /**
     * Absolute path of the public Downloads directory, set once in the constructor; every file is
     * written to and opened from this directory.
     */
    private String FILEPATH;
    /**
     * Name of the file the last export produced; openFile reads it both to find the file and to
     * choose the MIME type, so each export sets it before writing.
     */
    private String FILENAME;
    private String currentOperation = "";
    List<Log> tempLogs = new ArrayList<>();

    /**
     * Creates a manager that writes its files to the public Downloads directory.
     *
     * @param context the context
     */
    public ExcelDocManager(Context context) {
        this.context = context;
        // This only resolves the path; whether storage can be written is checked again at each
        // export.
        this.FILEPATH = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    /**
     * Writes the given reports to an .xls file and opens it.
     *
     * @param report the reports to export
     * @return true if the file was written
     */
    public boolean exportPersonReport(List<Report> report) {
        Calendar currentDate = Calendar.getInstance();
        // The file name carries the date as formatted by TimeUtils.getDateString, and
        // FileOutputStream replaces an existing file of the same name, so exports that give the
        // same date string overwrite each other.
        String currentDateString = TimeUtils.getDateString(currentDate.getTimeInMillis());

        FILENAME = "INOVACE_PERSON_REPORT_";
        FILENAME = FILENAME + currentDateString;
        FILENAME = FILENAME + ".xls";

        debugLog(FILENAME);

        boolean success = false;

        // If storage is not mounted writable, no workbook is built and false is returned without
        // opening anything.
        if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {

            // HSSFWorkbook produces the binary .xls format, which matches the file extension and
            // the Excel MIME type that openFile picks.
            Workbook wb = new HSSFWorkbook();
            Cell cell = null;
            Sheet sheet = null;
            String sheetName = "Person Report Sheet 1";
            sheet = wb.createSheet(sheetName);

            // Row 0 is the header; report rows start at row 1.
            Row r = sheet.createRow(0);

            cell = r.createCell(0);
            cell.setCellValue("DATE");

            cell = r.createCell(1);
            cell.setCellValue("ENTRY TIME");

            cell = r.createCell(2);
            cell.setCellValue("EXIT TIME");

            cell = r.createCell(3);
            cell.setCellValue("HOURS");

            cell = r.createCell(4);
            cell.setCellValue("STATUS");

            // POI column widths are in 1/256ths of a character, so 250 * 15 = 3750 gives about
            // 14.6 characters; HOURS gets 250 * 18 to fit strings such as "12 H 45 min ".
            sheet.setColumnWidth(0, 250 * 15);
            sheet.setColumnWidth(1, 250 * 15);
            sheet.setColumnWidth(2, 250 * 15);
            sheet.setColumnWidth(3, 250 * 18);
            sheet.setColumnWidth(4, 250 * 9);

            int index = 1;

            // One row per report, in list order; an empty list still writes and opens a file that
            // holds only the header row.
            for (Report mReport : report) {
                r = sheet.createRow(index);
                cell = r.createCell(0);
                cell.setCellValue(mReport.date);

                cell = r.createCell(1);
                cell.setCellValue(mReport.entry_time);

                cell = r.createCell(2);
                cell.setCellValue(mReport.exit_time);

                cell = r.createCell(3);
                // Splits the milliseconds into whole hours and leftover minutes and drops seconds:
                // 9,000,000 ms gives 9,000,000 / 3,600,000 = 2 hours and 1,800,000 / 60,000 = 30
                // minutes, shown as "2 H 30 min ".
                cell.setCellValue(
                        (int) ((mReport.hours_in_milis / (1000 * 60 * 60))) + " H "
                                + (int) (((mReport.hours_in_milis
                                % (1000 * 60 * 60)) / (1000 * 60))) + " min ");

                cell = r.createCell(4);
                cell.setCellValue(mReport.status);
                index++;
            }

            File file = new File(FILEPATH, FILENAME);
            FileOutputStream os = null;

            try {
                // success becomes true only after write returns; any exception leaves it false, so
                // the file is not opened.
                os = new FileOutputStream(file);
                wb.write(os);

                LogUtil.warningLog("FileUtils", "Writing file" + file);
                success = true;
            } catch (IOException e) {
                LogUtil.warningLog("FileUtils", "Error writing " + file, e);
            } catch (Exception e) {
                LogUtil.warningLog("FileUtils", "Failed to save file", e);
            } finally {

                // Closing is tried on every path, including a failed write; a failure to close is
                // ignored and does not change success.
                try {

                    if (null != os) {
                        os.close();
                    }
                } catch (Exception ex) {
                }
            }
        } else {
            errorLog("Storage not available or read only");
            return false;
        }

        // Only a written file is opened; the return value tells the caller whether it was written.
        if (success) {
            openFile();
        }
        return success;
    }


    /**
     * Writes a per-person, per-day report for the given date range to an .xls file and opens it.
     *
     * @param reportHashMap reports keyed by person id, then by date
     * @param personHashMap persons keyed by person id
     * @param personIdList  the person ids, one row each
     * @param startCal      first day of the range
     * @param endCal        last day of the range
     * @return true if the file was written
     */
    public boolean exportDetailReport(HashMap<String, HashMap<String,
                                              Report>> reportHashMap, HashMap<String, Person> personHashMap,
            List<String> personIdList, Calendar startCal, Calendar endCal) {
        Calendar currentDate = Calendar.getInstance();
        // The calendars are cloned because current is advanced one day per date block, and the
        // caller's calendars must stay as they were passed.
        Calendar current = (Calendar) startCal.clone();
        Calendar end = (Calendar) endCal.clone();

        String currentDateString = TimeUtils.getDateString(currentDate.getTimeInMillis());

        FILENAME = "INOVACE_DETAIL_REPORT_";
        FILENAME = FILENAME + currentDateString;
        FILENAME = FILENAME + ".xls";

        debugLog(FILENAME);

        boolean success = false;

        if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {

            Workbook wb = new HSSFWorkbook();
            Cell cell = null;
            Sheet sheet = null;
            String sheetName = "Detail Report Sheet 1";
            sheet = wb.createSheet(sheetName);

            // Two header rows: row 0 holds the merged ID and Name labels and each date spread over
            // three columns, and row 1 holds ENTRY, EXIT and HOURS under each date.
            Row mergedRow = sheet.createRow(0);
            Row stableRow = sheet.createRow(1);

            cell = mergedRow.createCell(0);
            cell.setCellValue("Employee ID");
            // Merges rows 0 to 1 of column 0 so the label spans both header rows; Name gets the
            // same merge in column 1.
            sheet.addMergedRegion(new CellRangeAddress(0, 1, 0, 0));

            cell = mergedRow.createCell(1);
            cell.setCellValue("Name");
            sheet.addMergedRegion(new CellRangeAddress(0, 1, 1, 1));

            sheet.setColumnWidth(0, 250 * 12);
            sheet.setColumnWidth(1, 250 * 30);

            // Person rows are created first at row s + 2, in personIdList order, so the date loop
            // can fetch them with getRow; each id must be a key in personHashMap, because the
            // lookup result is used directly.
            for (int s = 0; s < personIdList.size(); s++) {
                Row r = sheet.createRow(s + 2);
                cell = r.createCell(0);
                cell.setCellValue(personHashMap.get(personIdList.get(s)).id);

                cell = r.createCell(1);
                cell.setCellValue(personHashMap.get(personIdList.get(s)).name);
            }

            int index = 0;

            // Inclusive range: stops once current is after end. An .xls sheet has 256 columns, so
            // 2 + 3 * days must stay at or below 256, which allows at most 84 days (2 + 3 * 84 =
            // 254); a longer range stops after its first 84 days.
            while ((current.before(end) || current.equals(end)) && index < 84) {
                // Keyed as reportHashMap is, yyyy-MM-dd.
                String runningDate = TimeUtils.getDateStringFromCal(current);

                // Date number index uses columns 3 * index + 2 to 3 * index + 4: index 0 uses
                // columns 2 to 4, and index 1 uses 5 to 7.
                cell = mergedRow.createCell((index * 3) + 2);
                cell.setCellValue(runningDate);
                // Merges the three cells of row 0 so the date sits over its ENTRY, EXIT and HOURS
                // columns.
                sheet.addMergedRegion(new CellRangeAddress(0, 0, (index * 3) + 2, (index * 3) + 4));

                cell = stableRow.createCell((index * 3) + 2);
                cell.setCellValue("ENTRY TIME");

                cell = stableRow.createCell((index * 3) + 3);
                cell.setCellValue("EXIT TIME");

                cell = stableRow.createCell((index * 3) + 4);
                cell.setCellValue("HOURS");

                for (int s = 0; s < personIdList.size(); s++) {
                    Row r = sheet.getRow(s + 2);
                    debugLog("DATE: " + runningDate);
                    // Each person id needs an inner map in reportHashMap; if that map has no entry
                    // for the date, the three cells get "---" so every cell in the grid is filled.
                    if (reportHashMap.get(personIdList.get(s)).containsKey(runningDate)) {
                        cell = r.createCell((index * 3) + 2);
                        cell.setCellValue(
                                reportHashMap.
                                        get(personIdList.get(s)).get(runningDate).entry_time);

                        cell = r.createCell((index * 3) + 3);
                        cell.setCellValue(reportHashMap.get(personIdList.get(s)).get(runningDate).exit_time);

                        cell = r.createCell((index * 3) + 4);
                        // Same hours-and-minutes format as the person report, for example
                        // 9,000,000 ms gives "2 H 30 min ".
                        cell.setCellValue(
                                (int) ((reportHashMap.
                                        get(personIdList.get(s)).get(runningDate).hours_in_milis
                                        / (1000 * 60 * 60))) + " H "
                                        + (int) (((reportHashMap.
                                        get(personIdList.get(s)).get(runningDate).hours_in_milis
                                        % (1000 * 60 * 60)) / (1000 * 60))) + " min ");
                    } else {
                        cell = r.createCell((index * 3) + 2);
                        cell.setCellValue("---");

                        cell = r.createCell((index * 3) + 3);
                        cell.setCellValue("---");

                        cell = r.createCell((index * 3) + 4);
                        cell.setCellValue("---");
                    }
                }

                sheet.setColumnWidth((index * 3) + 2, 250 * 12);
                sheet.setColumnWidth((index * 3) + 3, 250 * 12);
                sheet.setColumnWidth((index * 3) + 4, 250 * 12);

                // The date advances only after all its cells are filled, which keeps runningDate
                // and index in step; index also limits how many date blocks are added.
                current.add(Calendar.DATE, 1);
                index++;
            }

            File file = new File(FILEPATH, FILENAME);
            FileOutputStream os = null;

            try {
                os = new FileOutputStream(file);
                wb.write(os);

                LogUtil.warningLog("FileUtils", "Writing file" + file);
                success = true;

            } catch (IOException e) {
                LogUtil.warningLog("FileUtils", "Error writing " + file, e);
            } catch (Exception e) {
                LogUtil.warningLog("FileUtils", "Failed to save file", e);
            } finally {
                try {
                    if (null != os) {
                        os.close();
                    }
                } catch (Exception ex) {
                }
            }
        } else {
            errorLog("Storage not available or read only");
            return false;
        }

        if (success) {
            openFile();
        }
        return success;
    }

    /**
     * Reads the first sheet of a saved workbook and reports every existing cell, row by row; POI's
     * row and cell iterators skip cells that were never created, and any failure only prints a
     * stack trace.
     */
    private void readExcelFile(String filename) {
        if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {
            try {
                File file = new File(FILEPATH, filename);
                FileInputStream myInput = new FileInputStream(file);
                // Create a POI FileSystem object
                POIFSFileSystem myFileSystem = new POIFSFileSystem(myInput);

                // Create a workbook using the File System
                HSSFWorkbook myWorkBook = new HSSFWorkbook(myFileSystem);

                // Get the first sheet from workbook
                HSSFSheet mySheet = myWorkBook.getSheetAt(0);

                /** We now need something to iterate through the cells.**/
                Iterator rowIter = mySheet.rowIterator();

                while (rowIter.hasNext()) {
                    HSSFRow myRow = (HSSFRow) rowIter.next();
                    Iterator cellIter = myRow.cellIterator();
                    while (cellIter.hasNext()) {
                        HSSFCell myCell = (HSSFCell) cellIter.next();

                        debugLog("Cell Value: " + myCell.toString());
                        Toast.makeText(context, "cell Value: " + myCell.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            errorLog("Storage not available or read only");
            return;
        }
    }

    /* Checks if read only */
    private boolean isExternalStorageReadOnly() {
        // Only MEDIA_MOUNTED_READ_ONLY counts as read-only; every other state returns false.
        String extStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available */
    private boolean isExternalStorageAvailable() {
        // True only for MEDIA_MOUNTED, so storage that is removed, unmounted or read-only counts
        // as unavailable.
        String extStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            return true;
        }
        return false;
    }

    private void openFile() {
        try {
            File file = new File(FILEPATH, FILENAME);
            // The authority is the package name plus a fixed suffix and must match a FileProvider
            // that the app declares for this path, or getUriForFile throws
            // IllegalArgumentException, which the catch below does not handle.
            Uri path = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".com.pelvania.inovacemini.provider.GenericFileProvider", file);
            // The checks below use contains, and the first match wins; an .xlsx name already
            // matches the ".xls" test, which gives the same Excel type.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Check what kind of file you are trying to open, by comparing the file name with extensions.
            // When the if condition is matched, the matching intent (mime) type is set,
            // so Android knows what application to use to open the file
            if (FILENAME.contains(".doc") || FILENAME.contains(".docx")) {
                // Word document
                intent.setDataAndType(path, "application/msword");
            } else if (FILENAME.contains(".pdf")) {
                // PDF file
                intent.setDataAndType(path, "application/pdf");
            } else if (FILENAME.contains(".ppt") || FILENAME.contains(".pptx")) {
                // Powerpoint file
                intent.setDataAndType(path, "application/vnd.ms-powerpoint");
            } else if (FILENAME.contains(".xls") || FILENAME.contains(".xlsx")) {
                // Excel file
                intent.setDataAndType(path, "application/vnd.ms-excel");
            } else if (FILENAME.contains(".zip") || FILENAME.contains(".rar")) {
                // ZIP or RAR archive
                intent.setDataAndType(path, "application/x-wav");
            } else if (FILENAME.contains(".rtf")) {
                // RTF file
                intent.setDataAndType(path, "application/rtf");
            } else if (FILENAME.contains(".wav") || FILENAME.contains(".mp3")) {
                // WAV audio file
                intent.setDataAndType(path, "audio/x-wav");
            } else if (FILENAME.contains(".gif")) {
                // GIF file
                intent.setDataAndType(path, "image/gif");
            } else if (FILENAME.contains(".jpg") || FILENAME.contains(".jpeg") ||
                    FILENAME.contains(".png")) {
                // JPG file
                intent.setDataAndType(path, "image/jpeg");
            } else if (FILENAME.contains(".txt")) {
                // Text file
                intent.setDataAndType(path, "text/plain");
            } else if (FILENAME.contains(".3gp") || FILENAME.contains(".mpg") ||
                    FILENAME.contains(".mpeg") || FILENAME.contains(".mpe") ||
                    FILENAME.contains(".mp4") || FILENAME.contains(".avi")) {
                // Video files
                intent.setDataAndType(path, "video/*");
            } else {
                // Unknown extension: Android will show all installed applications
                // so the user can choose which one to use
                intent.setDataAndType(path, "*/*");
            }
            // The read grant lets the chosen viewer read the content URI; NEW_TASK is needed when
            // the activity is started from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no installed app handles the type, the user sees a toast instead of a crash;
            // the export has already succeeded by this point.
            Toast.makeText(context, "No application found which can open the file",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void debugLog(String message) {
        // All messages from this class use the app package name as the log tag.
        LogUtil.debugLog("com.pelvania.inovacemini", message);
    }

    private void errorLog(String message) {
        LogUtil.errorLog("com.pelvania.inovacemini", message);
    }
}
