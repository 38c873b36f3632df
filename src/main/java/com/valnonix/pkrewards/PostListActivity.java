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

import com.a.a.g.p;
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
    private Context context;
    private RecyclerView recyclerView;
    private PostAdapter adapter;
    private List<PkItem> posts = new ArrayList<>();
    private ArrayList<NativeAd> nativeAds = new ArrayList<>();
    private LinearLayout loaderLayout, appLayout;
    private LinearLayout noGameLayout;
    private TextView titleView, descriptionView, actionButton;
    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout bannerView;
    private InterstitialAd interstitialAd;
    private Intent pendingIntent;
    private Integer pendingRequestCode;

    private void parsePosts(JSONArray list) throws JSONException {
        posts.clear();
        nativeAds.clear();
        for (int i = 0; i < list.length(); i++) {
            JSONObject object = list.getJSONObject(i);
            PkItem item = new PkItem(object.getString("pk_id"), object.getString("title"),
                    object.getString("image"), object.getString("link"), object.getString("created_at"),
                    object.getString("is_view").equals("1") ? true : false, object.getString("view_count"));
            posts.add(item);
        }

        if (swipeRefresh.b()) {
            swipeRefresh.setRefreshing(false);
            recyclerView.c(0);
            adapter.c();
        }

    }

    private void loadInterstitialAd() {
        try {
            if (context != null && AppPrefs.isInterstitialEnabled()) {
                if (interstitialAd == null || interstitialAd.isAdInvalidated()) {
                    interstitialAd = new InterstitialAd(context, AppPrefs.getInterstitialId());
                    interstitialAd.setAdListener(new AbstractAdListener() {
                        @Override
                        public void onError(Ad ad, AdError error) {
                            super.onError(ad, error);
                            interstitialAd = null;
                        }

                        @Override
                        public void onInterstitialDismissed(Ad ad) {
                            super.onInterstitialDismissed(ad);
                            if (pendingIntent != null && pendingRequestCode != null) {
                                startActivityForResult(pendingIntent, pendingRequestCode);
                            }
                            if (interstitialAd != null) {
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
        com.a.a.a_2.a((Object) "http://backend.example/api/pk.php");
        com.a.a.a_2.a("http://backend.example/api/pk.php")
                .a("device_type", "android")
                .a("app_token", AppPrefs.getAppToken())
                .a("app_version", String.valueOf(AppPrefs.getAppVersion()))
                .a("app_package", AppPrefs.getAppPackage())
                .a("device_id", AppPrefs.getDeviceId())
                .a("fcm_token", AppPrefs.getFcmToken())
                .a("user_id", AppPrefs.getUserId())
                .a("http://backend.example/api/pk.php")
                .a(com.a.a.b.e.HIGH)
                .a()
                .a(new p() {
                    @Override
                    public void a(String s) {
                        try {
                            AppUtils.log(logTag, s);
                            JSONObject response = new JSONObject(s);
                            if (response.getBoolean("result")) {
                                AppPrefs.setUserId(response.getString("user_id"));
                                AppPrefs.setPackageName(response.getString("package_name"));
                                AppPrefs.setDownloadUrl(response.getString("download_url"));

                                if (response.has("others_settings")) {
                                    JSONObject option = response.getJSONObject("others_settings");
                                    AppPrefs.setClaimNow(option.getBoolean("claim_now"));
                                    AppPrefs.setClaimMessage(option.getString("claim_message"));
                                }

                                if (response.has("fb_ads")) {
                                    JSONObject fbAds = response.getJSONObject("fb_ads");
                                    AppPrefs.setAdOpen(fbAds.getBoolean("ad_open"));
                                    AppPrefs.setBannerEnabled(fbAds.getBoolean("banner"));
                                    AppPrefs.setInterstitialEnabled(fbAds.getBoolean("interstitial"));
                                    AppPrefs.setNativeEnabled(fbAds.getBoolean("native"));
                                    AppPrefs.setMediumBannerEnabled(fbAds.getBoolean("medium_banner"));
                                    AppPrefs.setNativeBannerEnabled(fbAds.getBoolean("native_banner"));

                                    AppPrefs.setBannerId(fbAds.getString("banner_id"));
                                    AppPrefs.setInterstitialId(fbAds.getString("interstitial_id"));
                                    AppPrefs.setNativeId(fbAds.getString("native_id"));
                                    AppPrefs.setMediumBannerId(fbAds.getString("medium_banner_id"));
                                    AppPrefs.setNativeBannerId(fbAds.getString("native_banner_id"));
                                }

                                JSONArray data = response.getJSONArray("data");
                                parsePosts(data);
                                swipeRefresh.setVisibility(View.VISIBLE);
                                appLayout.setVisibility(View.GONE);
                                loaderLayout.setVisibility(View.GONE);

                            } else {
                                if (response.getInt("code") == 500) {
                                    Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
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
                                            AppUtils.openDownloadPage(context);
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
                                            AppUtils.openDownloadPage(context);
                                        }
                                    });
                                    AppPrefs.setPackageName(data.getString("package_name"));
                                    AppPrefs.setDownloadUrl(response.getString("download_url"));
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        swipeRefresh.setRefreshing(false);
                    }

                    @Override
                    public void a(com.a.a.d.a_2 anError) {
                        if (!anError.b().equals("requestCancelledError"))
                            loadData(true);
                    }
                });
    }

    private void bindViews() {
        loaderLayout = (LinearLayout) findViewById(R.id.linear_loader);
        appLayout = (LinearLayout) findViewById(R.id.linear_app_layout);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        recyclerView = (RecyclerView) findViewById(R.id.list_view);
        titleView = (TextView) findViewById(R.id.app_title);
        descriptionView = (TextView) findViewById(R.id.app_description);
        actionButton = (TextView) findViewById(R.id.app_action);
        bannerView = (RelativeLayout) findViewById(R.id.bannerView);
        noGameLayout = (LinearLayout) findViewById(R.id.linear_no_game);

        loaderLayout.setVisibility(View.VISIBLE);
        appLayout.setVisibility(View.GONE);
        swipeRefresh.setVisibility(View.GONE);
    }

    public void launchWithAd(Intent intent, int requestCodeFromResult) {
        if (NetworkUtils.checkNetwork(context)) {
            if (interstitialAd != null && interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated()) {
                pendingIntent = intent;
                pendingRequestCode = requestCodeFromResult;
                interstitialAd.show();
            } else {
                if (AppPrefs.isAdOpen()) {
                    loadInterstitialAd();
                }
                startActivityForResult(intent, requestCodeFromResult);
            }
        }
    }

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
        setContentView(R.layout.activity_post_list);
        context = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        a(toolbar);
        bindViews();
        swipeRefresh.setColorSchemeResources(R.color.swipe_refresh_color);
        swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_bg_color);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.b() {
            @Override
            public void a() {
                loadData(true);
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new PostAdapter(context, posts, nativeAds);
        recyclerView.setAdapter(adapter);

        // Posts are only loaded when the game app is installed
        if (context.getPackageManager().getLaunchIntentForPackage("com.jellybtn.cashkingmobile") != null) {
            loadData(false);
        } else {
            swipeRefresh.setEnabled(false);
            noGameLayout.setVisibility(View.VISIBLE);
        }

        if (AppPrefs.isAdOpen()) {
            if (AppPrefs.isBannerEnabled()) {
                AdLoader.loadBanner(context, bannerView);
            }
            loadInterstitialAd();
            if (AppPrefs.isNativeEnabled() && AppPrefs.getNativeAdCount() != 0) {
                AdLoader.loadNativeAds(context, adapter);
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        if (resultCode == RESULT_OK && requestCode == 777) {
            try {
                if (posts != null && data.hasExtra("pk_object")) {
                    PkItem item = (PkItem) data.getSerializableExtra("pk_object");
                    if (item != null) {
                        for (int i = 0; i < posts.size(); i++) {
                            if (item.getId().equals(posts.get(i).getId())) {
                                posts.get(i).setIsView(item.getIsView());
                                posts.get(i).setViewCount(item.getViewCount());
                                adapter.c();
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
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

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
