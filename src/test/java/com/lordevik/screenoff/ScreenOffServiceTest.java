/*
 * Robolectric tests that drive ScreenOffService through its stored toggles and check what it
 * leaves behind on the platform: the foreground notification, the proximity wake lock, the media
 * session's volume provider, the overlay window and the registered broadcast receivers. Each test
 * writes its settings through start(), which first clears every toggle, so a test depends only on
 * the keys it names. Wake-lock checks read the lock the shadow power manager saw created last, so
 * after a second start() they follow the newer service. Every broadcast is followed by idling the
 * main looper so the receiver has run before the assertion.
 */
package com.lordevik.screenoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.VolumeProvider;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenOffServiceTest {

    /**
     * The Robolectric application; preferences, broadcasts and the window manager are all reached
     * through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Stores the toggles as the settings screen does, then starts the service. Toggles not named
     * are off.
     */
    private ServiceController<ScreenOffService> start(int opacity, int... on) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        // Resetting all six toggles to false first means a key missing from on stays off, whatever
        // an earlier start() in the same test stored.
        for (int key : new int[]{R.string.pref_key_immediate, R.string.pref_key_volume,
                R.string.pref_key_volume_reverse, R.string.pref_key_notification,
                R.string.pref_key_proximity, R.string.pref_key_filter}) {
            editor.putBoolean(app.getString(key), false);
        }
        for (int key : on) {
            editor.putBoolean(app.getString(key), true);
        }
        // commit() writes synchronously, so the values are stored before the service's onCreate
        // reads them; the opacity is stored even when the filter toggle is off.
        editor.putInt(app.getString(R.string.pref_key_filter_opacity), opacity).commit();
        // Only create() is run; the controller is returned so a test can later call destroy() on
        // the same instance.
        return Robolectric.buildService(ScreenOffService.class).create();
    }

    private static boolean proximityLockHeld() {
        // Null when no wake lock has been created in the test, which counts as not held.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        return lock != null && lock.isHeld();
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // sendBroadcast only queues delivery on the main looper; idling runs the receivers now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> overlays() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Views added through the window manager and not yet removed, in the order they were
        // added.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /** The framework VolumeProvider that the service's media session plays to. */
    private static VolumeProvider volumeProvider(ScreenOffService service) {
        // Both fields are private, so they are read by reflection; the test then calls
        // onAdjustVolume directly, standing in for the volume keys the session receives.
        MediaSessionCompat compat = ReflectionHelpers.getField(service, "mediaSession");
        MediaSession session = (MediaSession) compat.getMediaSession();
        return ReflectionHelpers.getField(session, "mVolumeProvider");
    }

    @Test
    public void foregroundNotificationOpensSettingsAndHasButtonsOnlyWithNotificationControl() {
        ScreenOffService service = start(0, R.string.pref_key_notification).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();

        assertEquals(app.getString(R.string.notification_title),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.notification_text),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_phonelink_erase_white_24px, notification.getSmallIcon().getResId());
        assertEquals(ScreenOffSettings.class.getName(), shadowOf(notification.contentIntent)
                .getSavedIntent().getComponent().getClassName());
        // Exactly two buttons, enable first and disable second; the order is asserted.
        assertEquals(2, notification.actions.length);
        assertEquals(app.getString(R.string.intent_action_enable),
                shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals(app.getString(R.string.intent_action_disable),
                shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());

        // A second service with only the immediate control: its notification's actions are null,
        // not an empty array.
        ScreenOffService quiet = start(0, R.string.pref_key_immediate).get();
        assertNull(shadowOf(quiet).getLastForegroundNotification().actions);
    }

    @Test
    public void notificationButtonsAcquireAndReleaseTheProximityWakeLock() {
        start(0, R.string.pref_key_notification, R.string.pref_key_proximity);
        assertFalse(proximityLockHeld());

        broadcast(app.getString(R.string.intent_action_enable));
        assertTrue(proximityLockHeld());
        // The lock must be the proximity screen-off type; its flags are only reachable through the
        // private mFlags field.
        assertEquals(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                ReflectionHelpers.<Integer>getField(ShadowPowerManager.getLatestWakeLock(), "mFlags").intValue());
        // An action the service does not handle leaves the lock as it was.
        broadcast("com.lordevik.screenoff.OTHER");
        assertTrue(proximityLockHeld());

        broadcast(app.getString(R.string.intent_action_disable));
        assertFalse(proximityLockHeld());
    }

    @Test
    public void volumeDownEnablesVolumeUpDisablesAndReverseSwapsThem() {
        ScreenOffService service = start(0, R.string.pref_key_volume, R.string.pref_key_proximity).get();
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");
        // The session has to be active for the volume provider to be reached.
        assertTrue(session.isActive());
        VolumeProvider provider = volumeProvider(service);

        // -1 (volume down) acquires the lock, 0 changes nothing, and +1 (volume up) releases it.
        provider.onAdjustVolume(-1);
        assertTrue(proximityLockHeld());
        provider.onAdjustVolume(0);
        assertTrue(proximityLockHeld());
        provider.onAdjustVolume(1);
        assertFalse(proximityLockHeld());

        // With the reverse toggle the directions swap: +1 acquires and -1 releases.
        provider = volumeProvider(start(0, R.string.pref_key_volume, R.string.pref_key_volume_reverse,
                R.string.pref_key_proximity).get());
        provider.onAdjustVolume(1);
        assertTrue(proximityLockHeld());
        provider.onAdjustVolume(-1);
        assertFalse(proximityLockHeld());
    }

    @Test
    public void immediateControlHoldsTheWakeLockAtStart() {
        start(0, R.string.pref_key_immediate, R.string.pref_key_proximity);
        // No broadcast or key press happens first: the immediate control alone acquires the lock
        // during create.
        assertTrue(proximityLockHeld());
    }

    @Test
    public void filterAddsAnUntouchableFullScreenOverlayOfTheStoredOpacity() {
        start(50, R.string.pref_key_immediate, R.string.pref_key_filter);
        List<View> views = overlays();
        assertEquals(1, views.size());
        View overlay = views.get(0);
        // Opacity 50 gives alpha 0x7F, that is 127, which equals 50 * 255 / 100 in integer
        // arithmetic, on a black color.
        assertEquals(0x7F000000, ((ColorDrawable) overlay.getBackground()).getColor());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.height);
        // Not touchable means touches pass through the overlay to the windows beneath it.
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);

        // Before API 26 the overlay type is TYPE_PHONE.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is faked to 25; the finally block puts the real value back even if start()
        // throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            start(50, R.string.pref_key_filter);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Index 1 because the first service was never destroyed, so its overlay is still at index
        // 0.
        params = (WindowManager.LayoutParams) overlays().get(1).getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_PHONE, params.type);
    }

    @Test
    public void stopReleasesEverything() {
        // Every toggle is on, so there is a lock, a session, an overlay and receivers to release.
        ServiceController<ScreenOffService> controller = start(50, R.string.pref_key_immediate,
                R.string.pref_key_volume, R.string.pref_key_notification, R.string.pref_key_proximity,
                R.string.pref_key_filter);
        MediaSessionCompat session = ReflectionHelpers.getField(controller.get(), "mediaSession");
        assertTrue(proximityLockHeld());

        controller.destroy();

        assertFalse(proximityLockHeld());
        // The compat session's internal implementation must report itself destroyed.
        assertTrue(ReflectionHelpers.<Boolean>getField(
                ReflectionHelpers.getField(session, "mImpl"), "mDestroyed"));
        assertTrue(overlays().isEmpty());
        // No receivers remain, so the enable broadcast below cannot reacquire the lock.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        broadcast(app.getString(R.string.intent_action_enable));
        assertFalse(proximityLockHeld());
    }
}
