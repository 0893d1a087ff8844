/*
 * A foreground service that turns the screen off with a proximity wake lock or dims it with a
 * full-screen translucent black overlay. onCreate takes a PreferenceLoader snapshot, registers a
 * receiver for the enable and disable broadcasts from the notification buttons, prepares the
 * activations, sets up the controls and finally posts the foreground notification. The controls
 * are immediate start, notification buttons, and volume keys through a remote-playback media
 * session; all of them call enableActivations or disableActivations, which acquire or release the
 * shared wake lock. onDestroy removes the receiver, the session, the wake lock and the overlay.
 */
package com.lordevik.screenoff;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.VolumeProviderCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import timber.log.Timber;

public class ScreenOffService extends Service {

    /**
     * Loaded once in onCreate and read by every setup step and by the volume callback, so settings
     * changed while the service runs apply only after the service is created again.
     */
    private PreferenceLoader preference;

    private MediaSessionCompat mediaSession = null;

    /**
     * Created only when proximity is enabled and null otherwise; the enable, disable and teardown
     * paths check for null before using it.
     */
    private PowerManager.WakeLock wakeLock = null;

    private WindowManager windowManager = null;
    /**
     * Non-null only while the filter overlay is attached; onDestroy uses it to decide whether to
     * remove the view.
     */
    private View overlayView = null;
    private Button overlayedButton;

    @Override
    public void onCreate() {
        super.onCreate();

        // The order below matters. Preferences must load before any setup reads them, and
        // activations must be set up before controls, because immediate control calls
        // enableActivations, which needs the wake lock to exist.
        Timber.v("service started");

        // load preference
        this.preference = new PreferenceLoader(this);

        // dynamically register BroadcastReceiver
        setupBroadCastReceiver();

        // activations
        setupActivation();

        // controls
        setupControl();

        // Runs last so the notification matches preference.useNotification; on API 26+ its channel
        // must already exist, and the settings activity creates it before starting the service.
        startForeground(R.integer.notification_foreground_id, getForegroundNotification());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound; returning null refuses binding.
        return null;
    }


    /*
    BroadcastReceiver for handling Intent actions sent by
    pressing button on notification bar or notification settings
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs for the two actions registered in setupBroadCastReceiver; any other action
            // falls through both branches and is ignored.
            final String action = intent.getAction();

            if (action.equals(getString(R.string.intent_action_enable))) {
                Timber.v("receive enable intent");
                enableActivations();
            } else if (action.equals(getString(R.string.intent_action_disable))) {
                Timber.v("receive disable intent");
                disableActivations();
            }
        }
    };


    /*
    get the intent listen to incoming broadcasts
     */
    private void setupBroadCastReceiver() {
        Timber.v("setup broadcast receiver");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(this.getString(R.string.intent_action_enable));
        intentFilter.addAction(this.getString(R.string.intent_action_disable));
        // Stays registered for the life of the service and is unregistered in onDestroy; the
        // notification buttons reach the service only through it.
        registerReceiver(receiver, intentFilter);
    }


    /*
    prepare the persistent notification necessary for startForeground()
     */
    private Notification getForegroundNotification() {
        CharSequence notificationTitle = getText(R.string.notification_title);
        CharSequence notificationText = getText(R.string.notification_text);

        // Tapping the body of the notification opens the settings screen.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, new Intent(this, ScreenOffSettings.class), 0);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,
                getString(R.string.notification_channel_id_service))
                .setSmallIcon(R.drawable.ic_phonelink_erase_white_24px)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent);

        // show buttons only useNotification option is true
        if (this.preference.useNotification) {
            // These buttons are the whole notification control; setupNotificationControl itself
            // only logs.
            Intent enableIntent = new Intent();
            enableIntent.setAction(getString(R.string.intent_action_enable));
            // Both broadcast PendingIntents use request code 0 but carry different actions, so the
            // system keeps them as two separate intents instead of reusing one.
            PendingIntent enablePendingIntent = PendingIntent.getBroadcast(this,
                    0,
                    enableIntent,
                    0);
            notificationBuilder.addAction(
                    R.drawable.ic_play_circle_outline_white_24px,
                    getString(R.string.notification_button_enable),
                    enablePendingIntent);

            Intent disableIntent = new Intent();
            disableIntent.setAction(getString(R.string.intent_action_disable));
            PendingIntent disablePendingIntent = PendingIntent.getBroadcast(this,
                    0,
                    disableIntent,
                    0);
            notificationBuilder.addAction(
                    R.drawable.ic_highlight_off_white_24px,
                    getString(R.string.notification_button_disable),
                    disablePendingIntent);
        }

        return notificationBuilder.build();

    }


    /*
    Setup necessary data to enable Activations but DO NOT actually enable it
     */
    private void setupActivation() {

        // setup proximity
        if (this.preference.useProximity) {
            Timber.v("setup proximity activation");
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A PROXIMITY_SCREEN_OFF_WAKE_LOCK turns the screen off while the sensor reports
            // something near, and does nothing until enableActivations acquires it.
            this.wakeLock = pm.newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "screenoff");
        }

        // set up filter screen
        if (this.preference.useFilter) {
            // The overlay is attached here, at setup time, and stays on screen until onDestroy
            // removes it.
            setupFilter();
        }

    }


    /*
    Setup necessary data to enable Controls and enable it if immediateControl option is selected
     */
    private void setupControl() {

        // Immediate control enables activations at once, so it relies on setupActivation having
        // already created the wake lock.
        if (this.preference.useImmediate) {
            setupImmediateControl();
        }

        if (this.preference.useNotification) {
            setupNotificationControl();
        }

        if (this.preference.useVolume) {
            setupVolumeControl();
        }
    }

    private void setupNotificationControl() {
        Timber.v("setup notification control");

    }

    private void setupImmediateControl() {
        Timber.v("setup immediate control");
        enableActivations();
    }


    private boolean isProximityEnabled() {
        if (this.wakeLock != null) {
            return this.wakeLock.isHeld();
        } else {
            return false;
        }
    }


    private void setupVolumeControl() {
        Timber.v("setup volume control");

        // A session with a remote volume provider makes the system send volume key presses to this
        // service instead of changing the stream volume.
        this.mediaSession = new MediaSessionCompat(this, "ScreenOffService");
        // Below API 26 these flags are set by hand; from API 26 the system treats them as always
        // set.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            this.mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        }
        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PLAYING, 0, 0)
                .build();
        this.mediaSession.setPlaybackState(state);

        this.mediaSession.setCallback(new MediaSessionCompat.Callback() {
        });

        // Setup the volume controller that receives the volume key presses
        VolumeProviderCompat myVolumeProvider =
                new VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_RELATIVE, 100, 50) {
                    @Override
                    public void onAdjustVolume(int direction) {
                        // Example: with reverseVolume false, volume down (direction -1) enables
                        // and volume up (+1) disables; a direction of 0 matches neither branch.
                        if (isVolumeEnable(direction)) {
                            Timber.v("vol enable");
                            enableActivations();
                        } else if (isVolumeDisable(direction)) {
                            Timber.v("vol disable");
                            disableActivations();
                        }
                    }
                };
        this.mediaSession.setPlaybackToRemote(myVolumeProvider);
        // Making the session active lets it take the volume keys; it stays active until onDestroy
        // releases it.
        this.mediaSession.setActive(true);
    }


    /**
     * isVolumeDisable mirrors this check, so any nonzero direction satisfies exactly one of the
     * two.
     */
    private boolean isVolumeEnable(int direction) {
        if (!this.preference.reverseVolume) {
            return direction < 0;
        } else {
            return direction > 0;
        }
    }


    private boolean isVolumeDisable(int direction) {
        if (!this.preference.reverseVolume) {
            return direction > 0;
        } else {
            return direction < 0;
        }
    }


    private void setupFilter() {
        // Get WindowManager
        this.windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        int sdkVersion = Build.VERSION.SDK_INT;

        this.overlayView = new View(this);
        // The opacity percentage is scaled to 0..255 with integer division and shifted into the
        // alpha byte over black. Example: 50 gives 127, which makes 0x7F000000, and 100 gives 255,
        // which makes 0xFF000000.
        final int backgroundColor = this.preference.filterOpacity * 255 / 100 << 24 | 0x000000;
        overlayView.setBackgroundColor(backgroundColor);

        // Need to set Width/Height to MATCH_PARENT for showing on full screen
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                sdkVersion >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);

        // This needs the draw-over-apps permission, which the settings screen checks before it
        // starts the service.
        this.windowManager.addView(overlayView, params);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        Timber.v("service destroyed");

        // Matches the registration made in onCreate.
        unregisterReceiver(receiver);

        // release resources used by volume control
        if (this.mediaSession != null) {
            Timber.v("volume control release resources");
            // Releasing the session gives the volume keys back to the system.
            this.mediaSession.release();
            this.mediaSession = null;
        }

        // release resources used by proximity control
        if (this.wakeLock != null) {
            Timber.v("proximity control release resources");
            // Released only when held, because calling release on a lock that is not held throws.
            if (this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
            this.wakeLock = null;
        }

        // release resources used by overlay filter
        if (this.overlayView != null) {
            Timber.v("overlay filter release resources");
            // The view is removed through the same WindowManager that added it; both fields are
            // then cleared.
            this.windowManager.removeView(overlayView);
            this.overlayView = null;
            this.windowManager = null;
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


    /**
     * Only the wake lock is switched here. The isHeld check stops repeated enables from stacking
     * acquires on the reference-counted lock, so a single release undoes it.
     */
    private void enableActivations() {
        // enable wake lock
        if (this.preference.useProximity
                && this.wakeLock != null
                && !this.wakeLock.isHeld()) {
            Timber.v("wake lock acquire");
            // the equivalence of disable proximity sensor
            this.wakeLock.acquire();
        }
    }


    /**
     * Does nothing when no lock exists or none is held.
     */
    private void disableActivations() {
        try {
            // disable wake lock
            if (this.wakeLock != null && this.wakeLock.isHeld()) {
                Timber.v("wake lock release");
                this.wakeLock.release();
            }
        } catch (Throwable e) {
        }
    }
}
