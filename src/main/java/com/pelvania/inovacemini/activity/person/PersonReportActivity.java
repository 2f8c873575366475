/*
 * Creates the report fragment itself and keeps the reference, so the Export item calls it directly
 * without looking it up. Up closes the screen.
 */
package com.pelvania.inovacemini.activity.person;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvania.inovacemini.R;
import com.pelvania.inovacemini.fragments.report.PersonReportFragment;

/**
 * Hosts PersonReportFragment for SharedPrefManager's selected person; Export writes its .xls.
 */
public class PersonReportActivity extends AppCompatActivity {

    private PersonReportFragment personReportFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Person Report");

        // This runs on every onCreate, including after recreation. The replace then swaps any
        // restored fragment for this new one, so the field always points at the fragment in the
        // container.
        personReportFragment = new PersonReportFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.host_fragment_container, personReportFragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.person_report_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.person_report_menu_export) {
            // Acts on the fragment held in the field, which the replace in onCreate put in the
            // container.
            personReportFragment.createExcelPerson();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
