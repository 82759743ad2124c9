/*
 * Drives a torch screen that can light the camera flash steadily, strobe it, or fill the screen
 * with a white image, chosen in a radio group and switched by one toggle button. onCreate checks
 * for a flash, gets the camera either at once or after the runtime permission result, restores the
 * sound setting and wires the listeners. Each toggle click flips isFlashOn and calls
 * turnOnFlashLight or turnOffFlashLight. The on path records the running mode in offId, so the off
 * path undoes that mode even if the radio selection changed in between. The strobe runs on a
 * worker thread that shares the camera and its parameters with the UI thread, and it is stopped by
 * a volatile flag and a join.
 */
package com.belvonor.torch;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * recognise the camera answer.
     */
    private static final int CAMERA_PERMISSION_CODE = 123;
    /**
     * Stays null until openCamera succeeds; until then the LED and strobe paths fail inside their
     * try blocks and show a toast.
     */
    Camera camera = null;
    /**
     * System brightness (0..255) saved by the screen mode below M and written back when that mode
     * is turned off.
     */
    int brightness;
    private ToggleButton buttonToggle;
    /**
     * False means the next toggle click turns the chosen mode on; the LED and strobe on paths
     * reset it to false when the flash cannot be reached.
     */
    private boolean isFlashOn = false;
    RadioGroup radioGroup;
    /**
     * Mode picked in the radio group: 1 LED torch, 2 strobe, 3 white screen; it starts as the LED
     * mode.
     */
    int radioId = 1;
    ImageView imageView;
    /**
     * Mode last turned on (11 LED, 22 strobe, 33 screen), written by turnOnFlashLight and read by
     * turnOffFlashLight, so changing the radio while lit still undoes the mode that is actually
     * running.
     */
    int offId = 11;
    LinearLayout linearLayout;
    SeekBar seekBar;
    /**
     * Gives the seek bar its starting progress, then follows it through the seek bar listener; the
     * strobe worker reads the seek bar directly.
     */
    int freq = 10;
    /**
     * sr and t are the strobe worker and its thread; t is non-null from the start of a strobe
     * until turnOnOff(false) has joined it.
     */
    StroboRunner sr;
    Thread t;
    private int drawableOn;
    private int drawableOff;
    private int volumeOff;
    private int volumeOn;

    /**
     * Name of the private preferences file holding the sound setting under the key "sound" (1 on,
     * 0 off).
     */
    private String MyPREFERENCES = "mypreferences";

    SharedPreferences sharedPreferences;
    CheckBox chek;
    /**
     * Whether clicks play sounds; it stays true when no preference has been saved yet.
     */
    boolean sound=true;
    /**
     * True on Android M and above, where the screen mode skips the brightness changes and only
     * shows the white image.
     */
    boolean buildVersionHigher=false;
    /**
     * Fetched once in openCamera, then changed and reapplied by every flash change, on the UI
     * thread and in the strobe worker.
     */
    Camera.Parameters parameters;
    /**
     * At most one player is held, because each new sound first releases the previous one through
     * stopPlaying.
     */
    private MediaPlayer mp;
    private AdView mAdView;

    /**
     * Last toast shown; each new message cancels it first, so messages replace one another instead
     * of queuing.
     */
    Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // The rating prompt may appear from the fifth launch with no minimum install days; its
        // button callback does nothing.
        AppRate.with(this)
                .setInstallDays(0)
                .setLaunchTimes(5)
                .setRemindInterval(1)
                .setShowLaterButton(true)
                .setDebug(false)
                .setOnClickButtonListener(new OnClickButtonListener() { // callback listener.
                    @Override
                    public void onClickButton(int which) {

                    }
                })
                .monitor();

        // Show a dialog if meets conditions
        AppRate.showRateDialogIfMeetsConditions(this);


        // The banner ad is requested before the flash check, so it loads even on devices that then
        // get the exit dialog.
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        drawableOn = R.drawable.dark_blue_on;
        drawableOff = R.drawable.dark_blue_off;
        volumeOff = R.drawable.ic_volume_off;
        volumeOn = R.drawable.ic_volume_on;


        // Devices without a flash get the exit dialog; show() does not block, so the rest of
        // onCreate still wires the views behind it.
        Boolean isFlashAvailable = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        if (!isFlashAvailable) {

            exitDialog();
        } else {


            // From M on, the camera opens only once permission is granted, possibly later from
            // onRequestPermissionsResult; older versions open it at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                buildVersionHigher=true;
                requestCameraPermission();

            } else {
                openCamera();
            }


        }

        buttonToggle = findViewById(R.id.on_off);
        radioGroup = findViewById(R.id.radio_group);
        imageView = findViewById(R.id.white_image);
        linearLayout = findViewById(R.id.linear_layout);
        chek = findViewById(R.id.volume);

        sharedPreferences = getSharedPreferences(MyPREFERENCES,
                Context.MODE_PRIVATE);

        // A stored 1 turns sound on; any other stored value mutes and checks the box; with nothing
        // stored, sound stays on and the icon is left as laid out.
        if (sharedPreferences.contains("sound")) {
            if (sharedPreferences.getInt("sound", 0) == 1) {
                sound=true;
                chek.setBackgroundResource(volumeOn);

            } else {
                sound=false;
                chek.setChecked(true);
                chek.setBackgroundResource(volumeOff);
            }


        }


        // Only records the choice in radioId; a light that is already on keeps its old mode until
        // toggled off.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                if (sound) {
                    playClickSound();
                }


                if (checkedId == R.id.sos) {
                    radioId = 2;

                } else if (checkedId == R.id.screen) {
                    radioId = 3;

                } else if (checkedId == R.id.led) {
                    radioId = 1;

                }
            }
        });


        seekBar = findViewById(R.id.seekBar);

        // Starts the seek bar at freq (10), which makes the default strobe 20 ms on and 30 ms off.
        seekBar.setProgress(freq);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                freq = progress;


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        // The sound plays before the switch; a SettingNotFoundException from reading the screen
        // brightness is only logged.
        buttonToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sound) {
                    playOnOffSound();
                }
                try {
                    toggle();
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

    }





    // this method will be called to open the camera in your device
    private void openCamera() {

        // Camera.open takes the first back-facing camera; any failure here, including a null from
        // it, ends in the toast and leaves camera or parameters null.
        try {
            camera = Camera.open();
            parameters = camera.getParameters();

        } catch (Exception ex) {

            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(this, "failed to connect to flash light", Toast.LENGTH_SHORT);
            toast.show();

        }
    }


    // this method will be called when the user click on toggle button
    private void toggle() throws Settings.SettingNotFoundException {
        // change the isFlashOn state is it's off turn it on and vice versa
        if (!isFlashOn) {
            // The icon and isFlashOn change before the light is tried; for LED and strobe,
            // turnOnFlashLight reverts both if the flash cannot be reached.
            buttonToggle.setBackgroundResource(drawableOn);
            isFlashOn = true;

            turnOnFlashLight();

        } else {

            buttonToggle.setBackgroundResource(drawableOff);
            isFlashOn = false;

            turnOffFlashLight();

        }
    }

    // a message dialog that will display if the device doesn't support flash light
    private void exitDialog() {

        AlertDialog alert = new AlertDialog.Builder(MainActivity.this).create();
        alert.setTitle("Error !!");
        alert.setMessage("Your device doesn't support flash light!");
        alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        MainActivity.this.finish();
                        System.exit(0);
                    }
                });
        alert.show();
    }


    // when this method called it will turn the phone flash light or screen lighting depending
    // on the user choice
    public void turnOnFlashLight() throws Settings.SettingNotFoundException {


        // Picks the mode from the radio selection current at the click; each case stores an offId
        // so turnOffFlashLight knows what to undo.
        switch (radioId) {

            case 1: {
                try {

                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(parameters);
                    camera.startPreview();
                    // offId is set only after the camera accepts torch mode, so a failure leaves
                    // the previous offId in place.
                    offId = 11;

                } catch (Exception ex) {
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(this, "Failed to connect to flash light", Toast.LENGTH_SHORT);
                    toast.show();
                    isFlashOn = false;
                    buttonToggle.setBackgroundResource(drawableOff);

                }


                break;

            }
            case 2: {
                // Unlike the LED case, offId is set before the try, so it stays 22 even when the
                // flash cannot be reached.
                offId = 22;

                try {

                    // Sets torch mode without startPreview; the worker started by turnOnOff(true)
                    // reapplies the mode and starts the preview on each cycle, and the seek bar is
                    // shown so the rate can be changed while it runs.
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(parameters);
                    seekBar.setVisibility(View.VISIBLE);
                    turnOnOff(true);

                } catch (Exception ex) {
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(this, "Failed to connect to flash light", Toast.LENGTH_SHORT);
                    toast.show();
                    isFlashOn = false;
                    buttonToggle.setBackgroundResource(drawableOff);
                }


                break;


            }

            case 3: {

                // The white image replaces the control layout, and no camera is used, so this mode
                // works even when camera is null.
                imageView.setVisibility(View.VISIBLE);
                linearLayout.setVisibility(View.GONE);

                 if(!buildVersionHigher) {
                     // Saved before it is overwritten, so the off restores it. May throw
                     // SettingNotFoundException, which is why the toggle path declares it.
                     brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                     Settings.System.putInt(getContentResolver(),
                             Settings.System.SCREEN_BRIGHTNESS, 100);
                     android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
                     lp.screenBrightness = 1f;
                     getWindow().setAttributes(lp);
                 }

                offId = 33;


                break;
            }
        }
    }


    // this method will be called when the user choose LED radioButton
    // and if he wants to turn off the LED light

    private void lightOff() {
        // stopPreview ends the preview started by the LED on path once flash mode is off.
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        camera.stopPreview();

    }


    // this method will be called when the user click the button on
    // and if he wants to turn off the flash light


    public void turnOffFlashLight() {


        // Keyed by offId, not radioId, so the mode switched off is the one last switched on.
        switch (offId) {

            case 11: {

                lightOff();


                break;

            }
            case 22: {


                // turnOnOff(false) stops and joins the worker, then calls back into this method
                // while offId is still 22; that inner call finds t null and switches the torch
                // off, and both calls hide the seek bar.
                turnOnOff(false);

                seekBar.setVisibility(View.INVISIBLE);


                break;

            }
            case 33: {


                imageView.setVisibility(View.GONE);
                buttonToggle.setBackgroundResource(drawableOff);
                linearLayout.setVisibility(View.VISIBLE);

                if(!buildVersionHigher) {
                    android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();

                    // Only runs below M, matching the branch in the screen case of
                    // turnOnFlashLight that saved brightness. The window takes 0..1, the system
                    // setting 0..255.
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
                    // Example: a saved system brightness of 128 gives a window brightness of 128 /
                    // 255 ≈ 0.50.
                    lp.screenBrightness = brightness / 255f;
                    getWindow().setAttributes(lp);
                }


                break;

            }

        }

    }


    // this method will play when the user click on on-off button.
    private void playOnOffSound() {

        // Releases any earlier player first, so quick repeated clicks cut the previous sound short
        // instead of stacking players.
        stopPlaying();

        mp = MediaPlayer.create(this, R.raw.on_off);

        mp.start();


    }

    // this method will play whenever the user click on app.
    private void playClickSound() {
        // Same release-then-create order as playOnOffSound, with the click sound.
        stopPlaying();

        mp = MediaPlayer.create(this, R.raw.click);

        mp.start();


    }

    /**
     * Does nothing when no player is held; afterwards mp is null, so a second call also does
     * nothing.
     */
    private void stopPlaying() {
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;

        }
    }

    /** Called when leaving the activity */
    @Override
    public void onPause() {
        // Pauses the ad view while the activity is in the background; onResume resumes it.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    /** Called when returning to the activity */
    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /** Called before the activity is destroyed */
    @Override
    protected void onDestroy() {


        super.onDestroy();

        if (mAdView != null) {
            mAdView.destroy();
        }


        stopPlaying();

        // Stops a running strobe, then releases the camera so other apps can open it. It stays
        // null if opening failed or permission was never granted.
        if (t != null) {
            turnOnOff(false);
        }
        if (camera != null) {
            camera.release();
        }

        radioGroup = null;
        buttonToggle = null;
        imageView = null;
        linearLayout = null;

    }


    //strob for seekbar
    private void turnOnOff(boolean onOff) {




        // Example: freq 10 becomes 11, which is not 0, so freq goes back to 10 and a new worker
        // thread starts.
        freq = freq + 1;


        if (onOff) {

            if (freq == 0) {

                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

            } else {
                freq = freq - 1;
                sr = new StroboRunner();
                t = new Thread(sr);
                t.start();
                return;
            }
        }

        if (!onOff) {

            if (t != null) {

                // The worker reads this volatile flag only at the top of its loop, so the join
                // below can wait up to one on-off cycle, about 50 ms at progress 10.
                sr.stopRunning = true;
                // Waits for the strobe's last cycle, so that it cannot light the torch again
                // after the off below.
                try {
                    t.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                t = null;
                turnOffFlashLight();
                return;

            } else {
                // Reached when no strobe thread exists: sets flash mode off, which the two camera
                // calls below then apply.
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
        }

        camera.setParameters(parameters);
        camera.startPreview();
    }

    //the strob code
    private class StroboRunner implements Runnable {
        /**
         * Worker that pulses the torch on the shared camera until stopRunning is set; freq is a
         * snapshot of the progress, taken again when run starts.
         */
        int freq = seekBar.getProgress();
        volatile boolean stopRunning = false;

        @Override
        public void run() {
            this.freq = seekBar.getProgress();

            try {

                // Progress is read again on each pass, so moving the seek bar changes the rate
                // without restarting the thread.
                while (stopRunning == false) {


                    // At progress 0 there is no sleep, so the loop keeps reapplying torch mode
                    // without pause until stopped.
                    if (seekBar.getProgress() == 0) {// progress 0: keep the light steadily on

                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(parameters);
                        camera.startPreview();
                    } else {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(parameters);
                        camera.startPreview();

                        // Example at progress 10: 20 ms on and 30 ms off, a 50 ms cycle or 20
                        // flashes per second; each sleep uses the progress read at that moment.
                        Thread.sleep(seekBar.getProgress() * 2);//keep light on for progress * 2 ms

                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(parameters);
                        camera.startPreview();



                        Thread.sleep(seekBar.getProgress() * 3);//keep light off for progress * 3 ms
                    }
                }


            } catch (Throwable t) {
            }
        }
    }



    //close method
    public void close(View view) {
        // Only finishes the activity; the camera and any running strobe are released later in
        // onDestroy.
        finish();
    }


    //sound
    public void enableDisableSound(View view) {

        // The click has already flipped the box when this runs, and checked means muted: unchecked
        // stores 1 and turns sound on, checked stores 0, matching how onCreate restores it.
        if (!chek.isChecked()) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("sound", 1);
            editor.commit();
            sound=true;
            chek.setBackgroundResource(volumeOn);

        } else {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("sound", 0);
            sound=false;
            editor.commit();
            chek.setBackgroundResource(volumeOff);


        }
    }

    //camera permession
    private void requestCameraPermission() {
// Check whether camera permission is granted
        if (ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            openCamera();

        } else {
// Call permission result onRequestPermissionsResult method
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {

            }
            // The answer arrives later in onRequestPermissionsResult; until it is granted camera
            // stays null, so LED and strobe attempts show the failure toast.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_CODE);

        }
    }

    /**
     * An empty grantResults, as when the request is interrupted, counts as a denial; only a grant
     * opens the camera, and after a denial only the screen mode can light.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
// Check for CAMERA_PERMISSION_CODE
        if (requestCode == CAMERA_PERMISSION_CODE) {
// Check whether permission is granted or not.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(this, "Permission granted now you can use the flash light.", Toast.LENGTH_LONG);
                toast.show();
                openCamera();
            } else {
// Permission Denied
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(this, "Oops you just denied the permission Torch require camera permission to use flash light ", Toast.LENGTH_LONG);
                toast.show();
            }

        }


    }

}
