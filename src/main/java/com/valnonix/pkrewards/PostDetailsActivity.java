/*
 * Shows one reward item received as a serialized extra and lets the user claim it through a
 * companion app. When that app is installed, the claim button loads the item URL into a WebView
 * that is never added to the layout. Its client follows redirects until a host in allowedHosts
 * appears, then offers that URI to the app through a prompt. At the same time it posts a view
 * record, whose success marks the item read and redraws the screen. Leaving by back or the toolbar
 * returns the item, possibly updated, to the caller.
 */
package com.valnonix.pkrewards;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bfusion.pkrewards.R;
import com.valnonix.pkrewards.model.PkItem;
import com.valnonix.pkrewards.util.AdLoader;
import com.valnonix.pkrewards.util.AppPrefs;
import com.valnonix.pkrewards.util.AppUtils;
import com.valnonix.pkrewards.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class PostDetailsActivity extends BaseActivity {
    private static final String TAG = PostDetailsActivity.class.getSimpleName();
    /**
     * Hosts whose redirects are taken over for the app prompt; the list is static and onCreate
     * adds to it on every creation, so duplicates build up, which the contains check tolerates.
     */
    private static final List<String> allowedHosts = new ArrayList<>();
    private Context context;
    private PkItem pkItem;

    private ImageView imageView;
    private TextView titleView;
    private TextView postedOnView;
    private Button claimButton;
    private RelativeLayout bigBannerLayout;
    private RelativeLayout bannerLayout;

    private WebView webView;

    private void findViews() {
        imageView = findViewById(R.id.img_item);
        titleView = findViewById(R.id.txt_title);
        postedOnView = findViewById(R.id.txt_posted_on);
        claimButton = findViewById(R.id.btn_claim);
        bigBannerLayout = findViewById(R.id.bigBannerView);
        bannerLayout = findViewById(R.id.bannerView);
    }

    /**
     * Fills the views from pkItem and rebinds the claim button; it runs again after a recorded
     * view, so the read state and image follow the latest item values. Any exception, such as a
     * null field, finishes the screen through onBackPressed.
     */
    private void populateViews() {
        try {
            titleView.setText(pkItem.getTitle());
            postedOnView.setText(AppUtils.formatDate(pkItem.getPostedOn()));

            // The local drawable is set first so the view shows the right read state even when no
            // remote image loads.
            imageView.setImageDrawable(!pkItem.isRead() ? ContextCompat.getDrawable(context,
                    R.drawable.image_unread) : ContextCompat.getDrawable(context, R.drawable.image_read));

            if (!pkItem.getImage().equals("")) {
                Glide.with(context)
                        .load("http://rewards.example/upload/type_image/" + pkItem.getImage())
                        .apply(pkItem.isRead().booleanValue() ? RequestOptions.placeholderOf(R.drawable.image_read)
                                : RequestOptions.placeholderOf(R.drawable.image_unread))
                        .into(imageView);
            }

            claimButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Whether the companion app is installed decides the path: with it, the claim
                    // goes through the WebView; without it, a toast asks the user to install it
                    // and a browser link is opened.
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.jellybtn.cashkingmobile");

                    if (launchIntent != null) {
                        loadWebPage(pkItem.getId(), pkItem.getUrl());
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getApplicationContext() != null) {
                                    Toast.makeText(getApplicationContext(), getString(R.string
                                            .download_pirate_king_app), Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://pk.jellybtn.com/3tLvzK9"));
                        startActivity(intent);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    /**
     * Does nothing when the network check fails. Otherwise it opens the progress dialog, whose
     * cancel stops and destroys the WebView, and starts loading url in a new WebView; the rest of
     * the flow happens in the client callbacks.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void loadWebPage(final String pk_id, String url) {
        AppUtils.logDebug("url", url);

        try {
            if (NetworkUtils.checkNetwork(context)) {
                showDialog(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (webView != null) {
                            webView.stopLoading();
                            webView.destroy();
                        }
                    }
                });

                WebViewClient webViewClient = new WebViewClient() {
                    // Returning true stops the WebView from loading the URI itself; false lets it
                    // follow the link.
                    private boolean handleUri(final Uri uri) {
                        AppUtils.logDebug("shouldOverrideUrlLoading", "URL : " + uri);

                        // Losing the network mid-redirect switches the dialog to state 2, the same
                        // state every load error uses here, and blocks the load.
                        if (!NetworkUtils.isNetworkAvailable(context)) {
                            showDialogState(2);
                            return true;
                        }

                        String host = uri.getHost();

                        // URIs with no host are left to the WebView.
                        if (host == null) {
                            return false;
                        }

                        AppUtils.logDebug("handleUri", "Host : " + host);

                        // A URI whose host equals the app's package name is swallowed and the
                        // dialog made cancelable, so the user can back out.
                        if (host.equals("com.jellybtn.cashkingmobile")) {
                            setDialogCancelable(true);
                            return true;
                        }

                        // Reaching an allowed host ends the redirect chain: the dialog cannot be
                        // cancelled while the prompt shows, and the view is recorded at once.
                        if (allowedHosts.contains(host)) {
                            setDialogCancelable(false);
                            showPromptForApp(pk_id, uri);
                            return true;
                        }

                        return false;
                    }

                    @Override
                    public void onPageFinished(WebView view, String urlString) {
                        super.onPageFinished(view, urlString);
                        AppUtils.logDebug(TAG, "onPageFinished : " + urlString);
                    }

                    // This is used for Android < API 23
                    @Override
                    public void onReceivedError(final WebView view, final int errorCode, final String
                            description, final String failingUrl) {

                        showDialogState(2);

                        // Links with custom schemes still show the error state but no toast.
                        if (errorCode != WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), getString(R.string
                                            .server_error), Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        Log.e("onReceivedError != 23", "Oh no! : " + description);
                    }

                    // This is used for Android >= API 23
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request,
                                                WebResourceError rerror) {

                        // Forwards to the older overload so both API levels share one error path;
                        // on API 23 and later this callback also fires for failed subresources,
                        // not only the main page.
                        onReceivedError(view, rerror.getErrorCode(), rerror.getDescription().toString(),
                                request.getUrl().toString());
                    }

                    @Override
                    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                        super.onReceivedHttpError(view, request, errorResponse);
                        showDialogState(2);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        // Both overloads route into handleUri: this one is used on newer API
                        // levels, the string one on older ones.
                        return handleUri(request.getUrl());
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return handleUri(Uri.parse(url));
                    }
                };

                if (webView != null) {
                    webView.destroy();
                }
                webView = new WebView(this);
                webView.getSettings().setBuiltInZoomControls(false);
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setDisplayZoomControls(false);
                // Each click builds a fresh WebView, the earlier one destroyed, with history and
                // cache cleared, so no earlier redirect state carries over.
                webView.clearHistory();
                webView.clearCache(true);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setSupportZoom(true);
                webView.setWebViewClient(webViewClient);

                webView.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        return true;
                    }
                });
                webView.setLongClickable(false);
                webView.setHapticFeedbackEnabled(false);
                webView.getSettings().setUseWideViewPort(false);
                webView.getSettings().setLoadWithOverviewMode(false);

                webView.loadUrl(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back, the toolbar arrow and a failed populate all leave through finishWithResult, so the
        // caller gets RESULT_OK on each of these paths.
        finishWithResult();
    }

    @Override
    protected void onDestroy() {
        // Releases the most recent WebView; earlier ones were destroyed when replaced.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    private void finishWithResult() {
        // pkItem carries any read flag and view count changes made by sendViewRecord back to the
        // caller; it is null if the screen opened without an item.
        setResult(RESULT_OK, new Intent().putExtra("pk_object", pkItem));
        finish();
    }

    /**
     * Hands the intercepted URI to the companion app by reusing its launch intent with ACTION_VIEW
     * and that URI as data; NEW_TASK with CLEAR_TASK starts the app in a fresh task, clearing any
     * task it already had. If the app is no longer installed, nothing happens.
     */
    private void openPirateKingApp(Uri pirateKingUri) {
        try {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.jellybtn.cashkingmobile");

            if (launchIntent != null) {
                launchIntent.setAction(Intent.ACTION_VIEW);
                launchIntent.setData(pirateKingUri);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                        .FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(launchIntent);
                AppUtils.logDebug("Finished", "Start App : " + pirateKingUri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendViewRecord(String pk_id) {
        final String PK_VIEW_URL = "https://rewards.example/api/pk_view.php";

        // Cancelling by the same tag first leaves at most one view request in flight, so a second
        // prompt drops the earlier request.
        AndroidNetworking.cancel(PK_VIEW_URL);

        AndroidNetworking.post(PK_VIEW_URL)
                .addBodyParameter("device_type", "android")
                .addBodyParameter("app_token", AppPrefs.getHashKey())
                .addBodyParameter("app_version", String.valueOf(AppPrefs.getAppVersionCode()))
                .addBodyParameter("app_package", AppPrefs.getAppPackage())
                .addBodyParameter("device_id", AppPrefs.getDeviceId())
                .addBodyParameter("user_id", AppPrefs.getUserId())
                .addBodyParameter("pk_id", pk_id)
                .setTag(PK_VIEW_URL)
                .setPriority(Priority.HIGH)
                .build()
                .getAsString(new StringRequestListener() {
                    // Any successful response counts, whatever its body; errors are ignored and
                    // leave the item unread.
                    @Override
                    public void onResponse(String response) {
                        // The count is raised only on the first recorded view, so repeat claims of
                        // an item already read do not inflate it; for example, an unread item with
                        // count 4 becomes read with count 5.
                        if (!pkItem.isRead())
                            pkItem.setViewCount(String.valueOf(Integer.parseInt(pkItem.getViewCount()) + 1));

                        pkItem.setRead(true);
                        populateViews();
                    }

                    @Override
                    public void onError(ANError error) {
                    }
                });
    }


    private void showPromptForApp(final String pk_id, final Uri pirateKingUri) {
        // Dialog state 1 gets two listeners: the first opens the app with the URI and dismisses,
        // the second only dismisses.
        applyDialogState(1, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPirateKingApp(pirateKingUri);
                dismissDialog();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
            }
        });

        // The view is recorded as soon as the prompt appears, whichever button the user later
        // picks.
        sendViewRecord(pk_id);
    }

    /**
     * Clears the notification whose numeric id matches the item id; a non-numeric id makes
     * parseInt throw, which is caught and only printed.
     */
    private void cancelNotification(final String notificationId) {
        try {
            NotificationManager nm = (NotificationManager) getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            if (nm != null) {
                nm.cancel(Integer.parseInt(notificationId));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_details);

        context = this;

        // Without the item extra the screen finishes at once, returning a null item.
        if (getIntent().hasExtra("pk_object")) {
            pkItem = (PkItem) getIntent().getSerializableExtra("pk_object");

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            findViews();

            allowedHosts.add("app.appsflyer.com");

            populateViews();

            // Ads load only when the stored ad switch is on; the small banner and the large slot
            // are then decided separately.
            if (AppPrefs.getAdOpen()) {
                if (AppPrefs.getFbBanner()) {
                    AdLoader.loadBannerAd(context, bannerLayout);
                }

                // Alternate between medium rectangle and native banner ads
                if (MyApplication.bannerType.equals("NativeBanner")) {
                    MyApplication.bannerType = "MediumRectangle";

                    if (AppPrefs.getFbMediumBanner()) {
                        AdLoader.loadRectangleAd(context, bigBannerLayout);
                    }
                } else {
                    // The format flips even when the chosen ad is turned off. Starting from the
                    // default MediumRectangle, the first opening takes this branch and shows a
                    // native banner, the next shows a medium rectangle, and so on for the life of
                    // the process.
                    MyApplication.bannerType = "NativeBanner";

                    if (AppPrefs.getFbNativeBanner()) {
                        AdLoader.loadNativeBannerAd(context, bigBannerLayout);
                    }
                }
            }

            // Opening the details clears the item's notification.
            cancelNotification(pkItem.getId());
        } else {
            onBackPressed();
        }
    }
}
