package com.galrifen.Tmsp7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import com.galrifen.Tmsp7.baidulocation.ClientApplication;
import java.util.List;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsFromManifestLoadsPageAndBothPluginsAnswer() {
        // Resolves the launcher entry from the manifest, as the home screen does.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.galrifen.Tmsp7");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
        // The manifest's application class is in use.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ClientApplication);

        Bridge page = new Bridge();
        assertEquals(page.activity, MainActivity.instance);
        assertEquals("https://localhost/index.html", page.shadowWebView.getLastLoadedUrl());
        PluginManager plugins = page.webView.getCordovaWebView().getPluginManager();
        assertEquals("com.galrifen.plugins.QuantumPlugins", plugins.getPlugin("QuantumPlugins").getClass().getName());
        assertEquals("android.com.evan.easyLocation.EasyLocation", plugins.getPlugin("EasyLocation").getClass().getName());
        // S marks success. "s" with nothing after it is an empty string payload.
        assertEquals(List.of("S01 QuantumPlugins1 s"), page.exec("QuantumPlugins", "getDeviceToken", "QuantumPlugins1", "[]"));
        // getCurrentPosition answers at once with an object, which carries no type prefix.
        assertEquals(List.of("S01 EasyLocation2 {\"message\":\"123\"}"), page.exec("EasyLocation", "getCurrentPosition", "EasyLocation2", "[\"\"]"));
    }
}
