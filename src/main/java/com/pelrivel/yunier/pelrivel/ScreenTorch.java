/*
 * Activity that turns its own screen into a light. ScreenTorch sets the system brightness mode to
 * manual at 255, matches the window brightness to it and paints the pantalla layout white.
 * ScreenTorchAutomatic sets the system back to automatic, removes the window override and restores
 * the back background. A private on flag, read by isScreenOn, lets each method act only from the
 * opposite state.
 */
package com.pelrivel.yunier.pelrivel;

import android.app.Activity;
import android.graphics.Color;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class ScreenTorch extends Activity{
    private boolean on = false;

    /**
     * Declared void with the class name, so it is an ordinary method, not a constructor.
     */
    public void ScreenTorch(){
        if(this.on==false){
            try {

                this.on = true;
                // Changing system settings requires the WRITE_SETTINGS permission; on any failure
                // the on flag goes back to false.
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
                int brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                WindowManager.LayoutParams layout = getWindow().getAttributes();
                // Scales the 0 to 255 setting to the window's 0.0 to 1.0 range, so 255 gives 1.0.
                layout.screenBrightness = brightness / (float) 255;
                RelativeLayout rl = (RelativeLayout) findViewById(R.id.pantalla);

                rl.setBackgroundColor(Color.WHITE);
                getWindow().setAttributes(layout);

            }catch (Exception ex){
                this.on = false;
            }
        }
    }

    public void ScreenTorchAutomatic() {
        if(this.on==true){
            try {

                this.on = false;
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                WindowManager.LayoutParams layout = getWindow().getAttributes();
                layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                getWindow().setAttributes(layout);
                RelativeLayout rl = (RelativeLayout) findViewById(R.id.pantalla);
                rl.setBackgroundResource(R.mipmap.back);

            }catch (Exception ex){

            }
        }
    }

    public boolean isScreenOn(){

        return this.on;
    }

}
