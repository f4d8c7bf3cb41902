/*
 * Shows an ad from a home feed item in a WebView and reports when it has been displayed. fillWith
 * builds the ad URL from the public user id and only configures and loads the WebView when more
 * than images is requested and the URL has changed. Its WebViewClient keeps the row hidden while
 * loading, sends any navigation to another app, and on finish shows the row and notifies the
 * weakly held listener. On errors it keeps the row hidden. Splash ads also fill their parent, get
 * a screen-fitted initial scale, and close their enclosing view on error or after a two-second
 * timeout.
 */
package com.priverix.sportlinked.viewholder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.model.Ad;
import com.priverix.sportlinked.model.HomeContent;
import com.priverix.sportlinked.model.HomeItem;
import com.priverix.sportlinked.util.HttpUtil;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class AdViewHolder extends BaseHomeItemViewHolder {


    /**
     * The URL last handed to the WebView. A rebind with the same URL skips reloading, so the row
     * keeps its current page.
     */
    private String lastUrl = null;

    /**
     * Set by the owner of this holder and held weakly so the holder does not keep the listener
     * alive. notifyAdLoaded does nothing when either the reference or its target is null.
     */
    public WeakReference<AdViewLoadListener> loadListener;
    public AdViewHolder(ViewGroup parent) {
        super(parent, R.layout.list_item_ad);
    }

    @Override
    public void fillWith(Fragment fragment, HomeItem item, boolean onlyImages) {
        fillWith(fragment.getActivity(), item, onlyImages);
    }


    public void fillWith(final Activity activity, HomeItem item, boolean onlyImages) {
        final Ad ad = (Ad) item;
        final String url = ad.getURL(HomeContent.getInstance(activity).getPublicUserId());

        // When onlyImages is true or the URL is unchanged, nothing below runs, and the row keeps
        // its page and visibility.
        if (!onlyImages && !url.equals(lastUrl)) {
            final WebView webView = (WebView) itemView.findViewById(R.id.webview);
            if (ad.isSplash()) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                webView.setLayoutParams(params);
            }

            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Consuming move events stops the WebView from scrolling or panning the ad.
                    // Taps and other events still reach it.
                    return (event.getAction() == MotionEvent.ACTION_MOVE);
                }
            });

            webView.setWebViewClient(new WebViewClient() {

                private boolean pageFinished = false;
                private boolean errorOccurred = false;

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every navigation the page starts goes to an ACTION_VIEW intent, and
                    // returning true stops the WebView from loading it. If no app can handle the
                    // intent, the stack trace is printed and the page stays as it is.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // The row stays hidden until onPageFinished shows it.
                    itemView.setVisibility(View.GONE);
                    if (ad.isSplash()) {
                        // Splash timeout: a background thread waits 2000 ms and then closes the
                        // splash unless onPageFinished has set pageFinished by then.
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (!pageFinished) {
                                    closeSplash(activity);
                                }
                            }
                        };
                        thread.start();
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    handleError();
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    // Only main-frame failures count, so a broken image or script inside the ad
                    // does not hide it.
                    if (request.isForMainFrame()) {
                        handleError();
                    }
                }

                private void handleError() {
                    // errorOccurred makes the later onPageFinished skip showing the row and
                    // notifying the listener.
                    errorOccurred = true;
                    itemView.setVisibility(View.GONE);
                    if (ad.isSplash()) {
                        closeSplash(activity);
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // This is set even after an error, so the splash timeout does not close the
                    // splash a second time.
                    pageFinished = true;
                    if (errorOccurred) {
                        return;
                    }
                    notifyAdLoaded();
                    itemView.setVisibility(View.VISIBLE);
                    // Clears the body's horizontal margins and padding through javascript: URLs so
                    // the ad spans the full width, then requests a new layout.
                    view.loadUrl("javascript:document.body.style.marginLeft=\"0%\"; void 0");
                    view.loadUrl("javascript:document.body.style.marginRight=\"0%\"; void 0");
                    view.loadUrl("javascript:document.body.style.paddingLeft=\"0%\"; void 0");
                    view.loadUrl("javascript:document.body.style.paddingRight=\"0%\"; void 0");
                    view.requestLayout();
                }
            });

            if (ad.isSplash()) {
                webView.setInitialScale(computeInitialScale(activity));
            }

            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);

            if (Build.VERSION.SDK_INT >= 11) {
                // setLayerType exists only from API 11 onward.
                webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            }
            webView.setScrollContainer(false);

            // Below API 23, onReceivedHttpError is not delivered. For a splash ad the URL is
            // therefore first read on a background thread with HttpUtil.readResponse. If that
            // throws, the splash closes; otherwise the WebView loads the URL on the UI thread.
            if (ad.isSplash() && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            HttpUtil.readResponse((HttpURLConnection) new URL(url).openConnection());
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl(url);
                                }
                            });
                        } catch (Exception e) {
                            closeSplash(activity);
                        }
                    }
                };
                thread.start();
            } else {
                webView.loadUrl(url);
            }
            // Recorded once the load has started or been queued, so the next rebind with the same
            // URL is skipped.
            lastUrl = url;
        }
    }

    private void notifyAdLoaded() {
        if (loadListener!=null) {
            AdViewLoadListener listener = loadListener.get();
            if (listener!=null) {
                listener.adWasLoadedAndDisplayed();
            }
        }
    }

    /**
     * Can be reached from the timeout and prefetch threads, so the click is posted to the UI
     * thread. It finds the close view through itemView's grandparent and prints any exception,
     * such as a missing parent or view.
     */
    private void closeSplash(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // HACK: click the close button of the enclosing view
                    ((ViewGroup) itemView.getParent().getParent()).findViewById(R.id.close).performClick();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Returns the largest whole percentage at which 640 by 960 content fits the display, minus 2
     * px of width and 60 px of height. For a 1080 by 1920 display, the width factor is 1078/640 =
     * 1.684 and the height factor is 1860/960 = 1.9375. The smaller factor gives 168.4, which the
     * int cast truncates to 168.
     */
    private int computeInitialScale(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Activity.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int widthPixels = display.getWidth();
        int heightPixels = display.getHeight();

        // In pixels.
        int widthSpacing = 2;
        int heightSpacing = 60;

        int contentWidth = 640 + 0;
        int contentHeight = 960 + 0;

        float widthFactor = (widthPixels - widthSpacing) / (float) contentWidth;
        float heightFactor = (heightPixels - heightSpacing) / (float) contentHeight;

        int percentage = (int) (Math.min(widthFactor, heightFactor) * 100);

        return percentage;
    }

    public interface AdViewLoadListener {
        void adWasLoadedAndDisplayed();
    }
}
