package com.galrifen.Tmsp7;

import android.content.Intent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.LockServer;
import server.TmsServer;

/**
 * The start: launches MainActivity under Robolectric and plays the page from a calls file (-Dcalls=FILE), one line
 * a call: `Service action [json args]`, or what the phone's surroundings do: `@gps lat lng`,
 * `@broadcast action [key=value ...]`, `@wait ms`. `${tms}` in a line is the TMS server replacement's address; the
 * padlock vendor's lock-list replacement runs too.
 * Prints every result and every script that the app sends to the page. Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class PageRunner {
    @Test
    public void run() throws Exception {
        TmsServer tms = TmsServer.start("stubs/server/tms.json");
        LockServer locks = LockServer.start("stubs/server/locks.json");
        // Set before the page starts, so the lock-list address is in place for the first lock
        // call.
        System.setProperty("bloock.rootUrl", locks.url());
        Bridge page = new Bridge();
        int id = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "calls.txt")), StandardCharsets.UTF_8)) {
            line = line.trim().replace("${tms}", tms.url());
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println(">> " + line);
            // At most three parts, so JSON arguments that hold spaces stay whole.
            String[] w = line.split("\\s+", 3);
            if (w[0].equals("@gps")) {
                Bridge.gps(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
            } else if (w[0].equals("@wait")) {
                page.advance(Long.parseLong(w[1]));
            } else if (w[0].equals("@broadcast")) {
                Intent intent = new Intent(w[1]);
                for (String extra : w.length > 2 ? w[2].split("\\s+") : new String[0]) {
                    // Split at the first '=', so a value may itself contain '='.
                    intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
                }
                RuntimeEnvironment.getApplication().sendBroadcast(intent);
            } else {
                // Callback ids run Service1, Service2 and on, with one counter over all lines.
                for (String result : page.exec(w[0], w[1], w[0] + (++id), w.length > 2 ? w[2] : "[]")) {
                    System.out.println("<< " + result);
                }
            }
            // About 300 ms of steps after each line, for its background work to show.
            for (int i = 0; i < 10; i++) {
                page.step();
                Thread.sleep(30); // what the line set off in the background (HTTP) takes real time
            }
            for (String sent : page.sent()) {
                System.out.println("<< " + sent);
            }
        }
        tms.stop();
        locks.stop();
    }
}
