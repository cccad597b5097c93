/*
 * Hosts one developer tool per screen. On first creation it reads item_id from the launching
 * intent (1 when missing), builds the matching fragment with that id as its argument, and places
 * it in the detail container. The firmware fragment is kept in a field, both when it is created
 * for id 2 and when it is restored after recreation. This lets the EventBus handlers pass APK
 * download progress, version and size to it as text. Registration with the default EventBus
 * happens in onStart and is undone in onDestroy.
 */
package com.peldavia.pelletburner.dev;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.peldavia.common.events.ApkDownloadPercentUpdatedEvent;
import com.peldavia.common.events.ApkDownloadSizeChangedEvent;
import com.peldavia.common.events.ApkDownloadVersionChanged;
import com.peldavia.pelletburner.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * An activity representing a single DevOperation detail screen.
 */
public class DevDetailActivity extends AppCompatActivity {

    /**
     * Set only when the hosted fragment is a DevFirmwareFragment; the three event handlers write
     * through it.
     */
    DevFirmwareFragment firmwareFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devoperation_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.detail_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // After recreation the fragment manager has already restored the hosted fragment, so only
        // the firmware reference is looked up again.
        if (savedInstanceState == null) {
            int itemId = getIntent().getIntExtra(DevControllerFragment.ARG_ITEM_ID, 1);

            Bundle arguments = new Bundle();
            arguments.putInt(DevControllerFragment.ARG_ITEM_ID, itemId);

            Fragment fragment;

            // Ids 1 to 7 each select one tool. Any other id, such as 9, shows the info fragment,
            // the same as a missing extra, which defaults to 1.
            switch (itemId) {
                case 1:
                    fragment = new DevInfoFragment();
                    fragment.setArguments(arguments);
                    break;
                case 2:
                    fragment = new DevFirmwareFragment();
                    firmwareFragment = (DevFirmwareFragment) fragment;
                    fragment.setArguments(arguments);
                    break;
                case 3:
                    fragment = new DevControllerFragment();
                    fragment.setArguments(arguments);
                    break;
                case 4:
                    fragment = new DevLogsFragment();
                    fragment.setArguments(arguments);
                    break;
                case 5:
                    fragment = new DevPackageFragment();
                    fragment.setArguments(arguments);
                    break;
                case 6:
                    fragment = new DevLiveMenuFragment();
                    fragment.setArguments(arguments);
                    break;
                case 7:
                    fragment = new DevExternalFirmwareFragment();
                    fragment.setArguments(arguments);
                    break;
                default:
                    fragment = new DevInfoFragment();
                    fragment.setArguments(arguments);
                    break;
            }

            getSupportFragmentManager().beginTransaction().replace(R.id.devoperation_detail_container, fragment).commit();


        } else {
            Fragment restored = getSupportFragmentManager().findFragmentById(R.id.devoperation_detail_container);
            if (restored instanceof DevFirmwareFragment) {
                firmwareFragment = (DevFirmwareFragment) restored;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            navigateUpTo(new Intent(this, DevListActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void onApkDownloadPercentUpdatedEvent(ApkDownloadPercentUpdatedEvent apkDownloadPercentUpdatedEvent) {
        // A percent of 42 is shown as "42%".
        firmwareFragment.setDownloadPercent(String.valueOf(apkDownloadPercentUpdatedEvent.getPercent()) + "%");
    }

    @Subscribe
    public void onApkDownloadVersionUpdatedEvent(ApkDownloadVersionChanged apkDownloadVersionChanged) {
        firmwareFragment.setDownloadVersion("" + apkDownloadVersionChanged.getVersion());
    }

    @Subscribe
    public void onApkDownloadSizeUpdatedEvent(ApkDownloadSizeChangedEvent apkDownloadSizeChangedEvent) {
        firmwareFragment.setDownloadSize("" + apkDownloadSizeChangedEvent.getSize());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs again after every onStop, but unregistering only happens in onDestroy
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This undoes the registration made in onStart.
        EventBus.getDefault().unregister(this);
    }
}
