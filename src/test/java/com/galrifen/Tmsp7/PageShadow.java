package com.galrifen.Tmsp7;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The page's side of the WebView: keeps every URL and script the app sends to the page, in order. */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    /**
     * Iterating while another thread adds never throws.
     */
    public static final List<String> SENT = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (!url.startsWith("javascript:")) super.loadUrl(url); // a script runs in the page: no new page load
        SENT.add(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // super keeps ShadowWebView's own record as well.
        super.evaluateJavascript(script, callback);
        SENT.add(script);
    }
}
