package android.com.evan.easyLocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.galrifen.Tmsp7.Bridge;
import com.galrifen.Tmsp7.baidulocation.ClientApplication;
import com.galrifen.Tmsp7.baidulocation.service.AutoTrackService;
import com.galrifen.Tmsp7.baidulocation.service.EasonService;
import com.galrifen.Tmsp7.baidulocation.service.EvanService;
import com.galrifen.Tmsp7.baidulocation.util.BDLocationUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.TmsServer;

/**
 * Drives the EasyLocation plugin through the Bridge, against the TMS server replacement started
 * with the DATA below.
 */
@RunWith(RobolectricTestRunner.class)
public class EasyLocationTest {
    // the phone stands at the centre of stop L1's circle (2 km, wide enough for the Baidu offset); L2 is 90 km away
    private static final double LAT = 31.2304, LNG = 121.4737;
    /**
     * ENCLOSURE_POINTS is a JSON string inside the JSON. The text block turns each \\ into one
     * backslash, so the file holds \" and the field parses to a quoted point list.
     */
    private static final String DATA = """
            {"users": {"TOKEN-E": {"shipments": [{"TTID": "T1", "SHIPMENT_GID": "S1", "stops": ["L1", "L2"]}]}},
             "fences": [
              {"TT_ID": "T1", "SHIPMENT_GID": "S1", "LOCATION_GID": "L1", "LOCATION_NAME": "上海仓库", "ENCLOSURE_MODEL": "CIR",
               "ENCLOSURE_POINTS": "[{\\"lat\\":31.2304,\\"lng\\":121.4737}]", "ENCLOSURE_RADIUS": 2000},
              {"TT_ID": "T1", "SHIPMENT_GID": "S1", "LOCATION_GID": "L2", "LOCATION_NAME": "苏州门店", "ENCLOSURE_MODEL": "CIR",
               "ENCLOSURE_POINTS": "[{\\"lat\\":31.31,\\"lng\\":120.59}]", "ENCLOSURE_RADIUS": 2000}]}
            """;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private TmsServer server;
    private Bridge b;

    /**
     * Tracking is stopped before its server, and only when start() ran, since only then were both
     * b and server set.
     */
    @After
    public void tearDown() {
        if (server != null) {
            b.exec("EasyLocation", "stop", "EasyLocation0", "[]");
            server.stop();
        }
        // These are statics and outlive one test, so they are put back for the next test.
        AutoTrackService.isCheckRail = true;
        ClientApplication.Auto_RunTime = ClientApplication.Auto_RunTime_Fast;
    }

    /** The page starts the older tracking against the TMS server replacement; the phone then gets a GPS fix. */
    private String start() throws Exception {
        // TmsServer.start reads its data from a path, so DATA goes through a temporary file.
        File data = File.createTempFile("tms", ".json");
        data.deleteOnExit();
        Files.write(data.toPath(), DATA.getBytes(StandardCharsets.UTF_8));
        server = TmsServer.start(data.getPath());
        b = new Bridge();
        JSONObject args = new JSONObject().put("TOKENID", "TOKEN-E").put("Phone", "13800000009")
                .put("Server", server.url()).put("RELAY_TIME", "").put("TTS", "");
        String result = b.exec("EasyLocation", "start", "EasyLocation1", new JSONArray().put(args).toString()).get(0);
        Bridge.gps(LAT, LNG);
        return result;
    }

    /** Waits until the server has received count requests on the path. */
    private List<String> received(String path, int count) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 s. The main looper is run each round so that posted
        // callbacks can reach the server.
        for (int i = 0; i < 500 && server.received(path).size() < count; i++) {
            b.idle();
            Thread.sleep(20);
        }
        // The path is the failure message, so a failure names the request that never came.
        assertTrue(path, server.received(path).size() >= count);
        return server.received(path);
    }

    @Test
    public void startTracksChecksFencesAndStopEndsIt() throws Exception {
        assertTrue(start().contains("开服务开启"));
        // Sending an event for stop L1 leaves all three checks to advance().
        b.advance(1000);   // the alarm falls due: AutoTrackService locates, fetches the fences and uploads
        String rails = b.await("sendRailResult", 10000);
        assertTrue(rails, rails.contains("L1") && rails.contains("L2"));
        assertTrue(received("UploadGPS", 1).get(0).contains("\"PHONE_NO\":\"13800000009\""));

        Bridge.gps(LAT, LNG);
        // Auto_RunTime is the alarm period, so this runs exactly one more alarm.
        b.advance(ClientApplication.Auto_RunTime);   // the next alarm checks the fences: inside L1 only
        String event = received("EnclosureInOutEvent", 1).get(0);
        assertTrue(event, event.contains("\"LOCATION_GID\":\"L1\"") && event.contains("\"ACTION\":\"in\"") && !event.contains("L2"));

        assertTrue(b.exec("EasyLocation", "stop", "EasyLocation2", "[]").get(0).contains("定位服务已关闭"));
        // Stopping cancels every alarm the tracking had scheduled.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void getlocationWithAStopSaysInOrOut() throws Exception {
        start();
        b.advance(1000);
        assertNotNull(b.await("sendRailResult", 10000));   // the fences are in the app

        // The second argument is the stop whose fence decides "in" or "out".
        b.exec("EasyLocation", "getlocation", "EasyLocation2", "[\"\",\"L1\"]");   // located first, answered later
        String in = b.await("\"act\":\"in\"", 5000);
        assertTrue(in, in.contains("\"lat\":" + LAT) && in.contains("\"long\":" + LNG));
        // With a fix already known the answer comes back at once. L2's circle lies about 90 km
        // away, so the answer is "out".
        String out = b.exec("EasyLocation", "getlocation", "EasyLocation3", "[\"\",\"L2\"]").get(0);   // the known fix, at once
        assertTrue(out, out.contains("\"act\":\"out\""));
        assertTrue(received("UploadGPS", 3).toString().contains("\"LATITUDE\":\"" + LAT + "\""));
    }

    @Test
    public void setLightGoesFullAndBack() {
        b = new Bridge();
        ContentResolver settings = app.getContentResolver();
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 80);
        b.exec("EasyLocation", "setLight", "EasyLocation1", "[1,1]");
        b.idle();
        assertEquals(255, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS, 0));
        assertEquals(1f, b.activity.getWindow().getAttributes().screenBrightness, 0);
        b.exec("EasyLocation", "setLight", "EasyLocation2", "[]");
        assertEquals(80, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS, 0));

        // automatic brightness is switched off while full, and back on after
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        b.exec("EasyLocation", "setLight", "EasyLocation3", "[1,1]");
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        b.exec("EasyLocation", "setLight", "EasyLocation4", "[]");
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
    }

    /**
     * wgs2bd takes (lat, lng) and returns them in that order. A tolerance of 1e-5 degrees is about
     * a metre.
     */
    @Test
    public void wgs2bdMatchesBaidu() {
        // Baidu's geoconv example: WGS-84 (114.21892734521, 29.575429778924) -> BD-09 (114.23074871003, 29.579084787993)
        double[] bd = BDLocationUtil.wgs2bd(29.575429778924, 114.21892734521);
        assertEquals(29.579084787993, bd[0], 1e-5);
        assertEquals(114.23074871003, bd[1], 1e-5);
        // outside China no GCJ-02 offset, only Baidu's own
        bd = BDLocationUtil.wgs2bd(0, 0);
        // At (0, 0) only Baidu's constant shift is left: +0.006 in latitude and +0.0065 in
        // longitude, exactly.
        assertEquals(0.006, bd[0], 1e-12);
        assertEquals(0.0065, bd[1], 1e-12);
    }

    @Test
    public void alarmReceiverStartsTheServiceOfEachAction() {
        String[][] cases = {{"com.galrifen.Tmsp7.eason.alarm", AutoTrackService.class.getName()},
                {"com.galrifen.Tmsp7.eason", EasonService.class.getName()}, {"com.galrifen.Tmsp7.eason.evan", EvanService.class.getName()}};
        for (String[] c : cases) {
            app.sendBroadcast(new Intent(c[0]));
            // The broadcast is delivered on the main looper. getNextStartedService consumes the
            // start, so each case reads its own.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[0], c[1], shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
    }

    @Test
    public void stopRailOnlySwitchesFencesOff() throws Exception {
        start();
        assertTrue(b.exec("EasyLocation", "stop", "EasyLocation2", "[\"stopRail\"]").get(0).contains("电子围栏已关闭"));
        b.advance(1000);   // tracking goes on, without fences
        received("UploadGPS", 1);
        assertTrue(server.received("GetProcessingShipmentList").isEmpty());
        assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void locationAnswersItsOwnCallerAndUnknownActionsAreRefused() throws Exception {
        b = new Bridge();
        Bridge.gps(LAT, LNG);
        b.exec("EasyLocation", "getlocation", "EasyLocation1", "[]");   // located first, answered later
        // the page's bridge thread calls an action the plugin does not have
        List<String> refused = java.util.concurrent.CompletableFuture.supplyAsync(() -> b.exec("EasyLocation", "noSuchAction", "EasyLocation2", "[]"))
                .get(5, java.util.concurrent.TimeUnit.SECONDS);
        // F marks a failure; after the callback id, "s" starts a string payload.
        assertEquals("[F07 EasyLocation2 sInvalid action]", refused.toString());
        // The callback id appears quoted in the script that answers it.
        String fix = b.await("'EasyLocation1'", 5000);
        assertTrue(fix, fix != null && fix.contains("\"lat\":" + LAT));
    }

    @Test
    public void pointsOfAFailedUploadGoWithTheNextOne() throws Exception {
        start();
        server.stop();   // no network: the upload fails
        b.advance(1000);
        // Lets the failing background HTTP request end before the second start.
        Thread.sleep(500);
        b.idle();
        start();         // the driver starts again, the network is back
        b.advance(1000);
        String upload = received("UploadGPS", 1).get(0);
        assertEquals(upload, 2, upload.split("\"GPS_DATE\"").length - 1);
    }

    /** The live threads that run the service's own check loop (EvanService's EasonStrong watch aside). */
    private static long checkers(Class<?> service) {
        return Thread.getAllStackTraces().values().stream()
                .filter(t -> java.util.Arrays.stream(t).anyMatch(f -> f.getClassName().startsWith(service.getName() + "$"))
                        && java.util.Arrays.stream(t).noneMatch(f -> f.getClassName().endsWith(".EasonStrong")))
                .count();
    }

    @Test
    public void keepAliveServicesRunOneCheckUntilDestroyed() throws Exception {
        for (Class<? extends android.app.Service> c : List.of(EasonService.class, EvanService.class)) {
            long before = checkers(c);
            org.robolectric.android.controller.ServiceController<? extends android.app.Service> s =
                    org.robolectric.Robolectric.buildService(c).create();
            // Started twice, yet only one check thread may run. After destroy it must end within
            // about 1 s (50 × 20 ms).
            s.startCommand(0, 1).startCommand(0, 2);   // started again, e.g. by the other one's broadcast
            Thread.sleep(200);
            assertEquals(c.getSimpleName(), before + 1, checkers(c));
            s.destroy();
            for (int i = 0; i < 50 && checkers(c) > before; i++)
                Thread.sleep(20);
            assertEquals(c.getSimpleName(), before, checkers(c));
        }
    }
}
