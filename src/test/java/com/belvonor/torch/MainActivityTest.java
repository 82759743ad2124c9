/*
 * Drives MainActivity through its buttons under Robolectric and checks the camera flash
 * parameters, view visibility, background drawables, toasts, dialogs, sounds and stored
 * preferences that result. Before each test, device() gives the device a flash and camera
 * permission, lets every MediaPlayer find media info, and records each player the activity creates
 * into players. The tests read the activity's package-level fields camera, t and sound directly,
 * so those names must stay visible to this package.
 */
package com.belvonor.torch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;

import hotchemi.android.rate.AppRate;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    /**
     * Shadows of every MediaPlayer made during one test, in creation order; JUnit builds a new
     * test instance per test, so the list starts empty each time.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Flash is present by default; noFlashShowsTheErrorDialog turns it off again before
        // starting the activity.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Answers every data source with default media info, so players built from raw sound
        // resources can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // AppRate keeps its singleton, with an earlier test's context, across tests.
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // The field is static, so set is given a null target; nulling it makes AppRate build a
        // fresh instance with this test's context.
        singleton.set(null, null);
    }

    private static MainActivity start() {
        // setup() runs create, start and resume, so each call yields a new, fully shown activity.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static String flashMode(MainActivity activity) {
        // Needs a non-null camera, so only tests that have the camera permission call it.
        return activity.camera.getParameters().getFlashMode();
    }

    private static int image(View view) {
        // Gives the drawable resource id the background was inflated from, for comparison with
        // R.drawable ids.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void startShowsTheMainScreen() {
        // Resolving the launcher intent proves the manifest declares MainActivity as the launch
        // screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        for (int id : new int[] {R.id.on_off, R.id.led, R.id.sos, R.id.screen, R.id.volume, R.id.adView}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // The speed bar stays hidden until strobe mode is switched on, as the strobe test shows.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.seekBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.white_image).getVisibility());
        assertNotNull(activity.camera);
    }

    @Test
    public void noFlashShowsTheErrorDialog() {
        // Must run before start(), since the activity reads the flash feature while it starts up.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Error !!", shadowOf(dialog).getTitle());
        assertEquals("Your device doesn't support flash light!", shadowOf(dialog).getMessage());
    }

    @Test
    public void permissionGrantedAtRuntimeOpensTheCamera() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MainActivity activity = start();
        assertNull(activity.camera);
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Granted before the callback so the camera can really be opened when the activity reacts
        // to it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric records the permission request but never answers it, so the test delivers
        // the result itself.
        activity.onRequestPermissionsResult(123, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission granted now you can use the flash light.", ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.camera);
    }

    @Test
    public void withoutCameraTheTorchRollsBack() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MainActivity activity = start();
        activity.onRequestPermissionsResult(123, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Oops you just denied"));
        for (int i = 0; i < 2; i++) {  // the second click is an on again, not an off
            click(activity, R.id.on_off);
            assertEquals("Failed to connect to flash light", ShadowToast.getTextOfLatestToast());
            // Each failed switch-on leaves the button on its off image, so the next click tries to
            // switch on again.
            assertEquals(R.drawable.dark_blue_off, image(activity.findViewById(R.id.on_off)));
        }
    }

    @Test
    public void ledTorchTurnsOnAndOff() {
        MainActivity activity = start();
        click(activity, R.id.on_off);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode(activity));
        assertTrue(shadowOf(activity.camera).isPreviewing());
        assertEquals(R.drawable.dark_blue_on, image(activity.findViewById(R.id.on_off)));
        click(activity, R.id.on_off);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode(activity));
        assertFalse(shadowOf(activity.camera).isPreviewing());
        assertEquals(R.drawable.dark_blue_off, image(activity.findViewById(R.id.on_off)));
    }

    private static Set<String> modesSeen(MainActivity activity) throws InterruptedException {
        Set<String> seen = new HashSet<>();
        // Samples the flash mode about every millisecond for 300 ms while the strobe thread
        // changes it, keeping the distinct modes seen.
        for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; Thread.sleep(1)) {
            seen.add(flashMode(activity));
        }
        seen.remove(null);  // Parameters.set removes the key before it puts the new value
        return seen;
    }

    @Test
    public void strobeFlashesAtTheSeekBarSpeedAndStops() throws InterruptedException {
        MainActivity activity = start();
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        click(activity, R.id.sos);
        click(activity, R.id.on_off);
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        // Seeing both torch and off within 300 ms shows the light is flashing at the default
        // speed.
        assertEquals(2, modesSeen(activity).size());
        seekBar.setProgress(0);
        // Gives the running strobe thread time to take up the new progress before sampling starts.
        Thread.sleep(100);
        // At progress 0 only torch is seen, so the light stays on steadily.
        assertEquals(Set.of(Camera.Parameters.FLASH_MODE_TORCH), modesSeen(activity));
        for (int i = 0; i < 10; i++) {  // the last cycle of a steady strobe must not light it again
            if (i > 0) {
                click(activity, R.id.on_off);
            }
            // Taken before the off click, because switching off can leave t null.
            Thread strobe = activity.t;
            click(activity, R.id.on_off);
            // The thread is already dead when the click returns, so switching off waits for the
            // strobe to end; repeating ten times makes a late relight more likely to show.
            assertFalse(strobe.isAlive());
            assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode(activity));
        }
        // The speed bar hides again once the strobe is off.
        assertEquals(View.INVISIBLE, seekBar.getVisibility());
    }

    @Test
    public void screenLightCoversTheControlsAndRestores() {
        MainActivity activity = start();
        click(activity, R.id.screen);
        click(activity, R.id.on_off);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.white_image).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.linear_layout).getVisibility());
        // The on/off button is still shown while the control row is gone, so the screen light can
        // be switched off.
        assertTrue(activity.findViewById(R.id.on_off).isShown());
        click(activity, R.id.on_off);
        assertEquals(View.GONE, activity.findViewById(R.id.white_image).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_layout).getVisibility());
    }

    @Test
    public void screenLightBelowMRestoresTheBrightness() throws Exception {
        // A stored system brightness of 40, out of the 0 to 255 range, that the light must bring
        // back.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 40);
        int sdk = Build.VERSION.SDK_INT;
        // Pretends to run on API 22 to reach the pre-M branch; the finally block restores it so
        // later tests in this process see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            MainActivity activity = start();
            click(activity, R.id.screen);
            click(activity, R.id.on_off);
            // Full window brightness, 1f, while the screen light is on.
            assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0);
            click(activity, R.id.on_off);
            assertEquals(40, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
            // Switching off brings back 40 in settings and 40 / 255, about 0.157, for the window.
            assertEquals(40 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void offUndoesTheModeThatWasSwitchedOn() {
        MainActivity activity = start();
        click(activity, R.id.on_off);
        // The mode changes to strobe while the LED torch is still on.
        click(activity, R.id.sos);
        click(activity, R.id.on_off);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode(activity));
        assertFalse(shadowOf(activity.camera).isPreviewing());
        // Switching off turned off the LED torch that was lit, and no strobe thread was left
        // behind.
        assertNull(activity.t);
    }

    @Test
    public void soundsPlayOnToggleAndModeChange() {
        MainActivity activity = start();
        click(activity, R.id.on_off);
        click(activity, R.id.sos);
        // One player for the toggle sound, then one for the mode click, in that order.
        assertEquals(2, players.size());
        assertEquals(R.raw.on_off, players.get(0).getSourceResId());
        assertEquals(R.raw.click, players.get(1).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
    }

    @Test
    public void soundSettingIsStoredAndRestored() {
        MainActivity activity = start();
        click(activity, R.id.volume);
        assertFalse(activity.sound);
        // Stores 0 under "sound"; the default of -1 tells a missing key from a stored one.
        assertEquals(0, app.getSharedPreferences("mypreferences", 0).getInt("sound", -1));
        assertEquals(R.drawable.ic_volume_off, image(activity.findViewById(R.id.volume)));
        click(activity, R.id.on_off);
        // With sound off, switching on creates no player at all.
        assertTrue(players.isEmpty());

        // A new activity reads the stored setting back and shows the muted icon.
        activity = start();
        assertFalse(activity.sound);
        assertEquals(R.drawable.ic_volume_off, image(activity.findViewById(R.id.volume)));
        click(activity, R.id.volume);
        assertTrue(activity.sound);
        assertEquals(1, app.getSharedPreferences("mypreferences", 0).getInt("sound", -1));
        assertEquals(R.drawable.ic_volume_on, image(activity.findViewById(R.id.volume)));
    }

    @Test
    public void closeFinishes() {
        MainActivity activity = start();
        ArrayList<View> close = new ArrayList<>();
        // Looks up the view in the activity's window whose text matches Close and clicks the first
        // one found.
        activity.getWindow().getDecorView().findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_TEXT);
        close.get(0).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratePromptShowsFromTheFifthLaunch() {
        for (int i = 0; i < 4; i++) {
            // Four launches show no rating prompt.
            start();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        start();
        // The fifth launch shows it.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void adLoadsAndLeavingReleasesTheCamera() {
        // Runs the whole lifecycle up to destroy before checking.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy().get();
        // The stub AdView shows "Ad" only after loadAd, so this proves an ad was requested.
        assertEquals("Ad", ((android.widget.TextView) activity.findViewById(R.id.adView)).getText().toString());
        // The camera field is still set after destroy, and the camera it holds has been released.
        assertTrue(shadowOf(activity.camera).isReleased());
    }
}
