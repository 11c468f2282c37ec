/*
 * Embeds a WebView browser with an address bar, a go button and a stop/reload button, starting at
 * the home page stored in preferences. checkUrl turns typed text into a URL or a Google search,
 * and any address mentioning youtube is sent back to Google. The WebViewClient watches navigations
 * and loaded resources for media or document file extensions and hands a match to the downloader
 * activity through an explicit ACTION_VIEW intent instead of loading it. The action button's tag,
 * "stop" or "reload", records the load state and is flipped by the client callbacks and by
 * refreshOrStop.
 */
package com.lorsatix.xxhdvideodownloader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A simple {@link Fragment} subclass.
 */
public class ViratWebBrowserFragment extends Fragment {
    public WebView mWebView;
    private EditText url;
    private ImageButton go;
    private ImageButton action;
    /**
     * Set on creation and after each go() to the normalised address text.
     */
    private String previosUrl;
    private SharedPreferences settings;
    private Boolean javascript;

    private ProgressBar progressBar;
    /**
     * Captured once on creation and compared with the activity's package when the downloader is
     * launched.
     */
    private String PACKAGE_NAME;
    /**
     * Media matches waiting to launch; every launch attempt resets it to 0.
     */
    private int counter = 0;
    /**
     * One-shot pass flag, set after the downloader starts. The next navigation or loaded resource
     * is then let through unchecked, and it clears the flag.
     */
    private boolean download = false;
    private String homeString;


    public ViratWebBrowserFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_browser, container, false);
        // Hides a view owned by the hosting activity while the browser is shown; nothing here
        // shows it again.
        getActivity().findViewById(R.id.startAppBanner).setVisibility(View.GONE);
        progressBar = v.findViewById(R.id.browserProgress);
        mWebView = v.findViewById(R.id.webView);
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        homeString = settings.getString("home", "http://www.google.com");
        // An empty stored value falls back to the Google home page, the same as a missing one.
        if (homeString.equals("")) {
            homeString = "http://www.google.com";
        }

        go = v.findViewById(R.id.go);

        go.setOnClickListener(new btnGoListner());

        action = v.findViewById(R.id.action);
        action.setOnClickListener(new btnActionListner());

        previosUrl = homeString;

        // url must be assigned before checkUrl runs, because checkUrl writes to it and to the
        // action button found above.
        url = v.findViewById(R.id.urlText);
        url.setText(checkUrl(homeString));
        url.setOnEditorActionListener(new btnUrlListner());

        PACKAGE_NAME = getActivity().getPackageName();

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setBuiltInZoomControls(true);

        // JavaScript is on unless the "javascript" preference is false, and the setting is read
        // only when the view is created.
        javascript = settings.getBoolean("javascript", true);
        if (javascript) {
            webSettings.setJavaScriptEnabled(true);
        } else {
            webSettings.setJavaScriptEnabled(false);
        }

        mWebView.setWebChromeClient(new webViewCromeClient());
        mWebView.requestFocus(View.FOCUS_DOWN);
        mWebView.setOnTouchListener(new webViewClickListner());
        mWebView.setWebViewClient(new webViewClientListners());
        // Loads the normalised address that checkUrl has just written into the bar.
        mWebView.loadUrl(url.getText().toString());
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Above Honeycomb the WebView is paused. Older versions instead load the default page.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onPause();
        } else {
            mWebView.loadUrl("http://www.google.com");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            // Resumes the WebView only on the versions where onPause paused it; older versions
            // keep the page loaded in onPause.
            mWebView.onResume();
        }
    }

    @SuppressLint ({"WrongConstant"})
    public void go(){
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
        // Hides the keyboard, then loads the normalised address. checkUrl rewrites the bar, so
        // previosUrl stores the normalised text rather than what was typed.
        Log.d("URL", url.getText().toString());

        mWebView.loadUrl(checkUrl(url.getText().toString()));
        previosUrl = url.getText().toString();
        action.setTag("stop");
        action.setImageResource(R.drawable.ic_close_black_24dp);
    }
    /**
     * Toggles by tag: "reload" reloads and switches to stop, and "stop" stops and switches to
     * reload. Any other tag does nothing.
     */
    public void refreshOrStop(){
        if (action.getTag().equals("reload")) {
            mWebView.reload();
            action.setTag("stop");
            action.setImageResource(R.drawable.ic_close_black_24dp);
        } else if (action.getTag().equals("stop")) {
            mWebView.stopLoading();
            action.setTag("reload");
            action.setImageResource(R.drawable.ic_refresh_black_24dp);
        }
    }
    private String checkUrl(String text) {
        Log.i("URL START - ", text);
        action.setTag("stop");
        action.setImageResource(R.drawable.ic_close_black_24dp);
        if (!text.toLowerCase().contains("http://") && !text.toLowerCase().contains("https://") && !text.toLowerCase().contains("http://www.google.com")) {
            if (text.toLowerCase().contains("www.")) {
                text = "http://" + text;
            } else {
                text = "http://www.google.com/search?q=" + Uri.encode(text);
            }
            if (text.toLowerCase().contains("youtube")) {
               text = "http://www.google.com";
            }
        }
        url.setText(text);
        Log.i("URL END - ", text);
        return text;
    }
    class webViewClientListners extends WebViewClient {
        /**
         * Checks run in order: the youtube redirect first, then the one-shot download flag, then
         * the extension test. Only an ordinary link reaches the default handling.
         */
        public boolean shouldOverrideUrlLoading(WebView webview, String string) {
            Log.d("URL", string);
            if (string.toLowerCase().contains("youtube")) {
                mWebView.loadUrl("http://www.google.com");
                download = false;
                // Returning true cancels the original navigation, and the Google page load
                // replaces it.
                return true;

            }
            if (download == true) {
                download = false;
                return super.shouldOverrideUrlLoading(webview, string);
            }
            // Extensions are matched case-insensitively anywhere in the URL, query string
            // included, so "page?f=.pdf" also counts.
            if (string.toUpperCase().contains(".MP4") || string.toUpperCase().contains(".3GP") || string.toUpperCase().contains(".PDF") || string.toUpperCase().contains(".APK") || string.toUpperCase().contains(".MP3") || string.toUpperCase().contains(".APE") || string.toUpperCase().contains(".AVI") || string.toUpperCase().contains(".WMV") || string.toUpperCase().contains(".WAV") || string.toUpperCase().contains(".ASF") || string.toUpperCase().contains(".MPG") || string.toUpperCase().contains(".AMR") || string.toUpperCase().contains(".OGG") || string.toUpperCase().contains(".OGA") || string.toUpperCase().contains(".OGV") || string.toUpperCase().contains(".WMA") || string.toUpperCase().contains(".DOC") || string.toUpperCase().contains(".PPT") || string.toUpperCase().contains(".PPS") || string.toUpperCase().contains(".PPX") || string.toUpperCase().contains(".XLS") || string.toUpperCase().contains(".CHM") || string.toUpperCase().contains(".TXT") || string.toUpperCase().contains(".ZIP") || string.toUpperCase().contains(".RAR") || string.toUpperCase().contains(".MKV") || string.toUpperCase().contains(".SWF") || string.toUpperCase().contains(".FLV") || string.toUpperCase().contains(".PCS") || string.toUpperCase().contains(".MOV")) {
                counter += 1;
                // The downloader starts only when counter reaches 1; a start, failed or not, resets
                // it to 0.
                if (counter == 1) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(string), "video/*");
                        // Both branches name the same downloader activity class; the first uses
                        // the running package and the second a fixed package name.
                        if (PACKAGE_NAME.equals(getActivity().getPackageName())) {
                            intent.setClassName(getActivity().getPackageName(), "com.lorsatix.xxhdvideodownloader.activity.ViratVideoDownloaderBrowser");
                        } else {
                            intent.setClassName("com.lorsatix.xxhdvideodownloader", "com.lorsatix.xxhdvideodownloader.activity.ViratVideoDownloaderBrowser");
                        }
                        startActivity(intent);
                        download = true;
                        counter = 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                        counter = 0;
                    }

                }
                // The WebView never loads a matched URL itself, whether the launch succeeded or
                // not.
                return true;
            }
            action.setTag("stop");
            action.setImageResource(R.drawable.ic_close_black_24dp);
            return super.shouldOverrideUrlLoading(webview, string);
        }

        /**
         * Resource loads, such as a player fetching a video, are checked too, but only for .MP4
         * anywhere in the address and not ending in a listed image extension. So "a.mp4?x.jpg" is
         * skipped, while "a.mp4?x=1" launches the downloader.
         */
        public void onLoadResource(WebView webview, String resourceUrl) {
            if (download == true) {
                download = false;
                super.onLoadResource(webview, resourceUrl);
                return ;
            }
            if ((resourceUrl.toUpperCase().contains(".MP4")) && (!resourceUrl.toUpperCase().endsWith(".ANI")) && (!resourceUrl.toUpperCase().endsWith(".BMP")) && (!resourceUrl.toUpperCase().endsWith(".CAL")) && (!resourceUrl.toUpperCase().endsWith(".FAX")) && (!resourceUrl.toUpperCase().endsWith(".GIF")) && (!resourceUrl.toUpperCase().endsWith(".IMG")) && (!resourceUrl.toUpperCase().endsWith(".JBG")) && (!resourceUrl.toUpperCase().endsWith(".JPE")) && (!resourceUrl.toUpperCase().endsWith(".JPEG")) && (!resourceUrl.toUpperCase().endsWith(".JPG")) && (!resourceUrl.toUpperCase().endsWith(".MAC")) && (!resourceUrl.toUpperCase().endsWith(".PBM")) && (!resourceUrl.toUpperCase().endsWith(".PCD")) && (!resourceUrl.toUpperCase().endsWith(".PCX")) && (!resourceUrl.toUpperCase().endsWith(".PCT")) && (!resourceUrl.toUpperCase().endsWith(".PGM")) && (!resourceUrl.toUpperCase().endsWith(".PNG")) && (!resourceUrl.toUpperCase().endsWith(".PPM")) && (!resourceUrl.toUpperCase().endsWith(".PSD")) && (!resourceUrl.toUpperCase().endsWith(".RAS")) && (!resourceUrl.toUpperCase().endsWith(".TGA")) && (!resourceUrl.toUpperCase().endsWith(".TIFF")) && (!resourceUrl.toUpperCase().endsWith(".WMF"))) {
                counter += 1;
                if (counter == 1) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(resourceUrl), "video/*");
                        if (PACKAGE_NAME.equals(getActivity().getPackageName())) {
                            intent.setClassName(getActivity().getPackageName(), "com.lorsatix.xxhdvideodownloader.activity.ViratVideoDownloaderBrowser");
                        } else {
                            intent.setClassName("com.lorsatix.xxhdvideodownloader", "com.lorsatix.xxhdvideodownloader.activity.ViratVideoDownloaderBrowser");
                        }
                        startActivity(intent);
                        download = true;
                        counter = 0;
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        counter = 0;
                    }
                }
                return;
            }
            // Any other resource marks the page as still loading.
            action.setTag("stop");
            action.setImageResource(R.drawable.ic_close_black_24dp);
        }

        /**
         * When a page finishes, the bar shows the WebView's final address after redirects and the
         * button switches to reload. A finished youtube page is replaced by Google instead.
         */
        public void onPageFinished(WebView webview, String string) {
           if (mWebView.getUrl().toLowerCase().contains("youtube")) {
                mWebView.loadUrl("http://www.google.com");
                return;
            }
            url.setText(mWebView.getUrl());
            action.setTag("reload");
            action.setImageResource(R.drawable.ic_refresh_black_24dp);
        }
    }

    class webViewClickListner implements View.OnTouchListener {
        /**
         * Requests focus on touch down or up when the WebView lacks it, so it can take keyboard
         * input. When it already has focus, ACTION_DOWN falls through into the ACTION_UP case,
         * whose check fails again, so nothing happens.
         */
        public boolean onTouch(View view, MotionEvent event) {
            // Returning false still lets the WebView handle the touch itself.
            switch (event.getAction()) {
                default:
                    break;
                case MotionEvent.ACTION_DOWN:
                    if (!view.hasFocus()) {
                        view.requestFocus();
                        break;
                    }
                case MotionEvent.ACTION_UP:
                    if (!view.hasFocus()) {
                        view.requestFocus();
                        break;
                    }

            }

            return false;
        }
    }

    class webViewCromeClient extends WebChromeClient {

        /**
         * The bar appears for any progress below 100 and hides at exactly 100, so each new load
         * shows it again.
         */
        public void onProgressChanged(WebView webview, int newProgress) {
            if ((newProgress < 100) && (progressBar.getVisibility() == View.GONE))
                progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(newProgress);
            if (newProgress == 100)
                progressBar.setVisibility(View.GONE);
        }
    }
    class btnUrlListner implements TextView.OnEditorActionListener {
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
        {
            // Only the keyboard's Go action is consumed; other actions return false and get the
            // TextView's default handling.
            if (actionId == EditorInfo.IME_ACTION_GO)
            {

                go();
                return true;
            }
            return false;
        }
    }

    class btnGoListner implements View.OnClickListener {
        btnGoListner() {}

        public void onClick(View view)
        {
            go();
        }
    }
    class btnActionListner implements View.OnClickListener
    {
        btnActionListner() {}

        public void onClick(View view)
        {
            refreshOrStop();
        }
    }
}
