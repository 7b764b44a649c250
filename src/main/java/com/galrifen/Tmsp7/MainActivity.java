/*
 * Cordova host activity that also bridges native features to the page. Public static fields hold
 * shared state that other classes read: the latest instance, preferences, shipment JSON, push
 * start extras and the scan callback name. onCreate restores shipment data from preferences,
 * copies the launch extras into pushStartArgs as strings and starts text-to-speech before loading
 * the page. Native results go back to the page as JavaScript text run on the UI thread. Other
 * methods start or stop the scanner and silent-audio services, or read and change screen
 * brightness.
 */
package com.galrifen.Tmsp7;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.galrifen.Tmsp7.bgservice.BgyScanResultService;
import com.galrifen.Tmsp7.bgservice.PlayerMusicService;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity {

    /**
     * Set in onCreate; onDestroy doesn't clear it.
     */
    public static MainActivity instance;
    public static SharedPreferences sp;
    public static JSONObject shipmentGLS = new JSONObject();
    public static boolean SPEAK_ON_OFF = false;
    public static String USER_TTID = "";
    public static int Electric_Quantity = 0;
    public static String log = "";
    public static int myLight = 0;
    public static String pushDeviceToken = "";
    public static JSONObject pushStartArgs = new JSONObject();
    /**
     * Name of the page function that receives scan codes; openScanner replaces it.
     */
    public static String scanCallback = "onScanResult";

    private TextToSpeech tts;

    /** Message 3: a scanner's code (BgyScanResultService), handed to the page's scan function. */
    public Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 3) {
                // JSONObject.quote turns the code into a quoted, escaped JS string literal, so
                // quotes in it can't break the call: abc becomes onScanResult("abc").
                callJavaScript(scanCallback + "(" + JSONObject.quote((String) msg.obj) + ")");
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        sp = getSharedPreferences("GLS", MODE_PRIVATE);
        try {
            // Stored text that fails to parse is replaced by an empty object, so startup
            // continues.
            shipmentGLS = new JSONObject(sp.getString("GLS", "{}"));
        } catch (JSONException e) {
            shipmentGLS = new JSONObject();
        }
        pushStartArgs = new JSONObject();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                try {
                    // Each extra is stored as its String.valueOf text, so nested values become
                    // their toString form and null becomes "null".
                    pushStartArgs.put(key, String.valueOf(extras.get(key)));
                } catch (JSONException e) {
                    log += e + "\n";
                }
            }
        }
        tts = new TextToSpeech(this, status -> { });
        loadUrl(launchUrl);
    }

    @Override
    public void onDestroy() {
        if (tts != null) tts.shutdown();
        super.onDestroy();
    }

    public void speak(String text) {
        // QUEUE_ADD puts the text after any speech in progress. The text's hash code is the
        // utterance id, so equal texts share an id.
        tts.speak(text, TextToSpeech.QUEUE_ADD, null, String.valueOf(text.hashCode()));
    }

    /** Runs the script in the page (Cordova's web view). */
    public void callJavaScript(final String js) {
        // The web view's loadUrl must run on the UI thread, which lets handlers and background
        // threads call this method.
        runOnUiThread(() -> appView.loadUrl("javascript:" + js));
    }

    public void sendRailResult(String rails) {
        // rails is inserted as is, so it must already be valid JavaScript, such as JSON text.
        callJavaScript("sendRailResult(" + rails + ")");
    }

    public void initBroadcastReciever() {
        startService(new Intent(this, BgyScanResultService.class));
    }

    public void openScanner(String callback) {
        // The callback is set before the service starts, so the next scan result goes to this
        // function.
        scanCallback = callback;
        initBroadcastReciever();
    }

    public void startMiniServer() {
        startService(new Intent(this, PlayerMusicService.class));
    }

    public void stopMiniServer() {
        stopService(new Intent(this, PlayerMusicService.class));
    }

    public String getMyPhoneNumber() {
        // Without READ_PHONE_STATE granted this returns an empty string; a null number from the
        // system also becomes an empty string.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        String number = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getLine1Number();
        return number == null ? "" : number;
    }

    public void gotoHuaweiPermission() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity"));
        // If the vendor permission screen named above doesn't resolve on this device, the
        // app-details settings page for this package opens instead.
        if (getPackageManager().resolveActivity(intent, 0) == null) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
    }

    public boolean isAutoBrightness() {
        // A missing setting counts as manual (0).
        return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0)
                == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
    }

    public void stopAutoBrightness() {
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    public void startAutoBrightness() {
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        // BRIGHTNESS_OVERRIDE_NONE on the window lets the system brightness apply again.
        setWindowBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
    }

    public int getScreenBrightness() {
        // Returns 255 when the setting is missing.
        return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
    }

    public void setBrightness(int brightness) {
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
        // Window brightness takes 0.0 to 1.0, so 255 maps to 1.0 and 128 to about 0.5.
        setWindowBrightness(brightness / 255f);
    }

    private void setWindowBrightness(final float value) {
        // Window attributes are changed on the UI thread, so callers on any thread can use this.
        runOnUiThread(() -> {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = value;
            getWindow().setAttributes(lp);
        });
    }
}
