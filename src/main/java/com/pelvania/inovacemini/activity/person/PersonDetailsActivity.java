/*
 * Sets up the action bar with Up, gives USBUtil the system UsbManager, builds the permission
 * broadcast intent, and adds the details fragment once.
 */
package com.pelvania.inovacemini.activity.person;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvania.inovacemini.R;
import com.pelvania.inovacemini.common.utils.USBUtil;
import com.pelvania.inovacemini.fragments.person.PersonDetailsFragment;

/**
 * Hosts PersonDetailsFragment for SharedPrefManager's selected person, and holds the USB
 * permission intent and device key that it and FingerprintListFragment use.
 */
public class PersonDetailsActivity extends AppCompatActivity {

    /**
     * The action of the permission broadcast; a receiver has to filter on this same string to get
     * the reply.
     */
    private static final String ACTION_USB_PERMISSION = "com.pelvania.inovacemini";

    public PendingIntent mPermissionIntent;

    /**
     * Starts at 0, and nothing in this class changes it.
     */
    public int mhKey = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Person Details");

        USBUtil.setUsbManager((UsbManager) getSystemService(Context.USB_SERVICE));
        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);

        // A recreated activity gets its fragment back from the saved state, so adding it again
        // would put a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.host_fragment_container, new PersonDetailsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes this screen instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
