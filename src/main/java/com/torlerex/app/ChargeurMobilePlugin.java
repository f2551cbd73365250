package com.torlerex.app;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Plugin;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;

@CapacitorPlugin(name = "TorlerexChargeur")
public class ChargeurMobilePlugin extends Plugin {

    // Chargeur natif intégré à l'APK : sur les pages du site, ajoute une seule fois le script
    // /assets/js/mobile.js servi par le site. Si le document n'a pas encore de tête ni de racine,
    // un observateur attend qu'il en ait une pour poser le script.
    static final String CHARGEUR =
        "(function(){try{if(window.__wzAppLoader||location.hostname!=='site.example')return;"
        + "window.__wzAppLoader=1;var fait=false;"
        + "function poser(){if(fait)return true;var p=document.head||document.documentElement;if(!p)return false;"
        + "var s=document.createElement('script');s.src='/assets/js/mobile.js?v=7.0-s75';p.appendChild(s);"
        + "fait=true;return true;}"
        + "if(!poser()){var o=new MutationObserver(function(){if(poser())o.disconnect();});"
        + "o.observe(document,{childList:true,subtree:true});}"
        + "}catch(e){}})();";

    /**
     * Serves both as the document-start origin rule, which takes scheme and host with no trailing
     * slash, and as the URL prefix the fallback checks.
     */
    static final String ORIGINE = "https://site.example";

    @Override
    public void load() {
        // Meilleur chemin : injection au document-start (avant même le HTML), limitée à nos pages.
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                WebViewCompat.addDocumentStartJavaScript(
                    getBridge().getWebView(), CHARGEUR, Collections.singleton(ORIGINE));
                // Returning keeps the fallback listener from also being registered; the script's
                // window flag would still block a second insertion.
                return;
            }
        } catch (Exception ignore) { /* repli ci-dessous */ }

        // Repli si la WebView ne prend pas en charge cette injection : injection à la fin du chargement de chaque page.
        // L'écouteur est ajouté une fois le bridge construit, car Bridge.Builder.create() remplace ensuite sa liste.
        getBridge().executeOnMainThread(() -> getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                try {
                    String u = webView.getUrl();
                    if (u != null && u.startsWith(ORIGINE)) {
                        // Runs only once loading finishes, so mobile.js arrives later than with
                        // document-start; the window flag prevents a duplicate if one document
                        // reports loaded twice.
                        webView.evaluateJavascript(CHARGEUR, null);
                    }
                } catch (Exception ignore) {}
            }
        }));
    }
}
