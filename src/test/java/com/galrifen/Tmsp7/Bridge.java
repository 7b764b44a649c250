package com.galrifen.Tmsp7;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.JsPromptResult;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Plays the page: starts MainActivity, initialises the bridge as cordova.js does, and calls cordova.exec. */
public class Bridge {
    public final MainActivity activity;
    public final SystemWebView webView;
    public final ShadowWebView shadowWebView;
    private final ExposedJsApi jsApi;
    private final int secret;
    private int sentRead;
    private int startId;
    private final Map<String, ServiceController<?>> services = new LinkedHashMap<>();
    private final Map<JobInfo, Long> jobsSeen = new IdentityHashMap<>();

    public Bridge(Intent launch) {
        // SENT is static; each new page starts with an empty record.
        PageShadow.SENT.clear();
        // Scheduled alarms fire as the Robolectric clock passes their time.
        ShadowAlarmManager.setAutoSchedule(true);
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        webView = activity.findViewById(100);
        shadowWebView = shadowOf(webView);
        // The interface name cordova.js looks up in the WebView.
        jsApi = (ExposedJsApi) shadowWebView.getJavascriptInterface("_cordovaNative");
        // Cordova must see the page as loaded before the bridge is initialised.
        shadowWebView.performSuccessfulPageLoadClientCallbacks();
        JsPromptResult prompt = new JsPromptResult(r -> { });
        // The prompt cordova.js sends to start the bridge. Its answer is the secret that every
        // exec must carry.
        shadowWebView.getWebChromeClient().onJsPrompt(webView, "https://localhost/", "", "gap_init:3", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
    }

    public Bridge() {
        this(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** cordova.exec(service, action, args): the synchronous results, unpacked from "<len> <msg>". */
    public List<String> exec(String service, String action, String callbackId, String argsJson) {
        String packed;
        try {
            packed = jsApi.exec(secret, service, action, callbackId, argsJson);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        List<String> messages = new ArrayList<>();
        int i = 0;
        // packed is null when nothing is queued. Each message is "<len> <msg>", and a '*' ends
        // what is unpacked here.
        while (packed != null && i < packed.length() && packed.charAt(i) != '*') {
            int space = packed.indexOf(' ', i);
            int len = Integer.parseInt(packed.substring(i, space));
            messages.add(packed.substring(space + 1, space + 1 + len));
            i = space + 1 + len;
        }
        return messages;
    }

    /** Everything sent to the page (asynchronous callbacks, scripts) since the last call. */
    public List<String> sent() {
        idle();
        List<String> all = PageShadow.SENT;
        // min() guards against a newer Bridge having cleared SENT below sentRead.
        List<String> news = new ArrayList<>(all.subList(Math.min(sentRead, all.size()), all.size()));
        sentRead = all.size();
        return news;
    }

    /** Waits up to ms (running the main looper) for a message to the page that contains text. */
    public String await(String text, long ms) {
        long deadline = System.currentTimeMillis() + ms;
        do {
            step();
            // All of SENT is searched, not only what arrived since the call, so an earlier message
            // matches too.
            for (String s : PageShadow.SENT) {
                if (s.contains(text)) return s;
            }
            pause(20);
        } while (System.currentTimeMillis() < deadline);
        return null;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Time passes: the clock moves on; the alarms, jobs and service starts and stops that fall due run. */
    public void advance(long ms) {
        long end = SystemClock.elapsedRealtime() + ms;
        step();
        while (SystemClock.elapsedRealtime() < end) {
            // The clock moves in slices of at most 250 ms, so services and jobs due in between get
            // started.
            ShadowLooper.idleMainLooper(Math.min(250, end - SystemClock.elapsedRealtime()), TimeUnit.MILLISECONDS);
            step();
            pause(10); // background work (HTTP, AsyncTask) takes real time
        }
    }

    /** What the system does on its own: runs the main looper, starts and stops services, runs due jobs. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void step() {
        idle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Stops are handled before starts, so a service stopped and started again since the last
        // step ends up running.
        while ((intent = app.getNextStoppedService()) != null) {
            ServiceController stopped = services.remove(intent.getComponent().getClassName());
            if (stopped != null) stopped.destroy();
        }
        while ((intent = app.getNextStartedService()) != null) {
            ServiceController service = services.get(intent.getComponent().getClassName());
            // One instance per class, as on a device. A repeated start reaches the same instance
            // through onStartCommand with a rising startId.
            if (service == null) {
                service = Robolectric.buildService((Class) load(intent.getComponent().getClassName()), intent).create();
                services.put(intent.getComponent().getClassName(), service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // destroy() returns the controller, so the check is always true once reached. It only puts
        // the destroy inside the removal of services that stopped themselves.
        services.values().removeIf(s -> shadowOf((Service) s.get()).isStoppedBySelf() && s.destroy() != null);
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(RuntimeEnvironment.getApplication(), name);
            running.add(info);
        }
        // Code that asks ActivityManager for running services sees exactly the ones held here.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setServices(running);
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        for (JobInfo job : new ArrayList<>(scheduler.getAllPendingJobs())) {
            // Keyed by instance. A job's latency counts from the first step that saw it, not from
            // when it was scheduled.
            long seen = jobsSeen.computeIfAbsent(job, j -> SystemClock.elapsedRealtime());
            if (SystemClock.elapsedRealtime() - seen >= job.getMinLatencyMillis()) {
                // A job runs once, with null parameters, and is cancelled first, so a job it
                // schedules again is a new pending one.
                scheduler.cancel(job.getId());
                jobsSeen.remove(job);
                ((JobService) Robolectric.buildService((Class) load(job.getService().getClassName())).create().get()).onStartJob(null);
            }
        }
        idle();
    }

    /** The services that are running now, by class name. */
    public Service service(String className) {
        ServiceController<?> s = services.get(className);
        return s == null ? null : (Service) s.get();
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A fix from the phone's GPS provider. */
    public static void gps(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // The fix carries the Robolectric clock's time, so age checks see it as current.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
    }
}
