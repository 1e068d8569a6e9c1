/*
 * Watches page loads in a WebView for its MainActivity owner. Once the home page has loaded as
 * many times as the last client-init page did, it asks the owner to open a one-time content id
 * that was set beforehand. All link navigation stays inside the WebView.
 */
package com.miralin.android;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MPWebViewClient extends WebViewClient {

    public static final String LOG_TAG = "MPWebViewClient";

    private MainActivity parent;

    private String previousUrl = "";
    /**
     * Counts consecutive finishes of the same clientinit.php URL; a different clientinit URL
     * resets it to 1.
     */
    private int howManyTimesClientInitPageLoadedCount = 1; //it's one the first time in instance of this class
    private int howManyTimesHomePageLoadedCount = 0;
    private int contentIdToLoadAfterHomePage;
    public MPWebViewClient(MainActivity parent) {
        this.parent = parent;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load every URL itself.
        return false;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.d(LOG_TAG,"Page Load Error: url="+failingUrl+"; Error="+errorCode+";"+description);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        Log.d(LOG_TAG,"pageFinished: "+url);
        if(url.toLowerCase().endsWith("clientinit.php")) {
            if(previousUrl.equals(url)) {
                howManyTimesClientInitPageLoadedCount++;
            } else {
                howManyTimesClientInitPageLoadedCount = 1;
                previousUrl = url;
            }
        }
        if(url.toLowerCase().endsWith("home.php")) {
            howManyTimesHomePageLoadedCount++;
            // Example: clientinit finished twice gives a count of 2, so the first home.php finish
            // waits and the second launches. The id is then cleared so the content opens only
            // once.
            if(howManyTimesHomePageLoadedCount>=howManyTimesClientInitPageLoadedCount) {
                launchStartupContent();
                contentIdToLoadAfterHomePage = 0;
                howManyTimesHomePageLoadedCount=0;
            }
        }
    }

    private void launchStartupContent() {
        if(contentIdToLoadAfterHomePage>0) {
            this.parent.loadStartupContent(contentIdToLoadAfterHomePage);
        }
    }

    public void setOneTimeContentIdToLoadAfterHomePageLoad(int id) {
        contentIdToLoadAfterHomePage = id;
    }
}
