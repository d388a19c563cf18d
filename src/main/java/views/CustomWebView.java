/*
 * A WebView subclass that only passes the Context on to WebView's constructor and adds nothing.
 */
package views;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView for popups and printed pages when R.bool.useCustomWebView is set.
 */
public class CustomWebView extends WebView
{
    public CustomWebView(Context context) {
        super(context);
    }
}
