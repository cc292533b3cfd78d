/*
 * Main flashlight screen: a tap on the central button toggles a Torch, plays a click and shows an
 * ongoing notification while it is lit. A battery receiver keeps the level and temperature labels
 * current, and tapping the temperature switches it between Celsius and Fahrenheit. The
 * screen-light mode whitens the layout at full window brightness and hides the other controls.
 * From Marshmallow on, a Torch is made only after the camera permission is granted. The torch,
 * wake lock, receiver and ads follow the activity lifecycle, and the mute choice is saved to
 * shared preferences and read back on start.
 */
package com.pelrivel.yunier.pelrivel;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tappx.TAPPXAdBanner;

import org.codechimp.apprater.AppRater;

public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Null until initTorch succeeds, and set back to null whenever onBackPressed, onStop or
     * onDestroy releases it.
     */
    private Torch torch;
    /**
     * Screen-light state shared by ScreenTorch, ScreenTorchAutomatic and isScreenOn; it starts
     * false.
     */
    private boolean on;
    ImageButton SoundON, SoundOff;
    ImageButton btn;
    public ScreenTorch screentorch;
    ImageView bat_icon;
    ImageView temp_icon;
    ImageButton screen_button;
    /**
     * batTemp and batLevel stay null until mBatInfoReceiver binds them; batTempF is bound in
     * onCreate.
     */
    Button batTemp, batLevel, batTempF;
    MediaPlayer mediaPlayer;
    TextView on_off;
    /**
     * Battery temperature in degrees Celsius, written by the receiver and read by ToastButton for
     * both units.
     */
    float temp;
    Context context;
    String random;
    private PowerManager.WakeLock wakeLock;
    private Tracker mTracker;
    private NotificationManager notificationManager;
    private static final int NOTIFICATION_ID = 1;
    private AdView mAdView;
    private PublisherAdView adBanner = null;
    /**
     * ActiveSoundSave holds the mute choice as a code, 3 for sound on and 4 for muted, and
     * savePreference stores it.
     */
    int ActiveSound, ActiveSoundSave;
    public static final String PREF_NAME = "IdentImagePref";
    SharedPreferences sharedPreferences;
    /**
     * Sound code read back by RestorePreference; it is 0 when nothing was saved, which onStart
     * treats as sound on.
     */
    int pref;
    boolean prefSaved;
    int pref2;
    private static final int REQUEST_CAMERA_FLASH = 1;
    /**
     * Used only by verifyStoragePermissions; checkPermission asks for the camera permission alone.
     */
    private static String[] PERMISSIONS_CAMERA = {android.Manifest.permission.CAMERA, android.Manifest.permission.FLASHLIGHT};

    /**
     * Binds the views with the label on off and the mute icon hidden, registers the battery
     * receiver, loads the banner, takes the wake lock, sets up the rating prompt and tracker, then
     * tries to create the torch.
     */
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SoundON = (ImageButton) findViewById(R.id.sound);
        SoundOff = (ImageButton) findViewById(R.id.soundOff);
        SoundOff.setVisibility(View.INVISIBLE);
        SoundON.setVisibility(View.VISIBLE);
        batTempF = (Button) findViewById(R.id.temp_button_F);
        batTempF.setVisibility(View.INVISIBLE);
        bat_icon = (ImageView) findViewById(R.id.bat_icon);
        temp_icon = (ImageView) findViewById(R.id.temp_icon);
        screen_button = (ImageButton) findViewById(R.id.screen_b);
        btn = (ImageButton) findViewById(R.id.pelrivel_on_off);
        on_off = (TextView) findViewById(R.id.on_off);
        on_off.setText(getResources().getString(R.string.off));
        on_off.setTextColor(Color.RED);
        // The one click clip for the torch buttons; the mute setting works by changing its volume.
        mediaPlayer = MediaPlayer.create(this, R.raw.click_on_off);
        btn.setOnClickListener(this);
        // The battery broadcast is sticky, so the current values arrive right away; the receiver
        // is unregistered in onBackPressed.
        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("2B0937459BD51EE6D2D0C1233825C67F")
                .build();
        mAdView.loadAd(adRequest);
        // Create an ad.
        mAdView = new AdView(this);
        // From here mAdView refers to this new view rather than the one in the layout, so the
        // pause, resume and destroy calls reach this instance.
        mAdView.setAdSize(AdSize.SMART_BANNER);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Partial wake lock keeps the CPU running while the torch is on. It is acquired here and
        // again after initTorch on older SDKs, and released in onBackPressed, onStop and
        // onDestroy; it is not reference counted, so one release frees it however often it was
        // acquired.
        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pelrivel");
        this.wakeLock.setReferenceCounted(false);
        this.wakeLock.acquire();

        AppRater.setNumDaysForRemindLater(4);
        AppRater.setNumLaunchesForRemindLater(15);
        AppRater.setLightTheme();
        AppRater.app_launched(this);

        // Get the NotificationManager
        this.notificationManager = (NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE);

        // Throws ClassCastException unless the running Application is an AnalyticsApplication.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();


        // On Marshmallow and later the torch is made here only if the permission is already held;
        // otherwise onRequestPermissionsResult makes it later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean result = checkPermission(MainActivity.this);
            if (result) {
                // On failure initTorch has already shown the error and finished the activity.
                if (!initTorch()) return;
            }
        } else {
            if (this.torch == null) {
                if (initTorch()) {
                    // Being non-counted, this second acquire adds no extra hold on the lock.
                    this.wakeLock.acquire();
                }
            }
        }

    }
        /**
         * A grant creates the torch; a denial leaves torch null, so the next tap on the button
         * asks again.
         */
        @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA_FLASH: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initTorch();
                }
                return;
            }
        }
    }

    /**
     * Returns true at once below Marshmallow or when the camera permission is held. Otherwise it
     * starts an asynchronous request and returns false. If the user has refused before, a dialog
     * explains why first, and the request is sent only from its yes button.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean checkPermission(final Activity activity) {

        boolean result=false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.CAMERA)) {

                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
                    // Dismissing the dialog sends no request, so nothing changes until the next
                    // call.
                    alertBuilder.setCancelable(true);
                    alertBuilder.setTitle(getString(R.string.strtitlepermi));
                    alertBuilder.setMessage(getString(R.string.strcontentpermi));
                    alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.CAMERA}, REQUEST_CAMERA_FLASH);

                        }


                    });

                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.CAMERA}, REQUEST_CAMERA_FLASH);
                }

            } else {
                result=true;
            }

        }else {
            result=true;
        }
        return result;

    }

        /**
         * Asks for both the camera and flashlight permissions when the camera one is missing,
         * under checkPermission's request code.
         */
        public void verifyStoragePermissions(Activity activity) {
            int permission = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        activity,
                        PERMISSIONS_CAMERA,
                        REQUEST_CAMERA_FLASH
                );
            }
        }

    // Metodo que inicializa la linterna
    private boolean initTorch() {
        // Any exception while building the Torch shows the camera error toast, finishes the
        // activity and returns false; callers take the wake lock only on true.
        try {
            this.torch = new Torch();
        } catch (Exception exception) {

                Toast.makeText(this, getResources().getString(R.string.cam_error), Toast.LENGTH_LONG).show();
                this.finish();

            return false;
        }
        return true;
    }

    // Metodo que crear la notificacion en la barra.
    private void createNotification() {
            Intent intent = new Intent(this, MainActivity.class);
            // Tapping the notification reopens MainActivity; FLAG_UPDATE_CURRENT reuses the single
            // pending intent with request code 0.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle(this.getResources().getString(R.string.app_name))
                    .setContentText(this.getResources().getString(R.string.notificacion_text))
                    .setOngoing(true)
                    .setContentIntent(pendingIntent)
                    .build();
            // The fixed id makes each toggle replace the same entry and lets destroyNotification
            // cancel it.
            this.notificationManager.notify(NOTIFICATION_ID, notification);
    }

    // Metodo que borra la notificacion de la barra.
    private void destroyNotification() {
            this.notificationManager.cancel(NOTIFICATION_ID);

    }

    /**
     * After super finishes the activity, it clears the notification, releases the torch and wake
     * lock, and unregisters the battery receiver.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        destroyNotification();
        // torch is null here if permission was never granted; a wake lock released in onStop was
        // taken again by myHandler on restart.
        if (this.torch != null) {
            this.torch.release();
            this.torch = null;
        }
        this.wakeLock.release();
        unregisterReceiver(mBatInfoReceiver);
    }

    @Override
    public void onClick(View v) {                                        // Metodo que permite encender la linterna.
        on_off = (TextView) findViewById(R.id.on_off);
        // Without a torch (camera permission not granted) the permission is asked for again.
        if (this.torch == null && !checkPermission(this)) return;

        // While the torch is lit the notification shows and the screen-light button is disabled;
        // turning the torch off reverses both. The click plays in both branches unless the volume
        // is muted.
        if (this.torch.isOn() == true) {
            this.torch.off();
            mediaPlayer.start();
            this.destroyNotification();
            btn.setBackgroundResource(R.drawable.pelrivel_off);
            on_off.setText(getResources().getString(R.string.off));
            on_off.setTextColor(Color.RED);
            screen_button.setEnabled(true);
        } else {
            this.torch.on();
            mediaPlayer.start();
            this.createNotification();
            btn.setBackgroundResource(R.drawable.pelrivel_on);
            on_off.setText(getResources().getString(R.string.on));
            on_off.setTextColor(Color.GREEN);
            screen_button.setEnabled(false);
        }
    }

    /**
     * Calls this activity's own ScreenTorch methods, not the ScreenTorch class; while lit, the
     * button shows the select icon.
     */
    public void screenTorchWhite(View v) {
        if (isScreenOn() == true) {
            this.ScreenTorchAutomatic();
            this.screen_button.setBackgroundResource(R.drawable.screen_b_icon);

        } else {
            this.ScreenTorch();
            this.screen_button.setBackgroundResource(R.drawable.screen_b_icon_select);

        }
    }

    /**
     * The sound icon mutes the player and stores code 4; the muted icon restores volume 1 and
     * stores 3. Each case shows one icon and hides the other.
     */
    public void SounfV(View v) {
        switch (v.getId()) {

            case R.id.sound: {
                ActiveSoundSave = 0;
                SoundON.setVisibility(View.INVISIBLE);
                mediaPlayer.setVolume(0, 0);
                SoundOff.setVisibility(View.VISIBLE);
                ActiveSoundSave = 4;

            }
            break;

            case R.id.soundOff: {
                ActiveSoundSave = 0;
                SoundON.setVisibility(View.VISIBLE);
                mediaPlayer.setVolume(1, 1);
                SoundOff.setVisibility(View.INVISIBLE);
                ActiveSoundSave = 3;
            }
            break;
        }
    }

    /**
     * Shows one of the two temperature buttons at a time. For example, temp 31.5 gives 31.5 * 9 /
     * 5 + 32 = 88.7, shown as 89°F, and switching back shows 32°C.
     */
    public void ToastButton(View v) {
        switch (v.getId()) {

            case R.id.temp_button: {
                batTempF.setVisibility(View.VISIBLE);
                batTempF.setText("   " + Math.round(((temp * 9 / 5) + 32)) + "°F");
                batTemp.setVisibility(View.INVISIBLE);
            }
            break;


            case R.id.temp_button_F: {
                batTemp.setVisibility(View.VISIBLE);
                batTempF.setVisibility(View.INVISIBLE);
                batTemp.setText("   " + Math.round(temp) + "°C");
            }
            break;
        }
    }

    /**
     * A lit torch is only turned off; otherwise the click plays and sos runs. The main button is
     * re-enabled on this same thread, so it stays disabled only until sos returns.
     */
    public void sosTorch(View v) {
        if (this.torch == null && !checkPermission(this)) return;
        this.btn.setClickable(false);
        this.btn.setEnabled(false);
        if (this.torch.isOn() == true) {
            this.torch.off();
        } else {
            mediaPlayer.start();
            this.torch.sos();
        }
        this.btn.setClickable(true);
        this.btn.setEnabled(true);

    }

    /**
     * The temperature extra is in tenths of a degree: 315 becomes 31.5 and is shown as 32°C. Both
     * extras default to 0 when missing.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            int level = intent.getIntExtra("level", 0);
            batLevel = (Button) findViewById(R.id.bar);
            batLevel.setText("   " + Integer.toString(level) + "%");
            temp = intent.getIntExtra("temperature", 0) / 10.0f;
            batTemp = (Button) findViewById(R.id.temp_button);
            batTemp.setText("   " + Math.round(temp) + "°C");
        }
    };

    private Runnable task = new Runnable() {
        @Override
        public void run() {
            initTorch();
        }
    };/**
     * Handler que inicializa la linterna si no existe
     * y adquiere el wakelock
     */
    Handler myHandler = new Handler() {

        // Message 0 comes from onRestart and any other code is ignored. Created on the UI thread,
        // it handles the message after onRestart returns.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (torch == null) {
                        if (initTorch()) {
                            wakeLock.acquire();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * A saved code of 4 mutes the player and shows the muted icon; any other value means sound on.
     */
    @Override
    protected void onStart() {
        super.onStart();
        RestorePreference();
        if (pref == 4) {
            SoundON.setVisibility(View.INVISIBLE);
            SoundOff.setVisibility(View.VISIBLE);
            ActiveSoundSave = 4;
            mediaPlayer.setVolume(0, 0);
        } else {
            ActiveSoundSave = 3;
            mediaPlayer.setVolume(1, 1);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Rebuilds the torch that onStop released while it was off.
        myHandler.sendEmptyMessage(0);
    }

    /**
     * Keeps a lit torch and its wake lock running in the background; only an unlit torch is
     * released. The sound code is saved on every stop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        savePreference();
        if (torch != null) {
            if (this.torch.isOn() == false) {
                this.torch.release();
                this.torch = null;
                this.wakeLock.release();

            }
        }
    }

    /**
     * Both banners are paused before the superclass pause; onResume resumes them after super.
     */
    @Override
    public void onPause() {
        TAPPXAdBanner.Pause(adBanner);
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first
        // The hit is sent from onResume, so every return to the foreground counts as one screen
        // view.
        TAPPXAdBanner.Resume(adBanner);
        // Set screen name.
        mTracker.setScreenName("Linterna Home");
        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Resume Ads
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /**
     * Destroys the ads, saves the sound code and frees the click player, which must not be used
     * after release.
     */
    @Override
    public void onDestroy() {
        TAPPXAdBanner.Destroy(adBanner);
        if (mAdView != null) {
            mAdView.destroy();
        }
        savePreference();
        mediaPlayer.release();
        // A torch still lit when the activity ends is released here with the wake lock.
        if (torch != null) {
            this.torch.release();
            this.torch = null;
            this.wakeLock.release();
        }
        super.onDestroy();
    }

    /**
     * Only from the off state does it set on, paint the pantalla layout white and hide every other
     * control.
     */
    public void ScreenTorch() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();

        if (this.on == false) {
            try {

                this.on = true;
                // Full brightness for this window only; system settings are not touched.
                lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
                RelativeLayout rl = (RelativeLayout) findViewById(R.id.pantalla);
                rl.setBackgroundColor(Color.WHITE);
                this.btn.setVisibility(View.INVISIBLE);
                on_off.setVisibility(View.INVISIBLE);
                batTemp.setVisibility(View.INVISIBLE);
                batLevel.setVisibility(View.INVISIBLE);
                bat_icon.setVisibility(View.INVISIBLE);
                temp_icon.setVisibility(View.INVISIBLE);
                batTempF.setVisibility(View.INVISIBLE);
                SoundOff.setVisibility(View.INVISIBLE);
                SoundON.setVisibility(View.INVISIBLE);
                // The brightness only takes effect through setAttributes; editing lp alone changes
                // nothing on screen.
                getWindow().setAttributes(lp);

            } catch (Exception ex) {

            }
        } else {
            lp.screenBrightness = 2.5f;
        }
    }

    /**
     * Clears the brightness override, restores the back background and shows the controls again.
     * Only the icon matching ActiveSoundSave (3 on, 4 muted) comes back, with its volume
     * reapplied, and batTempF stays hidden, so Celsius shows.
     */
    public void ScreenTorchAutomatic() {
        if (this.on == true) {
            try {

                this.on = false;
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                getWindow().setAttributes(lp);
                RelativeLayout rl = (RelativeLayout) findViewById(R.id.pantalla);
                rl.setBackgroundResource(R.mipmap.back);
                this.btn.setVisibility(View.VISIBLE);
                on_off.setVisibility(View.VISIBLE);
                batLevel.setVisibility(View.VISIBLE);
                bat_icon.setVisibility(View.VISIBLE);
                temp_icon.setVisibility(View.VISIBLE);
                batTemp.setVisibility(View.VISIBLE);
                if (ActiveSoundSave == 3) {
                    mediaPlayer.setVolume(1, 1);
                    SoundON.setVisibility(View.VISIBLE);
                } else if (ActiveSoundSave == 4) {
                    mediaPlayer.setVolume(0, 0);
                    SoundOff.setVisibility(View.VISIBLE);
                }

            } catch (Exception ex) {

            }
        }
    }

    public boolean isScreenOn() {
        return this.on;
    }

    /**
     * commit writes synchronously, so the code is stored before onStop or onDestroy goes on.
     */
    public void savePreference() {
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("prefsaved", true);
        editor.putInt("key", ActiveSoundSave);
        editor.commit();
    }

    public void RestorePreference() {
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        prefSaved = sharedPreferences.getBoolean("prefsaved", false);
        // Falls back to 0, and prefsaved to false, while the file has no entries.
        pref = sharedPreferences.getInt("key", 0);
    }

}
