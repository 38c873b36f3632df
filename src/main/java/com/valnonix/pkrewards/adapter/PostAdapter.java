/*
 * Fills a RecyclerView with post rows and, once an ads manager is set, puts a native ad row at
 * every adInterval-th position. getItemCount, getItemViewType and onBindViewHolder share the same
 * position math. An ad row maps to slot pos / adInterval in the nativeAds list. A post row maps
 * back to its item by subtracting the ad rows before it. When the list has no entry for a slot
 * yet, the ad is taken from the manager and kept for later binds. A post's claim button opens the
 * details screen through PostListActivity.launchWithAd.
 */
package com.valnonix.pkrewards.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bfusion.pkrewards.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdsManager;
import com.valnonix.pkrewards.PostDetailsActivity;
import com.valnonix.pkrewards.PostListActivity;
import com.valnonix.pkrewards.model.PkItem;
import com.valnonix.pkrewards.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class PostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    private List<PkItem> items;
    /**
     * Caller's list, kept by reference and appended to while binding; index k holds the ad shown
     * in ad slot k.
     */
    private List<NativeAd> nativeAds;
    private NativeAdsManager adsManager;
    /**
     * Stays false until setAdsManager gets a non-null manager, so until then every row is a post
     * and each position equals its item index.
     */
    private boolean hasAds = false;
    /**
     * Spacing of ad rows: with 3, rows 2, 5, 8 and so on are ads, leaving two posts between each
     * pair.
     */
    private int adInterval = 3;
    private static String listTag = PostAdapter.class.getSimpleName();

    /**
     * Ads start off; the given lists are stored as they are, not copied, so later changes by the
     * caller show up here.
     */
    public PostAdapter(Context context, List<PkItem> items, List<NativeAd> nativeAds) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.nativeAds = nativeAds;
    }

    @Override
    public int getItemCount() {
        // The count includes one ad row after every adInterval - 1 posts, up to the last post, but
        // only after setAdsManager has turned ads on.
        return items.size() + (hasAds ? Math.max(items.size() - 1, 0) / (adInterval - 1) : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Every adInterval-th row is a native ad slot
        if (hasAds && (position + 1) % adInterval == 0)
            return 0;
        else
            return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 inflates the ad row and any other value the post row, matching the two
        // values getItemViewType returns.
        RecyclerView.ViewHolder holder;

        if (viewType == 0) {
            holder = new NativeAdHolder(inflater.inflate(R.layout.item_native_ad, parent, false));
        } else {
            holder = new PostHolder(inflater.inflate(R.layout.item_view, parent, false));
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        if (getItemViewType(pos) == 0) {
            NativeAd ad;
            final NativeAdHolder nativeHolder = (NativeAdHolder) holder;
            // Holders are recycled, so the ad choices view from an earlier bind is removed before
            // a new one is added below.
            nativeHolder.choicesContainer.removeAllViews();

            // Ad slot k is row k*interval+interval-1, so pos/adInterval gives k (row 11 at
            // interval 6 gives 1). A stored ad is reused. Otherwise the next one is taken from the
            // manager and appended.
            if (nativeAds.size() > pos / adInterval)
                ad = nativeAds.get(pos / adInterval);
            else {
                // A null from the manager is stored as well, and the null check below then leaves
                // the row unfilled on this and later binds.
                ad = adsManager.nextNativeAd();
                nativeAds.add(ad);
            }

            if (ad != null) {
                // Set the Text.
                nativeHolder.titleView.setText(ad.getAdvertiserName());
                nativeHolder.sponsoredView.setText(ad.getSponsoredTranslation());
                // Built against this row's own ad layout and put first in the container emptied
                // above.
                AdOptionsView adOptionsView = new AdOptionsView(context, ad, nativeHolder.adLayout);
                nativeHolder.choicesContainer.addView(adOptionsView, 0);
                nativeHolder.socialContextView.setText(ad.getAdSocialContext());
                nativeHolder.bodyView.setText(ad.getAdBodyText());
                nativeHolder.ctaButton.setText(ad.getAdCallToAction());
                // INVISIBLE rather than GONE keeps the button's space, so ad rows keep the same
                // layout with or without a call to action.
                nativeHolder.ctaButton.setVisibility(ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);

                // Once registered below, taps on any of these four views count as clicks on the
                // ad.
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(nativeHolder.mainLayout);
                clickableViews.add(nativeHolder.iconView);
                clickableViews.add(nativeHolder.mediaView);
                clickableViews.add(nativeHolder.ctaButton);

                ad.registerViewForInteraction(nativeHolder.adLayout, nativeHolder.mediaView, nativeHolder.iconView, clickableViews);
            }
        } else {
            // Skip the ad slots that come before this position
            if (hasAds)
                pos = pos - (pos / adInterval);

            final PostHolder postHolder = (PostHolder) holder;
            // pos now indexes items; at interval 3, row 6 becomes 6 - 6 / 3 = 4, the fifth post.
            final PkItem item = items.get(pos);

            // Background color, claim button opacity and placeholder image are all set on both
            // branches, so a recycled row never keeps the previous post's look.
            if (!item.isRead()) {
                postHolder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorListUnread));
                postHolder.claimButton.setAlpha(1f);
                postHolder.itemImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.image_unread));
            } else {
                postHolder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorListRead));
                postHolder.claimButton.setAlpha(0.6f);
                postHolder.itemImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.image_read));
            }
            postHolder.titleView.setText(item.getTitle());
            postHolder.postedOnView.setText(AppUtils.formatDate(item.getPostedOn()));
            postHolder.viewCountView.setText(AppUtils.formatNumber(Integer.valueOf(item.getViewCount())));

            // With no image name the placeholder set above stays; otherwise Glide loads the named
            // file and shows the matching placeholder while it loads.
            if (!item.getImage().equals("")) {
                Glide.with(context)
                        .load("http://images.example/upload/type_image/" + item.getImage())
                        .apply(item.isRead() ? RequestOptions.placeholderOf(R.drawable.image_read) : RequestOptions.placeholderOf(R.drawable.image_unread))
                        .into(postHolder.itemImage);
            }

            postHolder.claimButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent detailsIntent = new Intent(context, PostDetailsActivity.class).putExtra("pk_object", item);
                    // Compares exact classes, so only a context that is a PostListActivity itself,
                    // not a subclass or wrapper, starts the details screen with request code 777;
                    // otherwise the tap does nothing.
                    if (context.getClass() == PostListActivity.class)
                        ((PostListActivity) context).launchWithAd(detailsIntent, 777);
                }
            });
        }
    }

    /**
     * A null manager turns ads off but keeps the previous manager. Either way the caller has to
     * refresh the list, because the row count and view types both read hasAds.
     */
    public void setAdsManager(NativeAdsManager adsManager) {
        if (adsManager != null) {
            this.adsManager = adsManager;
            this.hasAds = true;
        } else {
            this.hasAds = false;
        }
    }

    /**
     * Must be above 1, because %, / and getItemCount divide by it or by one less, and zero throws
     * ArithmeticException.
     */
    public void setAdInterval(int value) {
        // While ads are off this has no effect on rows; while on, it changes which rows are ads,
        // and stored ads keep their slot indexes.
        this.adInterval = value;
    }

    /**
     * Holds the ad row's views from item_native_ad so each bind can fill them without looking them
     * up again.
     */
    private class NativeAdHolder extends RecyclerView.ViewHolder {
        private MediaView iconView, mediaView;
        private TextView titleView, bodyView, socialContextView, sponsoredView;
        private Button ctaButton;
        private LinearLayout choicesContainer, mainLayout;
        private NativeAdLayout adLayout;

        NativeAdHolder(View view) {
            super(view);
            adLayout = view.findViewById(R.id.nativeAdLayout);
            mainLayout = view.findViewById(R.id.linearMain);
            iconView = view.findViewById(R.id.native_ad_icon);
            titleView = view.findViewById(R.id.native_ad_title);
            bodyView = view.findViewById(R.id.native_ad_body);
            socialContextView = view.findViewById(R.id.native_ad_social_context);
            sponsoredView = view.findViewById(R.id.native_ad_sponsored_label);
            choicesContainer = view.findViewById(R.id.ad_choices_container);
            mediaView = view.findViewById(R.id.native_ad_media);
            ctaButton = view.findViewById(R.id.native_ad_call_to_action);
        }
    }

    /**
     * Holds the post row's views from item_view so each bind can fill them without looking them up
     * again.
     */
    private class PostHolder extends RecyclerView.ViewHolder {
        ImageView itemImage;
        TextView titleView, postedOnView, viewCountView;
        LinearLayout itemLayout;
        Button claimButton;

        PostHolder(View view) {
            super(view);
            itemLayout = view.findViewById(R.id.linear_main);
            titleView = view.findViewById(R.id.txt_title);
            postedOnView = view.findViewById(R.id.txt_posted_on);
            viewCountView = view.findViewById(R.id.txt_view_count);
            itemImage = view.findViewById(R.id.img_item);
            claimButton = view.findViewById(R.id.btn_claim);
        }
    }
}
