/*
 * Hosts a website inside an Android activity. One main WebView shows the site, and every
 * navigation it starts passes through handleUrl, which either lets the WebView load it or hands it
 * to mail, dialer, intent, document viewer, printing or browser apps. Setup runs in onCreate in a
 * fixed order: the layout, then initWebView for settings, preferences and the download folder,
 * then push notification setup, then language setup, which loads the first page. Each app-driven
 * load rebuilds the user agent, so the site receives the push player id, the device id and the
 * notification permission state as JSON appended to it. The web clients share fields with the
 * activity: one popup view for new windows, a history counter that back presses use to skip
 * redirects, the pending file chooser callback, and flags for the splash screen and the offline
 * dialog.
 */
package tormeto.com.mobilewrapper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import collection.SimpleMap;

import com.google.gson.Gson;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;
import com.onesignal.OSNotificationOpenedResult;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

import views.CustomWebView;

/**
 * Abstract, so a concrete subclass is the activity that gets launched. The permission callback
 * interface routes camera permission answers from requestCameraPermission into
 * onRequestPermissionsResult.
 */
public abstract class BaseActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Request code shared by launchFileChooser and onActivityResult, so the chooser result is
     * matched to the pending file callback.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Callback the WebView passed to onShowFileChooser. It is answered with a Uri array or null
     * and cleared in onActivityResult after use.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Content Uri the camera app is told to write its photo to. onActivityResult uses it when the
     * result carries no data intent.
     */
    private Uri cameraImageUri = null;

    private DownloadManager downloadManager;
    /**
     * Folder under the public Downloads directory named after the app label, created in
     * initWebView. startDownload writes every file here.
     */
    private File downloadDir;
    /**
     * Private preferences file named after the app name, holding the chosen language and whether
     * the language dialog was already shown.
     */
    private SharedPreferences prefs;
    private ResourceHelper resources;
    private WebView webView;
    /**
     * Window opened by the page through onCreateWindow and laid over the main view in container.
     * It is null when no popup is open.
     */
    private WebView popupView;
    private RelativeLayout container;
    private ProgressBar progressBar;
    private Context context;
    /**
     * Starts as the configured home URL, but onPageStarted overwrites it with every page that
     * starts loading, so the mailto branch reloads the latest page.
     */
    private String homeUrl;
    /**
     * Number of host history entries recorded before the current page finished, such as redirects.
     * onBackPressed steps back over all of them in one press.
     */
    private int historyCount = 0;
    /**
     * True once onPageFinished has run and false again from onPageStarted.
     */
    private boolean pageFinished;
    /**
     * Extras from the launching intent or onNewIntent, or the saved state from
     * onRestoreInstanceState, kept for subclasses.
     */
    protected Bundle extras = null;
    /**
     * Set while the offline dialog is up, so checkConnection opens at most one at a time and
     * onPageFinished leaves the splash in place behind it.
     */
    private boolean offlineDialogShown = false;
    /**
     * True until the splash fade ends. While it is true, the main progress bar stays hidden.
     */
    private boolean splashVisible = true;

    /**
     * apply writes to disk in the background, but the in-memory value changes at once, so a
     * getPref right after sees it.
     */
    private void savePref(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * A missing key gives the empty string, which setupLanguage and the dialog flag treat as never
     * set.
     */
    private String getPref(String key) {
        return prefs.getString(key, "");
    }

    /**
     * Must run after setContentView, since it looks up views by id, and before any load, since the
     * other methods use the fields it sets.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void initWebView() {
        context = getApplicationContext();
        resources = new ResourceHelper(context);
        // ANDROID_ID goes to the site inside the user agent, through updateUserAgent and
        // loadExternalPage.
        deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        prefs = getSharedPreferences(resources.getString(R.string.app_name), Context.MODE_PRIVATE);

        homeUrl = resources.getString(R.string.home_url);
        webView = findViewById(R.id.webView);

        container = findViewById(R.id.rl_container);
        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);
        // No cached copy is used, so each load asks the server again and carries the current user
        // agent.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(true);
        // Together with multiple window support, window.open and target blank links reach
        // ChromeClient.onCreateWindow instead of replacing the current page.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        // Pages loaded from file URLs may not read other files or content from other origins.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        // HTTPS pages may not load HTTP subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Cookies set by frames from other domains are kept as well. startDownload later forwards
        // the cookies stored for a URL.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new WebClient());
        webView.setWebChromeClient(new ChromeClient());
        // Every download the page triggers goes to startDownload with an empty file name, so the
        // name is taken from the URL.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
        });
        progressBar = findViewById(R.id.progress_horizontal);

        PackageManager packageManager = getApplicationContext().getPackageManager();
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        ApplicationInfo applicationInfo = null;
        try {
            // If the package cannot be found, applicationInfo stays null and the fallback folder
            // name below is used.
            applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // The app label becomes the download folder name in the public Downloads folder, where
        // the download manager may write from Android 10 on, with "(mobilewrapper)" when the
        // label cannot be read.
        String folderName = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(mobilewrapper)");

        // Resolves to a subfolder of the public Downloads directory; mkdirs below also creates any
        // missing parent folders.
        downloadDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), folderName);
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }
    }

    /**
     * Ignores the header, MIME type and length reported by the WebView and downloads the URL
     * directly.
     */
    private void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        startDownload(url, userAgent, "");
    }

    /**
     * Returns false without queueing for any URL whose lowercase form does not start with http,
     * such as data or blob URLs. Both http and https pass.
     */
    private boolean startDownload(String url, String userAgent, String filename) {
        if (!url.toLowerCase().startsWith("http")) {
            return false;
        }
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        if (filename.length() <= 0) {
            filename = uri.getLastPathSegment();
        }
        Uri path = Uri.fromFile(new File(downloadDir, filename));
        request.setDestinationUri(path);
        // The WebView cookies and user agent are copied onto the request because the download
        // manager fetches the file on its own connection and would otherwise not carry the page
        // session.
        String cookie = CookieManager.getInstance().getCookie(url);
        request.addRequestHeader("cookie", cookie);
        request.addRequestHeader("User-Agent", userAgent);
        // enqueue returns at once. The system shows progress and posts a notification when the
        // download completes.
        downloadManager.enqueue(request);
        return true;
    }

    /**
     * App-driven loads go through here. The user agent is refreshed first so the site sees the
     * current player id and notification state, and currentUrl keeps the URL for the offline
     * retry.
     */
    private void loadPage(String url) {
        Log.i("URL", url);
        updateUserAgent();
        currentUrl = url;
        webView.loadUrl(url);
    }

    /**
     * Changes the locale of the activity resources, runs onConfigurationChanged so the change
     * takes effect, and stores the code so setupLanguage finds it on the next start.
     */
    private void setLanguage(String language)
    {
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // language is a BCP 47 tag, such as de or pt-BR.
        conf.locale = Locale.forLanguageTag(language);
        res.updateConfiguration(conf, dm);
        onConfigurationChanged(conf);
        savePref("selectedLanguage", language);
    }

    /**
     * Handles URL requests, loading internal URLs in the WebView,
     * launching external URLs in external apps, handling special
     * schemes, language paths, externally loaded paths, etc.
     *
     * @param url the URL to handle
     * @return false if the WebView should load the URL, true if it was handled otherwise
     */
    private boolean handleUrl(Uri url) {
        // Returning true stops the WebView from loading, so null and blob URLs are simply
        // swallowed.
        if (url == null) {
            return true;
        }
        if (url.toString().startsWith("blob:")) {
            return true;
        }
        String urlHost = url.getHost();

        // Opens a compose screen, then reloads homeUrl. Because onPageStarted keeps homeUrl at the
        // latest started page, the WebView stays on that page.
        if (url.toString().startsWith("mailto:")) {

            // Getting values from url
            MailTo mt = MailTo.parse(url.toString());
            String to = mt.getTo();
            String subject = mt.getSubject();
            String body = mt.getBody();
            String cc = mt.getCc();

            // The page writes characters that would break a mailto query as placeholder words. For
            // example, the subject Q__question__A__and__B becomes Q?A&B.
            if(subject!=null)
                subject = subject.replaceAll("__equal__", "=").replaceAll("__and__", "&").replaceAll("__question__", "?");

            if(body!=null)
                body = body.replaceAll("__equal__", "=").replaceAll("__and__", "&").replaceAll("__question__", "?");

            // way to prefill all the compose fields in the user’s mail client.
            Intent intent = createEmailIntent(to, subject, body, cc);
            startActivity(intent);
            loadPage(homeUrl);
            return true;
        }

        // tel opens the dialer with the number filled in. Nothing is dialed until the user
        // confirms.
        if (url.toString().startsWith("tel:")) {
            startActivity(new Intent(Intent.ACTION_DIAL, url));
            return true;
        }

        // asknot asks for the notification permission. The answer reaches the site through
        // has_notification_enabled the next time updateUserAgent runs.
        if (url.toString().startsWith("asknot:")) {
            requestNotificationPermission(BaseActivity.this);
            return true;
        }

        // The parsed Intent has its component and selector cleared and BROWSABLE added, so only
        // activities that accept browser links can be picked in the chooser.
        if (url.toString().startsWith("intent:")) {
            Intent intent = null;
            try {
                intent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                // A malformed URI leaves intent null, so nothing is launched, but the load is
                // still blocked.
                e.printStackTrace();
            }
            if (intent != null) {
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                startActivity(Intent.createChooser(intent, resources.getString(R.string.choose_an_application)));
            }
            return true;
        }

        // Document links are matched only by how the whole URL ends and go to an outside viewer. A
        // URL with a query string after .pdf does not match.
        if (url.toString().endsWith(".doc")
                || url.toString().endsWith(".docx")
                || url.toString().endsWith(".pdf")
                || url.toString().endsWith(".xls")
                || url.toString().endsWith(".csv")
        ) {
            Intent urlIntent = new Intent(Intent.ACTION_VIEW);
            urlIntent.setData(url);
            startActivity(urlIntent);
            return true;
        }

        // Entries have the form path:language. For example, /fr:fr sets fr for any URL whose path
        // ends in /fr. The loop stops at the first match, and only the locale changes, so the
        // checks below still run.
        String[] langPaths = resources.getStringArray(R.array.langPaths);

        for (String path : langPaths) {
            String [] parts = path.split("\\:");
            if (url.getPath() != null && url.getPath().endsWith(parts[0])) {
                setLanguage(parts[1]);
                break;
            }
        }

        // A host listed in internalDomains is loaded by the WebView as it is, without the popup
        // closing or user agent refresh of the main host branch below.
        String[] internalDomains = resources.getStringArray(R.array.internalDomains);

        for (String domain : internalDomains) {
            if (urlHost.equals(domain)) {
                // consider this domain as internal domain
                return false;
            }
        }

        // When the flag is on, paths starting with an entry of externallyLoadPaths are loaded in a
        // hidden WebView and printed, while the main view stays where it is.
        if (resources.getBool(R.bool.openBarcodeScannerInDifferentView)) {
            String[] externallyLoadPaths = resources.getStringArray(R.array.externallyLoadPaths);
            for (String path : externallyLoadPaths) {
                if (url.getPath() != null && url.getPath().startsWith(path)) {
                    loadExternalPage(url.toString());
                    return true;
                }
            }
        }

        // open in default browser if path contains externalLinkClick
        if (url.getPath() != null && url.getPath().contains("externalLinkClick")) {
            Intent urlIntent = new Intent(Intent.ACTION_VIEW, url);
            startActivity(urlIntent);
            return true;
        }

        // openInWebView holds full URLs compared exactly, so a trailing slash or an added query
        // makes a URL not match.
        String[] openInWebView = resources.getStringArray(R.array.openInWebView);
        ArrayList<String> openInWebViewPaths = new ArrayList<>(Arrays.asList(openInWebView));
        boolean containsURL = openInWebViewPaths.contains(url.toString());

        // For the configured host, or a listed URL when the flag is on, any open popup is closed
        // and the URL goes through loadPage so the user agent carries current data.
        if (urlHost.equals(resources.getString(R.string.host)) || (resources.getBool(R.bool.openInWebView) && containsURL)) {
            // consider the host as internal domain
            if (popupView != null) {
                popupView.setVisibility(View.GONE);
                container.removeView(popupView);
                popupView = null;

            }
            updateUserAgent();
            loadPage(url.toString());
            return false;
        } else {
            // Every other URL goes to the system, normally a browser app.
            Intent urlIntent = new Intent(Intent.ACTION_VIEW, url);
            startActivity(urlIntent);
        }
        return true;
    }

    /**
     * The result fills the has_notification_enabled field that updateUserAgent sends to the site.
     */
    private boolean hasNotificationPermission(Activity context) {
        return ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasCameraPermission(Activity context) {
        return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Used by the retry button. It returns true only when an active network is connected, not
     * merely connecting, and a missing ConnectivityManager counts as offline.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo(): null;
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Last URL passed to loadPage, which onRetryClicked reloads. Navigations started by the page
     * itself do not change it.
     */
    private String currentUrl = null;

    /**
     * Client for the hidden view of loadExternalPage. Each finished page opens the system print
     * dialog for that view.
     */
    private class PrintWebClient extends WebViewClient {
        Context context;

        public PrintWebClient(Context context) {
            this.context = context;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
            PrintDocumentAdapter printAdapter = view.createPrintDocumentAdapter();
            // The job is named from the app name and the title of the main WebView, not the title
            // of the printed view.
            String jobName = getString(R.string.app_name) + " " + webView.getTitle();
            printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
        }
    }

    /**
     * Class to provide the URL load interception and handling
     */
    private class WebClient extends WebViewClient {

        /**
         * Host entries added before the page finishes, such as a chain of redirects, are counted.
         * With two counted entries, one back press calls goBack twice. The host check is a
         * substring match on the whole URL.
         */
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            if (!pageFinished && url.contains(resources.getString(R.string.host))) {
                historyCount++;
            }
        }

        /**
         * The first finished page fades out the splash: 200 ms of waiting, then a 200 ms fade,
         * after which the splash is gone and the WebView shown. While the offline dialog is open
         * the splash stays, so a later finished page can still reveal the site.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            pageFinished = true;
            if (splashVisible && !offlineDialogShown) {
                // hide splash and show view
                AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setInterpolator(new AccelerateInterpolator());
                anim.setStartOffset(200);
                anim.setDuration(200);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        findViewById(R.id.splash).setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                        splashVisible = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                findViewById(R.id.splash).setAnimation(anim);
                findViewById(R.id.splash).startAnimation(anim);
                findViewById(R.id.splash_progress).setVisibility(View.GONE);
            }
            // Writes cookies to storage so the session survives the process being killed.
            CookieManager.getInstance().flush();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            pageFinished = false;
            homeUrl = url;
        }

        /**
         * Also runs for failed subresources of a page. The dialog appears only when the device has
         * no network.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            checkConnection();
        }

        /**
         * Intercepts all [user initiated] page link URLs, hands them over to handleUrl method
         *
         * @param view The WebView that is initiating the callback.
         * @param request Object containing the details of the request.
         * @return True if the host application wants to leave the current WebView
         * and handle the url itself, otherwise return false.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // A navigation after the page has finished starts fresh, so earlier redirect entries
            // are no longer skipped on back.
            if (pageFinished) {
                historyCount = 0;
            }
            Uri url = request.getUrl();

            // Any exception thrown in handleUrl blocks the load instead of crashing the activity.
            try {
                return handleUrl(url);
            } catch (Exception e) {
                return true;
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The request is neither proceeded nor cancelled
        }
    }

    /**
     * Handles new windows, script dialogs, load progress and file inputs for the main view.
     */
    private class ChromeClient extends WebChromeClient {

        private static void doNothing(DialogInterface dialogInterface, int i) {
        }

        /**
         * Button handlers that pass the user's choice back to the script waiting in onJsConfirm.
         */
        private static void confirmJs(JsResult result, DialogInterface dialogInterface, int i) {
            result.confirm();
        }

        private static void cancelJs(JsResult result, DialogInterface dialogInterface, int i) {
            result.cancel();
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }

        /**
         * Only one popup is tracked. It is closed by back, by onResume, by navigating to the
         * host and by the next popup.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            if (popupView != null) {
                container.removeView(popupView);
            }
            // Creates the web view for the new window
            if (resources.getBool(R.bool.useCustomWebView)) {
                // Both popup kinds are built with the application context kept by initWebView.
                popupView = new CustomWebView(context);
            }
            else {
                popupView = new WebView(context);
            }

            popupView.setVerticalScrollBarEnabled(false);
            popupView.setHorizontalScrollBarEnabled(false);
            // Popup pages use the same WebClient, so their links also pass through handleUrl and
            // their redirects are counted in historyCount.
            popupView.setWebViewClient(new WebClient());
            // Unlike the main handler, the popup progress bar shows even while the splash is
            // visible.
            popupView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    super.onProgressChanged(view, progress);
                    if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                        progressBar.setVisibility(ProgressBar.VISIBLE);
                    }
                    // set the progress value
                    progressBar.setProgress(progress);
                    if (progress == 100) {
                        progressBar.setVisibility(ProgressBar.GONE);
                    }
                }
            });
            popupView.getSettings().setJavaScriptEnabled(true);
            popupView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Added last to the container, so it is drawn above the main WebView.
            container.addView(popupView);
            // Handing the new view back through the transport message is what loads the page's new
            // window into it. Returning true confirms that a window was created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
            transport.setWebView(popupView);
            resultMsg.sendToTarget();

            return true;
        }


        /**
         * result.confirm runs at once, so the script continues while the dialog is still showing,
         * and the OK button only closes the dialog.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(view.getContext())
                    .setMessage(message)
                    .setPositiveButton("OK", BaseActivity.ChromeClient::doNothing)
                    .create()
                    .show();
            result.confirm();
            return true;
        }

        /**
         * The script waits until one of the buttons calls confirm or cancel. Returning true tells
         * the WebView that this dialog handles the prompt.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(view.getContext())
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> BaseActivity.ChromeClient.confirmJs(result, dialog, which))
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> BaseActivity.ChromeClient.cancelJs(result, dialog, which))
                    .create()
                    .show();
            return true;
        }

        /**
         * Same as the popup handler, but the bar stays hidden while the splash is visible. For
         * example, progress 30 shows the bar only once the splash is gone, and 100 always hides
         * it.
         */
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);
            if (!splashVisible && progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                progressBar.setVisibility(ProgressBar.VISIBLE);
            }
            // set the progress value
            progressBar.setProgress(progress);
            if (progress == 100) {
                progressBar.setVisibility(ProgressBar.GONE);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Double check that we don't have any existing callbacks
            if (BaseActivity.this.filePathCallback != null) {
                // The earlier request is answered with null, ending it as cancelled, before the
                // new callback replaces it.
                BaseActivity.this.filePathCallback.onReceiveValue(null);
            }
            BaseActivity.this.filePathCallback = filePathCallback;

            // Without camera permission, the chooser opens later from onRequestPermissionsResult.
            // Returning true means filePathCallback will be answered by this code.
            if (!hasCameraPermission(BaseActivity.this)) {
                requestCameraPermission(BaseActivity.this);
            } else {
                launchFileChooser(true);
            }
            return true;
        }
    }

    /**
     * Asks only on Android 6 and up, where runtime permissions exist. Code 200 is the case that
     * onRequestPermissionsResult matches.
     */
    private void requestCameraPermission(Activity context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // need to ask for permission first
            if (!hasCameraPermission(context)) {
                ActivityCompat.requestPermissions(
                        context,
                        new String[]{
                                Manifest.permission.CAMERA,
                        },
                        200
                );
                savePref("storagePermissionDisplayedAlready", "true");
            }
        }
    }

    /**
     * Request code 1 has no case in onRequestPermissionsResult. The outcome is read through
     * hasNotificationPermission the next time the user agent is built.
     */
    private void requestNotificationPermission(Activity context) {
        // Android 13
        ActivityCompat.requestPermissions(
                context,
                new String[]{
                        Manifest.permission.POST_NOTIFICATIONS,
                },
                1
        );
    }

    /**
     * Shows a non-cancelable offline dialog whose only button is retry. offlineDialogShown keeps
     * it to one at a time, and the isFinishing check skips it on a closing activity.
     */
    private void checkConnection() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            if (!offlineDialogShown && !this.isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.network_issue);
                builder.setMessage(R.string.network_not_available);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.retry, this::onRetryClicked);
                builder.create().show();
                offlineDialogShown = true;
            }
        }
    }

    /**
     * The flag is cleared before checkConnection, so the dialog reappears at once if the device is
     * still offline. When online, currentUrl is reloaded.
     */
    private void onRetryClicked(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        offlineDialogShown = false;
        if (isNetworkConnected()) {
            webView.loadUrl(currentUrl);
        }
        checkConnection();
    }

    /**
     * Handling the response when requesting permissions at runtime
     *
     * @param requestCode The request code passed in
     * @param permissions permissions
     * @param grantResults Results granted for permission
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 200:
                // The chooser opens either way, with the camera entry only when the permission was
                // granted. An empty result array counts as denied.
                boolean isPermitted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                launchFileChooser(isPermitted);
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Setup OneSignal and initialize the observer to check for subscription changes of push notifications
     */

    private String deviceId = "";
    /**
     * OneSignal user id, empty until one is assigned, and sent as player_id in the user agent.
     */
    private String playerId = "";

    /**
     * Does nothing when push is switched off or no app id is set. It needs resources and webView
     * from initWebView, because updateUserAgent reads the WebView settings.
     */
    protected void initOneSignal() {
        if (!resources.getBool(R.bool.onesignalActive) || "".equals(resources.getString(R.string.onesignal_app_id))) {
            return;
        }

        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);
        OneSignal.initWithContext(BaseActivity.this);
        OneSignal.setAppId(resources.getString(R.string.onesignal_app_id));
        // Opening a notification loads the url from its data in the main WebView.
        OneSignal.setNotificationOpenedHandler((res) -> handleNotificationAction(res));

        // A device that already has an id gets it into the user agent right away.
        if (OneSignal.getDeviceState().getUserId() != null) {
            playerId = OneSignal.getDeviceState().getUserId();
            updateUserAgent();
        }

        // Otherwise the observer waits for the first change from no id to an id, then rebuilds the
        // user agent. It is kept in a field so onDestroy can remove it.
        OneSignal.addSubscriptionObserver(subscriptionObserver = new OSSubscriptionObserver() {
            @Override
            public void onOSSubscriptionChanged(OSSubscriptionStateChanges state) {
                if (state.getFrom().getUserId() == null && state.getTo().getUserId() != null) {
                    playerId = OneSignal.getDeviceState().getUserId();
                    updateUserAgent();
                }
            }
        });
    }

    private OSSubscriptionObserver subscriptionObserver = null;

    /**
     * Handles the notification action by loading the URL from the notification's data.
     */
    private void handleNotificationAction(OSNotificationOpenedResult result) {
        JSONObject data = result.getNotification().getAdditionalData();
        String url = null;
        if (data == null) {
            return;
        }
        // With a null fallback, a missing url key gives null, so such a notification changes
        // nothing.
        url = data.optString("url", null);
        if (url == null) {
            return;
        }

        loadPage(url);
    }

    /**
     * Handling the response from a launched activity
     *
     * @param requestCode The request code
     * @param resultCode Result code from response
     * @param intent Intent type
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Uri[] results = null;
        // Only a successful chooser result fills results. A cancel or any other result answers the
        // callback with null.
        if (resultCode == RESULT_OK) {
            if (requestCode == INPUT_FILE_REQUEST_CODE) {
                if (filePathCallback == null) {
                    return;
                }
                // A camera capture with EXTRA_OUTPUT returns no data intent, so the Uri prepared
                // in launchFileChooser is used. A picked file arrives as the intent data instead.
                if (intent == null) {
                    if (cameraImageUri != null) {
                        results = new Uri[]{cameraImageUri};
                    }
                } else {
                    String result = intent.getDataString();
                    if (result != null) {
                        results = new Uri[]{Uri.parse(result)};
                    }
                }
            }
        }
        // An activity made anew while the chooser was open, as on rotation, has no callback.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(results);
        }
        // Both are cleared so the next chooser starts without stale values.
        filePathCallback = null;
        cameraImageUri = null;
    }

    /**
     * Builds a system chooser whose main entry picks any openable file. When permitted and some
     * app can take photos, it also adds a camera entry that writes to a new file.
     */
    private void launchFileChooser(boolean permitted) {
        Intent takePictureIntent = null;
        if (permitted) {
            takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File localPath = new File(getFilesDir(), "external_files");
                localPath.mkdir();
                // A random UUID name gives each capture its own file.
                File photoFile = new File(localPath, UUID.randomUUID() + ".jpg");

                cameraImageUri = FileProvider.getUriForFile(BaseActivity.this, "com.wortimmo.lux.provider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            }
        }

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("*/*");

        Intent[] intentArray;
        if (takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        } else {
            intentArray = new Intent[0];
        }
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, resources.getString(R.string.photoPrompt));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        // The result arrives in onActivityResult under INPUT_FILE_REQUEST_CODE.
        startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
    }

    /**
     * Loading an external WebView for barcodes or external URLs, printed once loaded
     *
     * @param url the URL to load
     */
    private void loadExternalPage(String url) {

        WebView externalWebView;

        // The hidden view's user agent carries the player id, device id and os, plus an empty
        // locationCoordinates map, but no notification flag.
        SimpleMap params = new SimpleMap();
        SimpleMap webViewExtra = new SimpleMap();
        SimpleMap locationCoordinates = new SimpleMap();

        webViewExtra.put("player_id", playerId);
        webViewExtra.put("device_id", deviceId);
        webViewExtra.put("os", "android");

        params.put("webViewExtra", webViewExtra);
        params.put("locationCoordinates", locationCoordinates);
        Gson gson = new Gson();
        String webViewExtraDataJSONString = gson.toJson(params);

        // The view is never added to the layout. It exists only to load the page and print it
        // through PrintWebClient.
        if (resources.getBool(R.bool.useCustomWebView)) {
            externalWebView = new CustomWebView(context);
        } else {
            externalWebView = new WebView(context);
        }

        externalWebView.setVerticalScrollBarEnabled(false);
        externalWebView.setHorizontalScrollBarEnabled(false);
        externalWebView.setWebViewClient(new PrintWebClient(this));
        externalWebView.setWebChromeClient(new WebChromeClient());
        // Built on the base user agent captured in updateUserAgent, which stays empty if that
        // method has never run.
        externalWebView.getSettings().setUserAgentString(userAgent + " webViewExtraDataIdentifier" + webViewExtraDataJSONString);
        externalWebView.loadUrl(url);
    }

    /**
     * Base user agent of the WebView, extended with the player and device data
     */
    private String userAgent = "";

    private void updateUserAgent() {
        // The base user agent is captured once, at the first call and so before any extension, so
        // each call appends the extra data to the WebView default instead of to an already
        // extended string.
        if (userAgent.isEmpty()) {
            userAgent = webView.getSettings().getUserAgentString();
        }
        SimpleMap params = new SimpleMap();
        SimpleMap webViewExtra = new SimpleMap();

        webViewExtra.put("player_id", playerId);
        webViewExtra.put("device_id", deviceId);
        webViewExtra.put("os", "android");
        // The permission is read on every call, so a grant made after an asknot request shows up
        // with the next loadPage.
        webViewExtra.put("has_notification_enabled", hasNotificationPermission(BaseActivity.this) ? "true" : "false");
        params.put("webViewExtra", webViewExtra);

        Gson gson = new Gson();
        String webViewExtraDataJSONString = gson.toJson(params);
        // The result is the base string, a space, the webViewExtraDataIdentifier marker, then the
        // JSON, so the site can split the data off at that marker.
        webView.getSettings().setUserAgentString(userAgent + " webViewExtraDataIdentifier" + webViewExtraDataJSONString);
    }

    /**
     * Creates the dialog to select between languages
     */
    private Dialog createLanguageDialog() {
        // Create dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the user must pick an entry. The entries shown are the language codes
        // themselves.
        builder.setTitle(R.string.languageDialogTitle)
                .setCancelable(false)
                .setItems(R.array.languageCodes, this::onLanguageSelected);
        return builder.create();
    }

    /**
     * which is the index of the tapped entry in the same languageCodes array, so 1 picks the
     * second code. The dialog is marked as shown before the language is applied and the home page
     * loaded.
     */
    private void onLanguageSelected(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        // Get the resource array
        String[] languageCodes = resources.getStringArray(R.array.languageCodes);
        String selectedLanguage = languageCodes[which];
        savePref("selectedLanguageDialogAlreadyShowed", "true");
        setLanguage(selectedLanguage);
        loadHome(selectedLanguage);
    }

    private void loadHome(String selectedLanguage) {
        String url = resources.getString(R.string.home_url);
        // With isMultiLanguage on, the code is appended directly to home_url. A home URL ending in
        // a slash plus the code de gives a URL ending in /de.
        loadPage(resources.getBool(R.bool.isMultiLanguage) ? url + selectedLanguage : url);
    }

    /**
     * Called last in onCreate. It loads the first page, unless the language dialog opens, which
     * loads it after a choice.
     */
    protected void setupLanguage() {
        String selectedLanguage = getPref("selectedLanguage");
        // Empty means no language chosen yet, so the default is applied and stored. A stored
        // language is only used here to build the home URL.
        if (selectedLanguage.equals("")) {
            selectedLanguage = resources.getString(R.string.default_language);
            setLanguage(selectedLanguage);
        }

        String selectedLanguageDialogAlreadyShowed = getPref("selectedLanguageDialogAlreadyShowed");
        // The dialog shows only on a first start with languageSelectionDialogInitial on. Otherwise
        // the flag is stored, so the dialog is not shown on later starts.
        if (resources.getBool(R.bool.languageSelectionDialogInitial) && selectedLanguageDialogAlreadyShowed.isEmpty()) {
            Dialog languageDialog = createLanguageDialog();
            languageDialog.show();
        } else {
            savePref("selectedLanguageDialogAlreadyShowed", "true");
            loadHome(selectedLanguage);
        }
    }

    /**
     * Creates an intent to send an e-mail with prefilled fields
     */
    private Intent createEmailIntent(String address, String subject, String body, String cc) {
        // The message/rfc822 type narrows the chooser to mail apps. cc is passed as a single
        // string.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(android.content.Intent.EXTRA_CC, cc);
        intent.setType("message/rfc822");
        return intent;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The page fills the screen, so the action bar is hidden each time the activity starts.
        getSupportActionBar().hide();
    }

    /**
     * Restore the instance
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        // Saved state replaces the intent extras stored in onCreate.
        extras = inState;
    }

    /**
     * Sets up the views, OneSignal and the language
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extras = getIntent().getExtras();
        // The layout must exist before initWebView looks up its views. OneSignal follows because
        // updateUserAgent needs the WebView, and setupLanguage goes last because it starts the
        // first load.
        setContentView(R.layout.activity_main);
        initWebView();
        initOneSignal();
        setupLanguage();
    }

    /**
     * Resumes the webview
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView that onPause paused.
        webView.onResume();

        if (popupView != null) {
            // close popup when app is re-opened
            popupView.setVisibility(View.GONE);
            container.removeView(popupView);
            popupView = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the observer registered in initOneSignal so it no longer refers to this
        // destroyed activity.
        if (subscriptionObserver != null) {
            OneSignal.removeSubscriptionObserver(subscriptionObserver);
        }
        super.onDestroy();
    }

    /**
     * Pauses the WebView
     */
    @Override
    protected void onPause() {
        // The WebView is paused before the activity itself.
        webView.onPause();
        super.onPause();
    }

    /**
     * Closes the popup or goes back in the WebView history
     */
    @Override
    public void onBackPressed() {
        // An open popup is closed first, without touching the main history.
        if (popupView != null) {
            popupView.setVisibility(View.GONE);
            container.removeView(popupView);
            popupView = null;
        }
        else if (webView.canGoBack()) {
            // Entries counted in historyCount are stepped over in one press. For example, 3
            // counted entries mean three goBack calls.
            if (historyCount > 0) {
                while (historyCount > 0) {
                    webView.goBack();
                    historyCount--;
                }
                historyCount = 0;
            } else {

                webView.goBack();
            }
        } else {
            // With no history left, the default handling closes the activity.
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent, and its extras replace the stored
        // ones.
        setIntent(intent);
        extras = intent.getExtras();
    }
}
