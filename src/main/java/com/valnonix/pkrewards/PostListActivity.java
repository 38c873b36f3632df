/*
 * Shows a pull-to-refresh list of posts fetched from a backend, together with the app and ad
 * settings that arrive in the same response. onCreate binds the views and builds the adapter over
 * the shared posts and nativeAds lists. It then calls loadData only if a certain game package is
 * installed. fetchPosts stores the returned settings in AppPrefs and refills the lists in place.
 * Depending on the outcome it switches between the loader, the list and a full-screen update or
 * download prompt. While the loader is visible, failures retry every 3 seconds until onDestroy
 * clears context. launchWithAd can put an interstitial ad in front of opening a post.
 * onActivityResult copies the post's new read state back into the list.
 */
package com.valnonix.pkrewards;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.bfusion.pkrewards.R;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.NativeAd;
import com.valnonix.pkrewards.adapter.PostAdapter;
import com.valnonix.pkrewards.model.PkItem;
import com.valnonix.pkrewards.util.AdLoader;
import com.valnonix.pkrewards.util.AppPrefs;
import com.valnonix.pkrewards.util.AppUtils;
import com.valnonix.pkrewards.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostListActivity extends BaseActivity {

    private static final String logTag = PostListActivity.class.getSimpleName();
    /**
     * Holds this activity from onCreate until onDestroy sets it to null; the delayed retries and
     * ad loading check it before doing anything.
     */
    private Context context;
    private RecyclerView recyclerView;
    private PostAdapter adapter;
    /**
     * These are the same list objects handed to PostAdapter; they are cleared and refilled but
     * never replaced, so the adapter keeps seeing the current data.
     */
    private List<PkItem> posts = new ArrayList<>();
    private ArrayList<NativeAd> nativeAds = new ArrayList<>();
    private LinearLayout loaderLayout, appLayout;
    private LinearLayout noGameLayout;
    private TextView titleView, descriptionView, actionButton;
    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout bannerView;
    private InterstitialAd interstitialAd;
    /**
     * The launch held back while an interstitial is showing; the ad's dismiss callback starts it.
     */
    private Intent pendingIntent;
    private Integer pendingRequestCode;

    /**
     * Builds one PkItem per array element in server order; is_view maps to read only when it is
     * exactly "1". A missing key throws JSONException part-way through, leaving the list with just
     * the items parsed so far. The exception then lands in the catch block of onResponse.
     */
    private void parsePosts(JSONArray list) throws JSONException {
        posts.clear();
        // Native ads loaded earlier are dropped on every successful fetch.
        nativeAds.clear();
        for (int i = 0; i < list.length(); i++) {
            JSONObject object = list.getJSONObject(i);
            PkItem item = new PkItem(object.getString("pk_id"), object.getString("title"),
                    object.getString("image"), object.getString("link"), object.getString("created_at"),
                    object.getString("is_view").equals("1"), object.getString("view_count"));
            posts.add(item);
        }

        // During a pull-to-refresh, this stops the spinner, scrolls to the top and notifies the
        // adapter. On the first load this block is skipped, and the list is only made visible by
        // the caller.
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
            recyclerView.scrollToPosition(0);
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Does nothing unless context is set and interstitials are enabled in AppPrefs. A new ad is
     * built only when there is none or the current one reports itself invalidated. Repeated calls
     * while an ad is loading or waiting therefore start nothing extra. Any exception is printed
     * and swallowed.
     */
    private void loadInterstitialAd() {
        try {
            if (context != null && AppPrefs.getFbInterstitial()) {
                if (interstitialAd == null || interstitialAd.isAdInvalidated()) {
                    interstitialAd = new InterstitialAd(context, AppPrefs.getFbInterstitialId());
                    interstitialAd.setAdListener(new AbstractAdListener() {
                        @Override
                        public void onError(Ad ad, AdError error) {
                            super.onError(ad, error);
                            // Clearing the field lets the next loadInterstitialAd call build a
                            // fresh ad; launchWithAd then sees no loaded ad and launches directly.
                            interstitialAd = null;
                        }

                        @Override
                        public void onInterstitialDismissed(Ad ad) {
                            super.onInterstitialDismissed(ad);
                            // Runs the launch that launchWithAd deferred, so the user reaches the
                            // post once the ad closes.
                            if (pendingIntent != null && pendingRequestCode != null) {
                                startActivityForResult(pendingIntent, pendingRequestCode);
                            }
                            if (interstitialAd != null) {
                                // The shown ad is destroyed; the following loadInterstitialAd
                                // replaces it only if it now reports invalidated.
                                interstitialAd.destroy();
                            }
                            loadInterstitialAd();
                        }
                    });
                    interstitialAd.loadAd();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fetchPosts() {
        // Cancel a request still pending under the same tag
        AndroidNetworking.cancel("https://backend.example/api/pk.php");
        // All body parameters come from AppPrefs, including the user id that a previous successful
        // response stored.
        AndroidNetworking.post("https://backend.example/api/pk.php")
                .addBodyParameter("device_type", "android")
                .addBodyParameter("app_token", AppPrefs.getHashKey())
                .addBodyParameter("app_version", String.valueOf(AppPrefs.getAppVersionCode()))
                .addBodyParameter("app_package", AppPrefs.getAppPackage())
                .addBodyParameter("device_id", AppPrefs.getDeviceId())
                .addBodyParameter("fcm_token", AppPrefs.getFcmToken())
                .addBodyParameter("user_id", AppPrefs.getUserId())
                .setTag("https://backend.example/api/pk.php")
                .setPriority(Priority.HIGH)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            AppUtils.logDebug(logTag, s);
                            JSONObject response = new JSONObject(s);
                            // The user id, package name and download URL are required whenever
                            // result is true. A missing one throws into the catch block before the
                            // list is shown.
                            if (response.getBoolean("result")) {
                                AppPrefs.setUserId(response.getString("user_id"));
                                AppPrefs.setPackageName(response.getString("package_name"));
                                AppPrefs.setDownloadUrl(response.getString("download_url"));

                                // others_settings is optional, but once present both claim_now and
                                // claim_message must exist; BaseActivity reads them when it builds
                                // its dialog.
                                if (response.has("others_settings")) {
                                    JSONObject option = response.getJSONObject("others_settings");
                                    AppPrefs.setClaimNow(option.getBoolean("claim_now"));
                                    AppPrefs.setClaimMessage(option.getString("claim_message"));
                                }

                                // The ad block is optional too, with every flag and id required
                                // once present. onCreate reads these values before this
                                // asynchronous response arrives, so its ad checks use what an
                                // earlier response stored.
                                if (response.has("fb_ads")) {
                                    JSONObject fbAds = response.getJSONObject("fb_ads");
                                    AppPrefs.setAdOpen(fbAds.getBoolean("ad_open"));
                                    AppPrefs.setFbBanner(fbAds.getBoolean("banner"));
                                    AppPrefs.setFbInterstitial(fbAds.getBoolean("interstitial"));
                                    AppPrefs.setFbNative(fbAds.getBoolean("native"));
                                    AppPrefs.setFbMediumBanner(fbAds.getBoolean("medium_banner"));
                                    AppPrefs.setFbNativeBanner(fbAds.getBoolean("native_banner"));

                                    AppPrefs.setFbBannerId(fbAds.getString("banner_id"));
                                    AppPrefs.setFbInterstitialId(fbAds.getString("interstitial_id"));
                                    AppPrefs.setFbNativeId(fbAds.getString("native_id"));
                                    AppPrefs.setFbMediumBannerId(fbAds.getString("medium_banner_id"));
                                    AppPrefs.setFbNativeBannerId(fbAds.getString("native_banner_id"));
                                }

                                // The list is shown and the loader and prompt hidden only after
                                // parsing succeeds; a parse failure leaves the layouts as they
                                // were.
                                JSONArray data = response.getJSONArray("data");
                                parsePosts(data);
                                swipeRefresh.setVisibility(View.VISIBLE);
                                appLayout.setVisibility(View.GONE);
                                loaderLayout.setVisibility(View.GONE);

                            } else {
                                // With result false, the numeric code picks the screen. 500 shows
                                // the server message as a toast and reveals the list, possibly
                                // empty. 204 shows the full-screen update prompt. 404 shows a
                                // download prompt whose texts come from a nested data object. Any
                                // other code changes nothing here, so the loader stays up.
                                if (response.getInt("code") == 500) {
                                    Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
                                    swipeRefresh.setVisibility(View.VISIBLE);
                                    loaderLayout.setVisibility(View.GONE);
                                } else if (response.getInt("code") == 204) {
                                    appLayout.setVisibility(View.VISIBLE);
                                    loaderLayout.setVisibility(View.GONE);
                                    swipeRefresh.setVisibility(View.GONE);
                                    titleView.setText(getString(R.string.app_name));
                                    descriptionView.setText(response.getString("message"));
                                    actionButton.setText(getString(R.string.update_now));
                                    actionButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            AppUtils.openInMarket(context);
                                        }
                                    });
                                    AppPrefs.setPackageName(response.getString("package_name"));
                                    AppPrefs.setDownloadUrl(response.getString("download_url"));
                                } else if (response.getInt("code") == 404) {
                                    JSONObject data = response.getJSONObject("data");
                                    appLayout.setVisibility(View.VISIBLE);
                                    loaderLayout.setVisibility(View.GONE);
                                    swipeRefresh.setVisibility(View.GONE);
                                    titleView.setText(data.getString("title"));
                                    descriptionView.setText(data.getString("message"));
                                    actionButton.setText(getString(R.string.download_now));
                                    actionButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            AppUtils.openInMarket(context);
                                        }
                                    });
                                    AppPrefs.setPackageName(data.getString("package_name"));
                                    // The download URL is read from the top-level response, while
                                    // the package name comes from the nested data object.
                                    AppPrefs.setDownloadUrl(response.getString("download_url"));
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // An unreadable answer shows a message and the list, which a pull reloads
                            if (context != null && loaderLayout.getVisibility() == View.VISIBLE) {
                                Toast.makeText(context, getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                swipeRefresh.setVisibility(View.VISIBLE);
                                loaderLayout.setVisibility(View.GONE);
                            }
                        }
                        // Runs after every handled response, success or not, so a pull-to-refresh
                        // never keeps spinning.
                        swipeRefresh.setRefreshing(false);
                    }

                    @Override
                    public void onError(ANError anError) {
                        // The spinner stops first. A request cancelled by a newer fetchPosts call
                        // is never retried, because the newer request is already running. Failures
                        // during a refresh, with the list already shown, are not retried either.
                        swipeRefresh.setRefreshing(false);
                        // While the loader shows, a failed request is tried again after 3 seconds
                        if (!anError.getErrorDetail().equals("requestCancelledError") && loaderLayout.getVisibility() == View.VISIBLE)
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Null after onDestroy, so a retry that fires after the screen
                                    // closes does nothing and the chain stops.
                                    if (context != null) {
                                        loadData(true);
                                    }
                                }
                            }, 3000L);
                    }
                });
    }

    /**
     * Must run after setContentView and before any loadData call, because the network callbacks
     * and loadData read these fields. The initial state shows only the loader.
     */
    private void bindViews() {
        loaderLayout = findViewById(R.id.linear_loader);
        appLayout = findViewById(R.id.linear_app_layout);
        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        recyclerView = findViewById(R.id.list_view);
        titleView = findViewById(R.id.app_title);
        descriptionView = findViewById(R.id.app_description);
        actionButton = findViewById(R.id.app_action);
        bannerView = findViewById(R.id.bannerView);
        noGameLayout = findViewById(R.id.linear_no_game);

        loaderLayout.setVisibility(View.VISIBLE);
        appLayout.setVisibility(View.GONE);
        swipeRefresh.setVisibility(View.GONE);
    }

    /**
     * Does nothing when NetworkUtils.checkNetwork returns false. With a loaded, valid ad, the
     * intent is parked and the ad shown; the dismiss callback then starts it. Otherwise the post
     * opens at once. If ads are switched on, an ad is requested for the next launch.
     */
    public void launchWithAd(Intent intent, int requestCode) {
        if (NetworkUtils.checkNetwork(context)) {
            if (interstitialAd != null && interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated()) {
                pendingIntent = intent;
                pendingRequestCode = requestCode;
                interstitialAd.show();
            } else {
                if (AppPrefs.getAdOpen()) {
                    loadInterstitialAd();
                }
                startActivityForResult(intent, requestCode);
            }
        }
    }

    /**
     * The first load checks the network with checkNetwork and a refresh with isNetworkAvailable.
     * Without a network, a retry is scheduled only while the loader is visible. For example,
     * opening the screen offline retries loadData(true) every 3000 ms until a network appears or
     * the activity is destroyed.
     */
    public void loadData(boolean refresh) {
        if ((!refresh && NetworkUtils.checkNetwork(context)) || (refresh && NetworkUtils.isNetworkAvailable(context))) {
            fetchPosts();
        } else {
            if (loaderLayout.getVisibility() == View.VISIBLE) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (context != null) {
                            loadData(true);
                        }
                    }
                }, 3000L);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and context must be in place before bindViews and the adapter are set up, as
        // both depend on them.
        setContentView(R.layout.activity_post_list);
        context = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        bindViews();
        swipeRefresh.setColorSchemeResources(R.color.swipe_refresh_color);
        swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_bg_color);
        // A pull always goes through loadData(true), so it uses the refresh network check.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(true);
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter receives the two shared lists, which parsePosts and onActivityResult later
        // change in place.
        adapter = new PostAdapter(context, posts, nativeAds);
        recyclerView.setAdapter(adapter);

        // Posts are only loaded when the game app is installed
        if (context.getPackageManager().getLaunchIntentForPackage("com.jellybtn.cashkingmobile") != null) {
            loadData(false);
        } else {
            // Disabling the refresh gesture keeps the user from starting a fetch while the game is
            // missing.
            swipeRefresh.setEnabled(false);
            noGameLayout.setVisibility(View.VISIBLE);
        }

        // The open-ads flag gates every ad. The banner and native ads also need their own flags,
        // and native ads also need a non-zero native count.
        if (AppPrefs.getAdOpen()) {
            if (AppPrefs.getFbBanner()) {
                AdLoader.loadBannerAd(context, bannerView);
            }
            loadInterstitialAd();
            if (AppPrefs.getFbNative() && AppPrefs.getFbNativeCount() != 0) {
                AdLoader.loadNativeAds(context, adapter);
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Only an OK result for request code 777 is handled. A null data intent throws on hasExtra
        // and is caught below.
        if (resultCode == RESULT_OK && requestCode == 777) {
            try {
                if (posts != null && data.hasExtra("pk_object")) {
                    PkItem item = (PkItem) data.getSerializableExtra("pk_object");
                    if (item != null) {
                        // The returned item is matched by id, and its read flag and view count are
                        // copied onto the existing object rather than replacing it; the loop stops
                        // at the first match.
                        for (int i = 0; i < posts.size(); i++) {
                            if (item.getId().equals(posts.get(i).getId())) {
                                posts.get(i).setRead(item.isRead());
                                posts.get(i).setViewCount(item.getViewCount());
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the pending retries, which check the context before loading again
        context = null;
        // The superclass dismisses the status dialog during this call.
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Share and rate hand the activity to AppUtils; every item, handled or not, still returns
        // the superclass result.
        switch (item.getItemId()) {

            case R.id.action_share:
                AppUtils.shareApp(context);
                break;

            case R.id.action_rate_us:
                AppUtils.rateApp(context);
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
