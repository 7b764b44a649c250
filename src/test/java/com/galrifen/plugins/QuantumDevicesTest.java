package com.galrifen.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import com.galrifen.Tmsp7.Bridge;
import com.galrifen.Tmsp7.MainActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuantumDevicesTest {
    private static final String MAC = "00:11:22:33:44:55";

    /**
     * The printer exists only as a bonded device, so any other MAC cannot be printed to.
     */
    private static void bondPrinter() {
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(printer).setName("ZP-450");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
    }

    /** printBTLabel(mac, pages) answers result; what the printer wrote (its log lines). */
    private static List<String> print(Bridge b, String result, String mac, String... pages) {
        // Clears the log so that only this call's printer lines are returned.
        ShadowLog.clear();
        JSONArray list = new JSONArray();
        for (String page : pages) list.put(page);
        assertEquals(result, b.exec("QuantumPlugins", "printBTLabel", "P1",
                new JSONArray().put(mac).put(list.toString()).toString()).toString());
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("zpBluetoothPrinter")) lines.add(item.msg);
        return lines;
    }

    private static String call(Bridge b, String action, String args) {
        return b.exec("QuantumPlugins", action, "Q1", args).toString();
    }

    @Test
    public void pairedDevicesListed() {
        bondPrinter();
        Bridge b = new Bridge();
        String list = "[S01 Q1 s[{\"DeviceName\":\"ZP-450\",\"BDAddress\":\"" + MAC + "\"}]]";
        assertEquals(list, call(b, "getBTDevice", "[]"));
        assertEquals(list, call(b, "getDeviceList", "[]"));
    }

    @Test
    public void labelPrintedOnBondedPrinterOnly() {
        bondPrinter();
        Bridge b = new Bridge();
        assertEquals(List.of("connected to ZP-450 (" + MAC + ")",
                "print page 400x240 on " + MAC + " (horizontal 0, skip 0)",
                "  TEXT at (10,20) \"SH001\" font 24 size 1x2 bold",
                "  QRCODE at (200,20) \"SH001-1\" width 4 rotate 0 ecc 1",
                "  BARCODE at (10,120) \"6901234567892\" type 128 width 2 rotate 0 text below",
                "disconnected from " + MAC),
                print(b, "[S01 P1 sSucess]", MAC, "400#240#TEXT*10*20*SH001*24*1*2*true*false#QRCODE*200*20*SH001-1*4*0*1"
                        + "#BARCODE*10*120*6901234567892*128*true*2*0"));
        // An MAC that is not bonded prints nothing and fails with a toast.
        assertEquals(List.of(), print(b, "[F09 P1 s连接打印机失败]", "66:77:88:99:AA:BB", "400#240#TEXT*10*20*SH001*24*1*2*true*false"));
        assertEquals("连接打印机失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void intentsReachTheSystem() {
        Bridge b = new Bridge();
        String[][] cases = {
            {"showBTSetting", "[]", "android.settings.BLUETOOTH_SETTINGS null"},
            {"goTell", "[\"10086\"]", "android.intent.action.DIAL tel:10086"},
            {"goAppDetail", "[]", "android.settings.APPLICATION_DETAILS_SETTINGS package:com.galrifen.Tmsp7"},
            {"goSetting_GPS", "[]", "android.settings.LOCATION_SOURCE_SETTINGS null"},
            {"getNewRevision", "[\"{\\\"url\\\":\\\"http://localhost/tms.apk\\\"}\"]", "android.intent.action.VIEW http://localhost/tms.apk"},
            {"goBackRun", "[]", "android.intent.action.MAIN null {android.intent.category.HOME}"},
            {"goToQuanTum", "[\"{\\\"url\\\":\\\"http://localhost/quantum\\\"}\"]", "android.intent.action.VIEW http://localhost/quantum"},
            {"goSetting", "[]", "android.settings.SETTINGS null"},
        };
        for (String[] c : cases) {
            call(b, c[0], c[1]);
            // Taking the next started intent also consumes it, so each case sees only its own.
            Intent started = shadowOf(b.activity).getNextStartedActivity();
            String seen = started.getAction() + " " + started.getDataString()
                    + (started.getCategories() == null ? "" : " " + started.getCategories());
            assertEquals(c[0], c[2], seen);
        }
        // With no map app installed, the call still answers success with a message and starts
        // nothing.
        assertEquals("[S01 Q1 s程序未安装]", call(b, "startMap", "[\"仓库\",\"31.2\",\"121.5\",\"高德地图\"]"));
        assertEquals(null, shadowOf(b.activity).getNextStartedActivity());
    }

    @Test
    public void deviceFacts() {
        Application app = RuntimeEnvironment.getApplication();
        Bridge b = new Bridge(new Intent(app, MainActivity.class).putExtra("shipment", "SH001"));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("[S01 Q1 n0]", call(b, "getGpsOpen", "[]"));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals("[S01 Q1 n1]", call(b, "getGpsOpen", "[]"));

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("13800138000");
        // Without READ_PHONE_STATE the number comes back empty, not as an error.
        assertEquals("[S01 Q1 s]", call(b, "getPhoneNumber", "[]"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("[S01 Q1 s13800138000]", call(b, "getPhoneNumber", "[]"));

        assertEquals("[S01 Q1 s{\"shipment\":\"SH001\"}]", call(b, "getStartArgs", "[]"));
        assertEquals("[S01 Q1 s]", call(b, "getDeviceToken", "[]"));
        // Started without extras, the start arguments are an empty object.
        assertEquals("[S01 Q1 s{}]", call(new Bridge(), "getStartArgs", "[]"));
    }

    @Test
    public void logWrittenFoundAndDeleted() throws Exception {
        Bridge b = new Bridge();
        File dir = new File(b.activity.getFilesDir(), "logs");
        File log = new File(dir, "DriverLog.txt");
        String path = JSONObject.quote(log.getPath());
        // Every argument after the path is appended as one line ending in "\n".
        assertEquals("[S01 Q1 n1]", call(b, "printLog", new JSONArray().put(log.getPath()).put("到达").put("离开").toString()));
        assertEquals("到达\n离开\n", new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
        // A call with no lines writes nothing and answers 0.
        assertEquals("[S01 Q1 n0]", call(b, "printLog", new JSONArray().put(log.getPath()).toString()));
        assertEquals("[S01 Q1 n1]", call(b, "isExists", "[" + path + "]"));
        assertEquals("[S01 Q1 n1]", call(b, "delFile", "[" + path + "]"));
        assertEquals("[S01 Q1 n0]", call(b, "isExists", "[" + path + "]"));
        // Deleting a file that is missing answers 0.
        assertEquals("[S01 Q1 n0]", call(b, "delFile", "[" + path + "]"));
        assertTrue(new File(dir, "sub").mkdirs() && new File(dir, "sub/a.txt").createNewFile());
        // A directory is deleted together with what it contains.
        assertEquals("[S01 Q1 n1]", call(b, "delFile", new JSONArray().put(dir.getPath()).toString()));
        assertTrue(!dir.exists());
    }

    @Test
    public void speechSpoken() {
        Bridge b = new Bridge();
        assertEquals("[S01 Q1 n1]", call(b, "speak", "[\"已到达目的地\"]"));
        assertEquals("已到达目的地", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        // An empty text is refused with 0.
        assertEquals("[S01 Q1 n0]", call(b, "speak", "[\"\"]"));
    }

    @Test
    public void scannerCodeReachesThePage() {
        Bridge b = new Bridge();
        b.exec("EasyLocation", "openScanner", "E1", "[\"onBarcode\"]");
        // Lets queued work run so that the scan receiver is registered before the broadcast.
        b.advance(0);
        b.activity.sendBroadcast(new Intent("tms.scan.bgy.action").putExtra("ScanKey", "6901234567892"));
        assertNotNull(b.await("javascript:onBarcode(\"6901234567892\")", 2000));
    }

    @Test
    public void malformedPageIsSkippedTheOthersPrint() {
        bondPrinter();
        Bridge b = new Bridge();
        // Page 1 has no height and page 2's TEXT is one field short, so both are skipped. Only
        // page 3 prints.
        List<String> lines = print(b, "[F09 P1 s打印页面【1】出错！]", MAC, "400#TEXT*10*20*A*24*1*1*false*false",
                "300#200#TEXT*10*20*B*24*1*1*false", "300#200#LINE*0*0*300*0#TEXT*1*2*C*24*1*1*no*true");
        assertEquals("解析打印数据出错！", ShadowToast.getTextOfLatestToast());
        // "no" in the bold field reads as not bold, and true makes the text rotated.
        assertEquals(List.of("connected to ZP-450 (" + MAC + ")",
                "print page 300x200 on " + MAC + " (horizontal 0, skip 0)",
                "  TEXT at (1,2) \"C\" font 24 size 1x1 rotated",
                "disconnected from " + MAC), lines);
    }
}
