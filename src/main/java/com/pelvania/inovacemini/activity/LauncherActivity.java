/*
 * Decides where a launch goes. A first launch puts SplashFragment in the container and goes no
 * further here. Other launches ask GETMinVersion for the minimum version, and the answer arrives
 * in onMinimumVersionResponse. That method either shows the update layout and stays, or opens
 * HomeActivity and finishes. SharedPrefManager is initialised before the first-launch check reads
 * it.
 */
package com.pelvania.inovacemini.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvania.inovacemini.R;
import com.pelvania.inovacemini.common.constants.AppConstants;
import com.pelvania.inovacemini.common.utils.AppUtil;
import com.pelvania.inovacemini.common.utils.SharedPrefManager;
import com.pelvania.inovacemini.fragments.splash.SplashFragment;
import com.pelvania.inovacemini.network.version.GETMinVersion;
import com.pelvania.inovacemini.network.version.MinimumVersionResponseListener;
import com.pelvania.inovacemini.network.version.Version;

/**
 * Shows the onboarding on the first launch; later launches check the minimum version and open
 * HomeActivity, or stop at an update prompt when this version is too old.
 */
public class LauncherActivity extends AppCompatActivity implements MinimumVersionResponseListener {

    private View updateLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        SharedPrefManager.initialize(getApplicationContext());
        AppUtil.setActivityContext(this, this);

        updateLayout = findViewById(R.id.launcher_update_layout);
        findViewById(R.id.launcher_update_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtil.openPlayStore(LauncherActivity.this);
            }
        });

        if (SharedPrefManager.isLaunchedFirstTime()) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.launcher_fragment_container, new SplashFragment()).commit();
        } else {
            new GETMinVersion().getMinimumVersion(this, this);
        }
    }

    @Override
    public void onMinimumVersionResponse(Version version) {
        // A null version lets the app go on. Example: a minimum of "2.1" against an AppVersion of
        // 2.0 shows the update prompt, while "2.0" is not greater and opens Home.
        if (version != null && Float.parseFloat(version.TipsoiMiniAndroid) > AppConstants.AppVersion) {
            updateLayout.setVisibility(View.VISIBLE);
            return;
        }
        startActivity(new Intent(this, HomeActivity.class));
        // Finishing removes the launcher, so Back from Home does not return here.
        finish();
    }
}
