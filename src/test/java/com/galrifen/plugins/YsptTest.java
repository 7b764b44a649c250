package com.galrifen.plugins;

import static org.junit.Assert.assertEquals;

import com.galrifen.Tmsp7.Bridge;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YsptTest {
    private static final String ARGS = "[\"粤B12345\",\"张三\",\"冷链\",\"S1;S2\"]";

    @After
    public void reset() {
        // yspt is static and outlives a test, so each test starts unauthenticated only after this
        // reset.
        QuantumPlugins.yspt = null;
    }

    // yspt_<act> from the page; it runs on the UI thread, which under Robolectric is the bridge's own, so the answer comes back at once
    private String call(Bridge b, String act, String id) {
        return b.exec("QuantumPlugins", "yspt_" + act, id, ARGS).toString();
    }

    @Test
    public void reportsShipmentsFromStartToStop() {
        Bridge b = new Bridge();
        assertEquals("[S01 Y0 s]", b.exec("QuantumPlugins", "yspt_auth", "Y0", ARGS).toString());
        String[] acts = {"start", "send", "pause", "restart", "send", "stop"};
        for (int i = 0; i < acts.length; i++) {
            assertEquals(acts[i], "[S01 Y" + (i + 1) + " s]", call(b, acts[i], "Y" + (i + 1)));
        }
    }

    @Test
    public void callsBeforeAuthOrOutOfOrderAreErrors() {
        Bridge b = new Bridge();
        // start before auth fails.
        assertEquals("[F09 Y1 s初始化失败]", b.exec("QuantumPlugins", "yspt_start", "Y1", ARGS).toString());
        b.exec("QuantumPlugins", "yspt_auth", "Y2", ARGS);
        // send before start fails and names S1, the first shipment of "S1;S2".
        assertEquals("[F09 Y3 s运单S1未开始，不能发送位置]", call(b, "send", "Y3"));
    }

    @Test
    public void trackingServiceSendsWithoutCallback() {
        Bridge b = new Bridge();
        b.exec("QuantumPlugins", "yspt_auth", "Y1", ARGS);
        // Takes the answers sent so far, so the check below sees only later ones.
        b.sent();
        QuantumPlugins.yspt.send(null); // as LongRunningService does on each run: first before any start, then after
        call(b, "start", "Y2");
        QuantumPlugins.yspt.send(null);
        assertEquals("[]", b.sent().toString()); // the service's sends answer nobody
    }
}
