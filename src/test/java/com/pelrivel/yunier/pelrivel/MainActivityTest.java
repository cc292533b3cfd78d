/*
 * Runs MainActivity under Robolectric and checks what a user sees and what the device is told to
 * do: flash modes, labels and colours, notifications, dialogs, window brightness, sound and wake
 * lock. FlashLog replaces Robolectric's camera for every test, so each Camera built by the app,
 * including the one held by Torch, records the flash mode it is given and the clock time. setUp
 * clears that shared record and sends a sticky battery broadcast before any launch, so the
 * activity reads fixed battery values. Each test then launches the activity, with or without the
 * camera permission, and acts through clicks or lifecycle calls.
 */
package com.pelrivel.yunier.pelrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.FlashLog.class)
public class MainActivityTest {

    /** Robolectric's camera, logging each flash mode set and when. */
    @Implements(Camera.class)
    public static class FlashLog extends ShadowCamera {
        /**
         * These lists are static because the Camera is opened inside the app, where a test cannot
         * reach it. They outlive each test, so setUp has to clear them.
         */
        static List<String> modes = new ArrayList<>();
        static List<Long> times = new ArrayList<>();
        /**
         * Holds whichever Camera got parameters most recently, so a test can later ask Robolectric
         * whether that exact camera was released.
         */
        static Camera last;
        @RealObject Camera real;

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            // Calling super first keeps Robolectric's own handling of the parameters, so Torch's
            // next getParameters still works.
            super.setParameters(parameters);
            last = real;
            modes.add(parameters.getFlashMode());
            // Robolectric's clock only moves when SystemClock.sleep is called, so the gap between
            // two entries equals the sleep Torch made between those flash-mode changes.
            times.add(SystemClock.uptimeMillis());
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Clear the static record before each test, so earlier tests' entries do not shift the
        // indexes the assertions use.
        FlashLog.modes.clear();
        FlashLog.times.clear();
        FlashLog.last = null;
        // The host's setup: media for the click, the network permissions a device grants at install.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Battery temperature comes in tenths of a degree Celsius, so 312 is 31.2°C. The tests
        // expect "31°C", and 31.2 × 9/5 + 32 = 88.16, shown as "88°F".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 57).putExtra("temperature", 312));
    }

    private void launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and visible. Idling the main
        // looper afterwards runs whatever the activity posted while it started.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void launchWithCamera() {
        // The permission is granted before launch, so the activity finds it at creation and does
        // not ask for it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        launch();
    }

    private TextView text(int id) {
        return (TextView) activity.findViewById(id);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void clickSos() {
        ArrayList<View> found = new ArrayList<>();
        // The SOS button is found by its text, "SOS", and not by an id. get(0) throws if no view
        // shows that text.
        activity.getWindow().getDecorView().findViewsWithText(found, "SOS", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(app.NOTIFICATION_SERVICE);
    }

    @Test
    public void launchShowsOffAndBattery() {
        launch();
        assertEquals("OFF", text(R.id.on_off).getText().toString());
        assertEquals(Color.RED, text(R.id.on_off).getCurrentTextColor());
        assertEquals("   57%", text(R.id.bar).getText().toString());
        assertEquals("   31°C", text(R.id.temp_button).getText().toString());
        // This only works if the test application is the manifest's AnalyticsApplication. "&cd" is
        // the screen name the tracker last sent.
        assertEquals("Linterna Home", ((AnalyticsApplication) app).getDefaultTracker().get("&cd"));
    }

    @Test
    public void cameraPermissionIsRequestedAndGrantMakesTorch() {
        launch();
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Still null here, because without the permission no camera has been given parameters yet.
        assertNull(FlashLog.last);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not deliver permission results, so the test calls the callback itself,
        // with request code 1 and a grant.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        click(R.id.pelrivel_on_off);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, FlashLog.modes.get(0));
    }

    @Test
    public void rationaleDialogYesRequestsPermission() {
        // With a rationale required, the activity shows its explanation dialog and waits. It asks
        // for the permission only after Yes.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        launch();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.strtitlepermi), shadowOf(dialog).getTitle().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The request follows the click through the main looper, so the looper must be idled
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void torchButtonLightsAndDarkensFlash() {
        launchWithCamera();
        click(R.id.pelrivel_on_off);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, FlashLog.modes.get(0));
        assertEquals("ON", text(R.id.on_off).getText().toString());
        assertEquals(Color.GREEN, text(R.id.on_off).getCurrentTextColor());
        // The screen-light button stays disabled while the flash torch is lit, and is enabled
        // again once it is off.
        assertFalse(activity.findViewById(R.id.screen_b).isEnabled());
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        click(R.id.pelrivel_on_off);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, FlashLog.modes.get(1));
        assertEquals("OFF", text(R.id.on_off).getText().toString());
        assertEquals(Color.RED, text(R.id.on_off).getCurrentTextColor());
        assertTrue(activity.findViewById(R.id.screen_b).isEnabled());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void sosFlashesMorseAndEndsOff() {
        launchWithCamera();
        clickSos();
        // Nine flashes, each made of one torch and one off setting, give 18 entries in strict
        // alternation.
        assertEquals(18, FlashLog.modes.size());
        for (int i = 0; i < 9; i++) {
            assertEquals(Camera.Parameters.FLASH_MODE_TORCH, FlashLog.modes.get(2 * i));
            assertEquals(Camera.Parameters.FLASH_MODE_OFF, FlashLog.modes.get(2 * i + 1));
        }
        // Using Torch's UNIT of 200 ms: the first dot is lit for 200 ms. Entries 6 and 7 belong to
        // flash i = 3, where i / 3 == 1, so that dash is lit for 600 ms. The last flash, i = 8, is
        // a dot again at 200 ms.
        long shortMark = FlashLog.times.get(1) - FlashLog.times.get(0);
        long longMark = FlashLog.times.get(7) - FlashLog.times.get(6);
        assertTrue(shortMark > 0 && longMark > shortMark);
        assertEquals(shortMark, (long) (FlashLog.times.get(17) - FlashLog.times.get(16)));
    }

    @Test
    public void sosWithTorchLitOnlyTurnsItOff() {
        launchWithCamera();
        click(R.id.pelrivel_on_off);
        clickSos();
        // Only the first click's torch entry and one off entry: with the torch already lit, SOS
        // switches it off and flashes nothing.
        assertEquals(2, FlashLog.modes.size());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, FlashLog.modes.get(1));
    }

    @Test
    public void screenLightTurnsWhiteAndBack() {
        launch();
        // All of these controls must hide while the screen is the light, and show again
        // afterwards.
        int[] controls = new int[]{R.id.pelrivel_on_off, R.id.on_off, R.id.bar, R.id.temp_button, R.id.bat_icon, R.id.sound};
        click(R.id.screen_b);
        // A brightness of 1f is the window's full-brightness override. BRIGHTNESS_OVERRIDE_NONE
        // hands brightness back to the system.
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(Color.WHITE, ((ColorDrawable) activity.findViewById(R.id.pantalla).getBackground()).getColor());
        for (int id : controls) {
            assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
        }
        click(R.id.screen_b);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.getWindow().getAttributes().screenBrightness, 0f);
        for (int id : controls) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // After the screen light ends, the sound-on icon is visible and its muted twin is hidden,
        // so the unmuted state is shown.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.soundOff).getVisibility());
    }

    @Test
    public void muteIsKeptAcrossRestarts() {
        launch();
        click(R.id.sound);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.soundOff).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.sound).getVisibility());
        // Left volume 0 is how the click's player is silenced. After a full destroy and relaunch
        // it must still be 0, so mute has to be stored beyond the activity instance.
        assertEquals(0f, shadowOf(activity.mediaPlayer).getLeftVolume(), 0f);
        controller.pause().stop().destroy();
        launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.soundOff).getVisibility());
        assertEquals(0f, shadowOf(activity.mediaPlayer).getLeftVolume(), 0f);
    }

    @Test
    public void temperatureSwitchesBetweenCelsiusAndFahrenheit() {
        launch();
        click(R.id.temp_button);
        assertEquals("   88°F", text(R.id.temp_button_F).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.temp_button).getVisibility());
        click(R.id.temp_button_F);
        assertEquals("   31°C", text(R.id.temp_button).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.temp_button).getVisibility());
    }

    @Test
    public void comingBackMakesTorchAgainAndBackReleasesAll() {
        launchWithCamera();
        controller.pause().stop();
        // A stop followed by a restart must produce a working torch again. FlashLog.last then
        // points to the camera configured after the restart.
        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.pelrivel_on_off);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, FlashLog.modes.get(FlashLog.modes.size() - 1));
        Camera second = FlashLog.last;

        activity.onBackPressed();
        assertTrue(shadowOf(second).isReleased());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        // Back must undo every registration: the battery receiver, the ongoing notification, the
        // camera and the wake lock.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void olderSdkBackFreesWakeLock() {
        int sdk = Build.VERSION.SDK_INT;
        // With SDK 22 the activity starts without asking for runtime permissions. The finally
        // block restores the real level even if launch throws, so later tests see it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            launch();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        activity.onBackPressed();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void tapsWithoutPermissionAskForItAgain() {
        launch();
        // The rationale is switched on only after launch, so each of the two taps, torch and SOS,
        // opens its own dialog and the torch stays off.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        click(R.id.pelrivel_on_off);
        clickSos();
        assertEquals(2, ShadowAlertDialog.getShownDialogs().size());
        assertEquals("OFF", text(R.id.on_off).getText().toString());
    }

    @Test
    public void screenTorchFailureLeavesItOffAndOffRestoresScreen() {
        ScreenTorch screen = Robolectric.buildActivity(ScreenTorch.class).setup().get();
        // Before any content view is set, this call must leave the screen light off rather than
        // throw.
        screen.ScreenTorch();
        assertFalse(screen.isScreenOn());
        screen.setContentView(R.layout.activity_main);
        // With the layout set, the screen light comes on, and ScreenTorchAutomatic must hand
        // brightness back and replace the white colour background.
        screen.ScreenTorch();
        screen.ScreenTorchAutomatic();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, screen.getWindow().getAttributes().screenBrightness, 0f);
        assertFalse(screen.findViewById(R.id.pantalla).getBackground() instanceof ColorDrawable);
    }

    @Test
    public void backWithoutPermissionFinishes() {
        launch();
        activity.onBackPressed();
        // Without the camera permission, back still finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
