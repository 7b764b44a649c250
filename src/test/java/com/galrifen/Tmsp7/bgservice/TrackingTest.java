package com.galrifen.Tmsp7.bgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import com.galrifen.Tmsp7.Bridge;
import com.galrifen.Tmsp7.MainActivity;
import com.galrifen.Tmsp7.baidulocation.util.Convert;
import com.galrifen.Tmsp7.baidulocation.util.Util;

import android.app.AlarmManager;
import android.app.job.JobScheduler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import server.TmsServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private Bridge b;

    /**
     * LongRunningService keeps its state in statics. Each test starts with no fences, no spoken
     * history and no last point, and with fence checks on ("1").
     */
    @Before
    public void setUp() {
        LongRunningService.railList = null;
        LongRunningService.railTime = 0;
        LongRunningService.speakRailHis = new JSONArray();
        LongRunningService.lastPos = null;
        LongRunningService.railSet = "1";
        b = new Bridge();
    }

    private static AutoTrackListModel pos(double lat, double lng) {
        AutoTrackListModel p = new AutoTrackListModel();
        p.setLATITUDE(String.valueOf(lat));
        p.setLONGITUDE(String.valueOf(lng));
        return p;
    }

    /** One circle fence of radius metres around (30.0, 120.0), for shipments S1 and S2. */
    private static void circleFence(double radius) throws Exception {
        // SHIPMENT_GID is a comma list, so one fence gives an event for each of S1 and S2.
        JSONObject rail = new JSONObject().put("ENCLOSURE_MODEL", "CIR").put("ENCLOSURE_RADIUS", radius)
                .put("ENCLOSURE_POINTS", "[{\"lat\":30.0,\"lng\":120.0}]").put("SHIPMENT_GID", "S1,S2")
                .put("LOCATION_GID", "L1").put("LOCATION_NAME", "仓库").put("TT_ID", "T1");
        LongRunningService.railList = new JSONArray().put(rail);
        LongRunningService.railTime = System.currentTimeMillis();
    }

    private static String actions(JSONArray events) throws Exception {
        if (events == null) return null;
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < events.length(); i++)
            s.append(events.getJSONObject(i).getString("SHIPMENT_GID")).append(':').append(events.getJSONObject(i).getString("ACTION")).append(' ');
        return s.toString().trim();
    }

    /** The page's startBackgroundServer args (0-12) against the server s, tracking every 60 s. */
    private static String startArgs(TmsServer s, String token) {
        String u = s.url();
        return new JSONArray().put("").put(60000).put(u + "Driver/GetEnclosureList?tokenID=").put(u + "MobileGPS/UploadGPS?tokenID=")
                .put(u + "Driver/EnclosureInOutEvent?tokenID=").put("13800000001").put(token).put("1").put("speak")
                .put("30").put("SP1").put(u + "Message/GetPersonMsgList?tokenID=").put("T1").toString();
    }

    @Test
    public void startBackgroundServerTracksUntilStopped() throws Exception {
        TmsServer s = TmsServer.start("stubs/server/tms.json");
        try {
            Bridge.gps(31.2310, 121.4740);   // inside the 500 m fence around 上海仓库
            b.exec("QuantumPlugins", "startBackgroundServer", "QuantumPlugins1", startArgs(s, "TOKEN-DRIVER-1"));
            b.advance(1500);
            assertNotNull(b.await("showPopMsg('进入围栏，上海仓库。'", 10000));
            // The call's success callback: true with status 1.
            assertNotNull(b.await("callbackFromNative('QuantumPlugins1',true,1,", 5000));
            for (long end = System.currentTimeMillis() + 5000; s.received("UploadGPS").isEmpty() && System.currentTimeMillis() < end; )
                Thread.sleep(20);
            // String.valueOf(31.2310) is "31.231", which is the form the upload carries.
            assertTrue(s.received("UploadGPS").get(0).contains("\"LATITUDE\":\"31.231\""));
            assertTrue(s.received("EnclosureInOutEvent").get(0).contains("\"ACTION\":\"in\""));
            List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
            assertTrue(spoken.toString(), spoken.contains("进入围栏，上海仓库。"));
            assertTrue(spoken.toString(), spoken.contains("调度1:请今天十点前到达上海仓库"));

            b.exec("QuantumPlugins", "stopBackgroundServer", "QuantumPlugins2", "[]");
            // 130 s is more than two 60 s periods; nothing may run or be scheduled again.
            b.advance(130000);   // two periods: nothing runs and re-arms
            AlarmManager am = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
            assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
            assertTrue(RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        } finally {
            s.stop();
        }
    }

    @Test
    public void refusedUpload() throws Exception {
        TmsServer s = TmsServer.start("stubs/server/tms.json");
        try {
            LongRunningService.postGPSUrl = s.url() + "MobileGPS/UploadGPS?tokenID=";
            LongRunningService.tokenID = "TOKEN-UNKNOWN";
            List<AutoTrackListModel> track = new ArrayList<>();
            track.add(pos(31.2310, 121.4740));
            // An unknown token is refused. IsPass is false after exactly one request, with no
            // retry within the call.
            assertFalse(LongRunningService.autoAddTracking(track).IsPass);
            assertEquals(1, s.received("UploadGPS").size());
        } finally {
            s.stop();
        }
    }

    @Test
    public void distanceAndFenceEdges() {
        // one degree of latitude on a 6378.137 km earth
        assertEquals(111.319, Util.getDistance(120.0, 30.0, 120.0, 31.0), 0.001);
        // Edge is about 1113.2 m. A point exactly at the radius is inside, and 1 m less leaves it
        // outside.
        double edge = Util.getDistance(120.0, 30.0, 120.0, 30.01) * 1000;
        assertTrue(Util.getPlace(pos(30.0, 120.0), pos(30.01, 120.0), edge));
        assertFalse(Util.getPlace(pos(30.0, 120.0), pos(30.01, 120.0), edge - 1));

        List<AutoTrackListModel> square = new ArrayList<>();
        square.add(pos(30.0, 120.0));
        square.add(pos(30.0, 120.5));
        square.add(pos(30.5, 120.5));
        square.add(pos(30.5, 120.0));
        assertTrue(Util.rayCasting(pos(30.25, 120.25), square));
        // Vertices and edges count as inside the polygon.
        assertTrue(Util.rayCasting(pos(30.5, 120.5), square));   // vertex
        assertTrue(Util.rayCasting(pos(30.25, 120.0), square));  // west edge
        assertTrue(Util.rayCasting(pos(30.0, 120.25), square));  // south edge
        assertFalse(Util.rayCasting(pos(30.25, 120.75), square));
        assertFalse(Util.rayCasting(pos(30.75, 120.25), square));
    }

    @Test
    public void outOnlyAfterIn() throws Exception {
        circleFence(500);
        // 30.1 is about 11 km away, outside the 500 m circle. 30.001 is about 111 m away, inside.
        assertEquals("", actions(LongRunningService.checkRail(pos(30.1, 120.0))));
        assertEquals("S1:in S2:in", actions(LongRunningService.checkRail(pos(30.001, 120.0))));
        // "out" is reported only after an "in". Staying outside repeats nothing.
        assertEquals("S1:out S2:out", actions(LongRunningService.checkRail(pos(30.1, 120.0))));
        assertEquals("", actions(LongRunningService.checkRail(pos(30.2, 120.0))));
        LongRunningService.railSet = "0";
        // With railSet "0" the result is null, not an empty list.
        assertNull(LongRunningService.checkRail(pos(30.0, 120.0)));
    }

    @Test
    public void updateGlsAddsMileageToEachOpenShipment() throws Exception {
        // "pickup" opens mileage for a shipment, "arrival" returns it and "remove" drops it. A
        // dropped shipment answers 0.
        assertEquals("S01 QuantumPlugins1 s", b.exec("QuantumPlugins", "update_GLS", "QuantumPlugins1", "[\"pickup\",\"S1\"]").get(0));
        b.exec("QuantumPlugins", "update_GLS", "QuantumPlugins2", "[\"pickup\",\"S2\"]");
        LongRunningService.railSet = "0";
        // Even with fence checks off, the point is kept as the start of the next leg.
        LongRunningService.checkRail(pos(30.0, 120.0));       // keeps the last point
        // The leg from the last point is added to every open shipment.
        LongRunningService.updateGLS(30.01, 120.0);
        double km = Util.getDistance(120.0, 30.0, 120.0, 30.01);
        assertEquals(km, MainActivity.shipmentGLS.getDouble("S1"), 1e-9);
        assertEquals(km, MainActivity.shipmentGLS.getDouble("S2"), 1e-9);
        String arrival = b.exec("QuantumPlugins", "update_GLS", "QuantumPlugins3", "[\"arrival\",\"S1\"]").get(0);
        assertEquals("S01 QuantumPlugins3 s" + km, arrival);
        b.exec("QuantumPlugins", "update_GLS", "QuantumPlugins4", "[\"remove\",\"S1\"]");
        assertEquals("S01 QuantumPlugins5 s0", b.exec("QuantumPlugins", "update_GLS", "QuantumPlugins5", "[\"arrival\",\"S1\"]").get(0));
        // Only S2 is left in the saved mileage.
        assertEquals(new JSONObject().put("S2", km).toString(), MainActivity.sp.getString("GLS", null));
    }

    @Test
    public void aFenceLackingAFieldSkipsOnlyItself() throws Exception {
        circleFence(500);
        JSONObject noRadius = new JSONObject().put("ENCLOSURE_MODEL", "CIR").put("ENCLOSURE_POINTS", "[{\"lat\":31.0,\"lng\":121.0}]")
                .put("SHIPMENT_GID", "S3").put("LOCATION_GID", "L3").put("LOCATION_NAME", "门店").put("TT_ID", "T1");
        LongRunningService.railList = new JSONArray().put(noRadius).put(LongRunningService.railList.get(0));
        // The fence with no radius is skipped, and the next one is still checked.
        assertEquals("S1:in S2:in", actions(LongRunningService.checkRail(pos(30.001, 120.0))));
    }

    @Test
    public void numberFilterReadsLeadingDigits() {
        assertEquals(12.0, Convert.StringCovert.GetDoubleFilter("12公里"), 0);
        // Both "12公里" and "约12公里", with a character before the digits, read as 12.
        assertEquals(12.0, Convert.StringCovert.GetDoubleFilter("约12公里"), 0);
    }
}
