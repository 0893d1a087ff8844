/*
 * Robolectric tests for the ScreenOffSettings activity: starting from the launcher intent, the
 * opacity dialog preference, and the checks the floating action button makes before it starts
 * ScreenOffService. Toggles are changed through the preference widgets with check(), as a user
 * would, and snackbar text is read after idling the main looper. Overlay permission is switched
 * with ShadowSettings.setCanDrawOverlays, which lets a test walk the button through each refusal
 * and then the start. The button's checks run in a fixed order: at least one control, then an
 * activation, then overlay permission; only when all pass is the service started and the activity
 * finished.
 */
package com.lordevik.screenoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ScreenOffSettingsTest {

    /**
     * The Robolectric application, used to read started and stopped services and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app as the launcher does, from the manifest's MAIN/LAUNCHER activity. */
    private ScreenOffSettings launch() {
        // The intent is resolved from the manifest, so launch fails if ScreenOffSettings is not
        // the MAIN/LAUNCHER activity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start, resume and makes the activity visible; idling afterwards
        // runs work it posted.
        ScreenOffSettings activity = Robolectric.buildActivity(ScreenOffSettings.class, launcher)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static PreferenceFragment fragment(Activity activity) {
        // The settings fragment is looked up by its container id, settings_layout.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_layout);
    }

    /** Sets a toggle as a user does on the preference screen. */
    private static void check(Activity activity, int key, boolean checked) {
        ((CheckBoxPreference) fragment(activity).findPreference(activity.getString(key))).setChecked(checked);
    }

    private static String snackbar(Activity activity) {
        // The snackbar is shown through posted work, so the looper is idled first; null means no
        // snackbar view exists.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void startsFromLauncherWithToolbarSettingsAndFab() {
        ScreenOffSettings activity = launch();

        assertNotNull(activity.getSupportActionBar());
        assertEquals(activity.getString(R.string.app_name), ((android.support.v7.widget.Toolbar)
                activity.findViewById(R.id.toolbar)).getTitle().toString());
        for (int key : new int[]{R.string.pref_key_immediate, R.string.pref_key_volume,
                R.string.pref_key_volume_reverse, R.string.pref_key_notification,
                R.string.pref_key_proximity, R.string.pref_key_filter, R.string.pref_key_filter_opacity}) {
            assertNotNull(fragment(activity).findPreference(activity.getString(key)));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        // Launching the settings stops any running ScreenOffService, and that stop is what this
        // checks.
        assertEquals(ScreenOffService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The service's notification channel exists once the activity is launched.
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(app.getString(R.string.notification_channel_id_service)));
    }

    @Test
    public void opacityDialogShowsStoredValueFollowsThumbAndSavesOnlyOnOk() {
        ScreenOffSettings activity = launch();
        PreferenceFragment fragment = fragment(activity);
        String key = activity.getString(R.string.pref_key_filter_opacity);
        SeekBarDialogPreference opacity = (SeekBarDialogPreference) fragment.findPreference(key);

        opacity.performClick(fragment.getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar seekBar = dialog.findViewById(R.id.seekbar_dialog_seekbar);
        TextView message = dialog.findViewById(R.id.seekbar_dialog_summary);
        // 80 is shown with no value written by this test, so it comes from the preference's
        // default.
        assertEquals(80, seekBar.getProgress());
        assertEquals("Opacity: 80", message.getText().toString());
        // Moving the thumb updates the dialog message at once but does not store anything.
        seekBar.setProgress(30);
        assertEquals("Opacity: 30", message.getText().toString());
        // OK stores the thumb value; after idling, both the stored int and the summary read 30.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, PreferenceManager.getDefaultSharedPreferences(app).getInt(key, -1));
        assertEquals("Opacity: 30", opacity.getSummary().toString());

        opacity.performClick(fragment.getPreferenceScreen());
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        seekBar = dialog.findViewById(R.id.seekbar_dialog_seekbar);
        assertEquals(30, seekBar.getProgress());
        seekBar.setProgress(10);
        // Cancel discards the thumb value 10: the stored value, the summary and the next dialog
        // all stay at 30.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, PreferenceManager.getDefaultSharedPreferences(app).getInt(key, -1));
        assertEquals("Opacity: 30", opacity.getSummary().toString());
        opacity.performClick(fragment.getPreferenceScreen());
        assertEquals(30, ((SeekBar) ShadowDialog.getLatestDialog()
                .findViewById(R.id.seekbar_dialog_seekbar)).getProgress());
    }

    @Test
    public void fabAsksForAControlThenAnActivationThenThePermissionThenStartsTheService() {
        ScreenOffSettings activity = launch();
        View fab = activity.findViewById(R.id.fab);
        // Every control and activation toggle is turned off here.
        check(activity, R.string.pref_key_immediate, false);
        check(activity, R.string.pref_key_volume, false);
        check(activity, R.string.pref_key_notification, false);
        // Reverse volume alone is no control.
        check(activity, R.string.pref_key_volume_reverse, true);
        check(activity, R.string.pref_key_proximity, false);
        check(activity, R.string.pref_key_filter, false);

        fab.performClick();
        // With no control left, the first refusal is the zero-control snackbar.
        assertEquals(activity.getString(R.string.snackbar_zero_control), snackbar(activity));

        // Volume now counts as a control, but with proximity and filter both off the activation
        // check refuses.
        check(activity, R.string.pref_key_volume, true);
        fab.performClick();
        assertEquals(activity.getString(R.string.snackbar_zero_activation), snackbar(activity));

        check(activity, R.string.pref_key_filter, true);
        // Without overlay permission the button asks for it with ScreenOffSettings.REQUEST_CODE,
        // and no service is started.
        ShadowSettings.setCanDrawOverlays(false);
        fab.performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals(ScreenOffSettings.REQUEST_CODE, request.requestCode);
        assertNull(shadowOf(app).getNextStartedService());

        // Once permission is granted, the same button press starts the service and finishes the
        // activity.
        ShadowSettings.setCanDrawOverlays(true);
        fab.performClick();
        assertEquals(ScreenOffService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFromPermissionScreenStartsServiceOnlyWhenGranted() {
        ScreenOffSettings activity = launch();
        ShadowSettings.setCanDrawOverlays(false);
        activity.findViewById(R.id.fab).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();

        // Both returns pass RESULT_CANCELED; the outcome depends only on whether overlays may be
        // drawn at that moment.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        // Still without permission, the user sees the missing-permission snackbar and the activity
        // stays open.
        assertEquals(activity.getString(R.string.snackbar_missing_overlay_permission), snackbar(activity));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(activity.isFinishing());

        ShadowSettings.setCanDrawOverlays(true);
        // With permission granted meanwhile, the same cancelled result now starts the service and
        // finishes the activity.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(ScreenOffService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
