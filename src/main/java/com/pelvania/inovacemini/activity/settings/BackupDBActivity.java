/*
 * Copies the app's database file out to the public Downloads folder, or copies a file picked
 * through the system chooser over it. Export is a direct byte copy to a file named with a date
 * string. Import streams the picked content into a file beside the database. It opens that copy
 * read-only to check for a nonzero schema version, and only then renames it over the database.
 * Both paths report through toasts and close their streams in finally blocks.
 */
package com.pelvania.inovacemini.activity.settings;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvania.inovacemini.R;
import com.pelvania.inovacemini.common.constants.DBConstants;
import com.pelvania.inovacemini.common.utils.AppUtil;
import com.pelvania.inovacemini.common.utils.LogUtil;
import com.pelvania.inovacemini.common.utils.TimeUtils;
import com.pelvania.inovacemini.common.utils.ToastUtil;
import com.pelvania.inovacemini.database.DBHelper;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class BackupDBActivity extends AppCompatActivity {

    private ImageView importDBBtn, exportDBBtn;
    /**
     * Ties the chooser result in onActivityResult to the import request.
     */
    private final int REQUEST_CODE_PICK_DB = 207;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_db);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Backup DB");
        AppUtil.setActivityContext(this, this);

        importDBBtn = findViewById(R.id.advanced_import_db_btn);
        exportDBBtn = findViewById(R.id.advanced_export_db_btn);

        importDBBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any MIME type can be picked; the version check in importDB is what turns away
                // files that are not such databases.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                startActivityForResult(Intent.createChooser(intent, "Select file"), REQUEST_CODE_PICK_DB);
            }
        });

        exportDBBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exportDB();
            }
        });
    }


    private boolean importDB(Uri path) {
        // The helper's connection is closed before the database file is replaced underneath it.
        DBHelper.getInstance(this).closeDbOpenHelper();

        InputStream myInput = null;
        OutputStream myOutput = null;
        File copy = null;
        try {
            // The picked item is a content URI, so it is read through the content resolver; a
            // failure to open it lands in the catch.
            myInput = getApplicationContext().getContentResolver().openInputStream(path);

            if (Environment.getExternalStorageDirectory() == null) {
                LogUtil.debugLog("com.pelvania.inovacemini", "Failed to get root");
            }
            // An empty file is created when none exists, so the database path is present before
            // the rename.
            File file = getDatabasePath(DBConstants.DB_INOVACE);
            if (!file.exists())
                file.createNewFile();
            // The picked file is copied beside the database and replaces it only once the copy is
            // complete and opens as a database with a version set, as the app's own databases have,
            // so a failed import or a file that is not such a database leaves the data as it was.
            copy = new File(file.getPath() + ".import");
            myOutput = new FileOutputStream(copy);
            LogUtil.debugLog("com.pelvania.inovacemini", "Output Stream Opened successfully");
            byte[] buffer = new byte[1000];
            int length;
            // Copies in 1000-byte chunks until read returns -1; a zero-length read just loops
            // again.
            while ((length = myInput.read(buffer, 0, buffer.length)) >= 0) {
                myOutput.write(buffer, 0, length);
            }
            myInput.close();
            myOutput.close();
            // The copy is opened read-only and closed before the rename, so no connection holds it
            // when it moves.
            SQLiteDatabase imported = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            int version = imported.getVersion();
            imported.close();
            // A version of 0 means user_version was never set on that file; a failed rename is
            // treated the same way, and the old database stays.
            if (version == 0 || !copy.renameTo(file)) {
                throw new IOException("Not imported: " + path);
            }
            ToastUtil.showSuccessToast(this, "DB Imported to Device");
        } catch (Exception e) {
            LogUtil.errorLog("com.pelvania.inovacemini", "Exception occurred " + e.getMessage());
            ToastUtil.showErrorToast(this, "DB Import Failed");
        } finally {
            closeQuietly(myInput);
            closeQuietly(myOutput);
            if (copy != null) {
                // deleteDatabase also removes journal files that opening the copy may have left.
                // After a successful rename the copy no longer exists at this path.
                SQLiteDatabase.deleteDatabase(copy);
            }
        }

        return true;
    }

    private void exportDB() {
        File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The file name joins a fixed prefix, the date string from TimeUtils and a fixed
        // extension, so exports made with the same date string overwrite each other.
        String fileName = "db_tipsoi_mini_" + TimeUtils.getDateStringForDB(Calendar.getInstance()) + ".inovace";


        File dbFile = getDatabasePath(DBConstants.DB_INOVACE);
        File saveFile = new File(downloadFolder, fileName);

        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            fis = new FileInputStream(dbFile);
            fos = new FileOutputStream(saveFile);
            byte[] buffer = new byte[1000];
            int length;
            // Same chunked copy as the import, but straight into the destination with no check.
            while ((length = fis.read(buffer, 0, buffer.length)) >= 0) {
                fos.write(buffer, 0, length);
            }
            fis.close();
            fos.close();

            ToastUtil.showSuccessToast(this, "DB Exported to Downloads folder");
        } catch(IOException e) {
            e.printStackTrace();
            ToastUtil.showErrorToast(this, "DB Export Failed");
        } finally {
            closeQuietly(fis);
            closeQuietly(fos);
        }
    }

    // Closes a stream left open by a failed copy; on success it is already closed.
    private static void closeQuietly(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        // A cancelled chooser returns a result code other than RESULT_OK and is ignored.
        if (requestCode == REQUEST_CODE_PICK_DB && resultCode == RESULT_OK) {
            Uri selectedfile = resultIntent.getData(); // This returns the URI of the selected file

            LogUtil.debugLog("FILE URI", "FILE URI = " + selectedfile.getLastPathSegment());
            LogUtil.debugLog("FILE URI", "FILE URI P = " + selectedfile.getLastPathSegment());
            importDB(selectedfile);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button only finishes this screen and returns to the advanced options.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
