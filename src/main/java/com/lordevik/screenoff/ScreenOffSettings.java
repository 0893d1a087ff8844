/*
 * A settings screen that shows the preference fragment and a button that starts the screen-off
 * service. Opening the screen first stops any running service, because the service reads
 * preferences only when it is created. Pressing the button reloads preferences, rejects a setup
 * that has no control or no activation, and then checks the overlay permission. If the permission
 * is missing, it opens the system permission screen, and onActivityResult finishes the start when
 * the user comes back. Starting the service closes this activity.
 */
package com.lordevik.screenoff;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import timber.log.Timber;

public class ScreenOffSettings extends AppCompatActivity {

    /**
     * Request code for the overlay permission screen, matched in onActivityResult.
     */
    public static final int REQUEST_CODE = 7878;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // stop any running Service before starting the selected one
        Intent intent = new Intent(this, ScreenOffService.class);
        // Stopping here means edits made on this screen apply when the service starts again. The
        // notification channel is created next, before any start path can run, so the foreground
        // notification has a channel on API 26+.
        stopService(intent);

        // Necessary to build the Notification that our Service will use
        createNotificationChannel();

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new loader reads the settings as they are saved at the moment of the tap.
                PreferenceLoader preference = new PreferenceLoader(ScreenOffSettings.this);

                // Example: with only proximity enabled and no control, the zero-control message
                // shows; with a control enabled but neither proximity nor filter, the
                // zero-activation message shows.
                if (!preference.hasAtLeastOneControl()) {
                    Snackbar.make(view, ScreenOffSettings.this.getString(R.string.snackbar_zero_control), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                } else if (!preference.hasAtLeastOneActivation()) {
                    Snackbar.make(view, ScreenOffSettings.this.getString(R.string.snackbar_zero_activation), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                } else {
                    // If the permission is missing, this returns false and the start continues in
                    // onActivityResult instead.
                    if (ScreenOffSettings.this.checkDrawOverlayPermission()) {
                        ScreenOffSettings.this.prepareService();
                    }
                }

            }
        });

        getFragmentManager().beginTransaction()
                .replace(R.id.settings_layout, new SettingsFragment())
                .commit();
    }


    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The no-op tree is planted only when no tree exists, so Timber logs are discarded
            // unless another tree was planted earlier.
            if (Timber.treeCount() == 0) {
                Timber.plant(new ReleaseTree());
            }

            addPreferencesFromResource(R.xml.preferences);
        }
    }


    /**
     * Returns true when drawing over other apps is already allowed; otherwise it opens the system
     * screen for this package and returns false.
     */
    public boolean checkDrawOverlayPermission() {
        // check if we already  have permission to draw over other apps
        if (!canDrawOverlays()) {
            Uri uri = Uri.parse("package:" + this.getPackageName());
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
            // if not construct intent to request permission
            // request permission via start activity for result
            startActivityForResult(intent, REQUEST_CODE);
            return false;
        }

        return true;
    }


    private boolean canDrawOverlays() {
        // Before API 23 this permission is granted at install time, so there is nothing to check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(this);
        } else {
            return true;
        }
    }


    private void prepareService() {
        Timber.v("starting service");
        startService(new Intent(this, ScreenOffService.class));
        // Finishing leaves the service running in the foreground, with its notification as the way
        // back to this screen.
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // check if received result code
        //  is equal our requested code for draw permission
        if (requestCode == REQUEST_CODE) {
            Timber.v("onActivityResult receives callback");
            if (canDrawOverlays()) {
                prepareService();
            } else {
                // If permission is still denied, the service stays stopped and only this message
                // is shown.
                Snackbar.make(ScreenOffSettings.this.findViewById(R.id.settings_layout),
                        ScreenOffSettings.this.getString(R.string.snackbar_missing_overlay_permission),
                        Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        }
    }


    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.notification_channel_name_service);
            String description = getString(R.string.notification_channel_description_service);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(
                    getString(R.string.notification_channel_id_service), name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

}
