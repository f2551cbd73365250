/*
 * Robolectric tests that start MainActivity and check how its Capacitor bridge loads the site and
 * injects the ChargeurMobilePlugin.CHARGEUR loader. The shadowed WebView records every evaluated
 * script, so loaderRuns can count how often the loader ran after one page load. The tests cover
 * two paths, depending on whether document-start scripts are supported.
 */
package com.torlerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.LoadingWebView.class)
public class MainActivityTest {

    /** Stand-in for a device's WebView: a loaded page is at 100 %, and evaluated scripts are kept. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        /**
         * Scripts pile up across loads, which is why loaderRuns clears the list before each new
         * load.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        protected int getProgress() {
            return 100;
        }

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The callback is never called; only the script text is kept for counting.
            scripts.add(script);
        }
    }

    private static Bridge start() {
        // setup() takes the activity through create, start and resume, so the bridge exists before
        // getBridge is called.
        return Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    }

    /** How many times the loader runs in a page loaded from url. */
    private static int loaderRuns(WebView webView, String url) {
        LoadingWebView shadow = Shadow.extract(webView);
        // Runs the page-load callbacks for the current page first, so scripts from earlier loads
        // land in the list before it is cleared.
        shadow.performSuccessfulPageLoadClientCallbacks();
        shadow.scripts.clear();
        webView.loadUrl(url);
        // Runs the work posted to the main looper, so scripts queued by the load are recorded
        // before they are counted.
        ShadowLooper.idleMainLooper();
        return Collections.frequency(shadow.scripts, ChargeurMobilePlugin.CHARGEUR);
    }

    @Test
    public void startsTheBridgeWithThePluginOnTheSite() {
        Bridge bridge = start();
        assertNotNull(bridge.getPlugin("TorlerexChargeur"));
        assertEquals("https://site.example", shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void withoutDocumentStartScriptsEachPageOfTheSiteRunsTheLoaderOnceLoaded() {
        WebView webView = start().getWebView();
        // Only https pages of the site count: another host, or http on the same host, gives 0.
        assertEquals(1, loaderRuns(webView, "https://site.example/compte"));
        assertEquals(0, loaderRuns(webView, "https://other.example/"));
        assertEquals(0, loaderRuns(webView, "http://site.example/"));
    }

    @Test
    public void withDocumentStartScriptsTheLoaderIsAddedOnceForTheSite() {
        try (MockedStatic<WebViewFeature> feature = mockStatic(WebViewFeature.class);
             MockedStatic<WebViewCompat> compat = mockStatic(WebViewCompat.class)) {
            // Only this feature check is stubbed to true, and the mocked
            // addDocumentStartJavaScript does nothing but record its call.
            feature.when(() -> WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)).thenReturn(true);
            WebView webView = start().getWebView();
            compat.verify(() -> WebViewCompat.addDocumentStartJavaScript(
                webView, ChargeurMobilePlugin.CHARGEUR, Collections.singleton("https://site.example")));
            // The loader is not evaluated again after load, so it never runs twice on one page.
            assertEquals(0, loaderRuns(webView, "https://site.example/compte"));
        }
    }
}
