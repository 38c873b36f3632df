/*
 * Gives subclasses one modal status dialog, created in onCreate and shown by showDialog.
 * showDialog fills in the layout, makes the dialog non-cancelable and starts it in the loading
 * state. Later calls to showDialogState or applyDialogState switch it to loading (0), success (1)
 * or error (2). Each state change also re-reads the claim flag and claim message from AppPrefs, so
 * the dialog reflects the latest stored settings. onDestroy dismisses the dialog so it never
 * outlives the activity.
 */
package com.valnonix.pkrewards;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.bfusion.pkrewards.R;
import com.valnonix.pkrewards.util.AppPrefs;
import com.valnonix.pkrewards.util.AppUtils;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {

    /**
     * Used only as the log tag in onDestroy; because it comes from BaseActivity.class, it reads
     * "BaseActivity" even inside subclasses.
     */
    private String className = BaseActivity.class.getSimpleName();
    /**
     * Null until onCreate runs; every method except showDialog checks for null before touching it.
     */
    private Dialog dialog;

    /**
     * Views are looked up on every call because the layout is only attached in showDialog; before
     * that, findViewById would find nothing. The listeners may be null, as showDialogState passes,
     * which leaves the primary and secondary buttons without a click handler. A state other than
     * 0, 1 or 2 applies only the reset and the claim settings below.
     */
    protected void applyDialogState(final int state, View.OnClickListener primaryListener, View.OnClickListener secondaryListener) {
        if (dialog != null) {
            LottieAnimationView lottieAnimation = dialog.findViewById(R.id.mainAnimation);
            TextView tvTitle = dialog.findViewById(R.id.tvTitle);
            TextView tvDescription = dialog.findViewById(R.id.tvDescription);
            LinearLayout linearSuccess = dialog.findViewById(R.id.linearSuccess);
            LottieAnimationView successAnimation = dialog.findViewById(R.id.successAnimation);
            LinearLayout linearBtn = dialog.findViewById(R.id.linear_btn);
            Button btnOk = dialog.findViewById(R.id.btn_ok);
            Button btnPrimary = dialog.findViewById(R.id.btn_primary);
            Button btnSecondary = dialog.findViewById(R.id.btn_secondary);

            // The OK button always just dismisses; it is made visible only in the error state.
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialog();
                }
            });

            btnPrimary.setOnClickListener(primaryListener);
            btnSecondary.setOnClickListener(secondaryListener);

            // Resets to a common base before the state branch, so moving from one state to another
            // (say success to error) leaves none of the previous state's views showing.
            tvDescription.setVisibility(View.VISIBLE);
            linearSuccess.setVisibility(View.GONE);
            linearBtn.setVisibility(View.GONE);
            btnOk.setVisibility(View.GONE);

            // The claim-now flag is written by PostListActivity from the server's others_settings.
            // When it is false, the primary button and its spacer are hidden together.
            if (AppPrefs.getClaimNow()) {
                dialog.findViewById(R.id.view_btn_space).setVisibility(View.VISIBLE);
                btnPrimary.setVisibility(View.VISIBLE);
            } else {
                dialog.findViewById(R.id.view_btn_space).setVisibility(View.GONE);
                btnPrimary.setVisibility(View.GONE);
            }

            // An empty stored message counts as none, and the default success text resource is
            // rendered as HTML instead.
            if (!AppPrefs.getClaimMessage().equals("")) {
                ((TextView) dialog.findViewById(R.id.txt_message)).setText(Html.fromHtml(AppPrefs.getClaimMessage()));
            } else {
                ((TextView) dialog.findViewById(R.id.txt_message)).setText(Html.fromHtml(getString(R.string.success_message)));
            }

            // Loading loops its animation until another state replaces it.
            if (state == 0) {
                lottieAnimation.setAnimation("loading.json");
                lottieAnimation.setRepeatCount(ValueAnimator.INFINITE);
                lottieAnimation.playAnimation();
                tvTitle.setText(getString(R.string.loading));
                tvDescription.setText(getString(R.string.please_wait));
            } else if (state == 1) {
                lottieAnimation.setAnimation("success.json");
                lottieAnimation.setRepeatCount(0);
                lottieAnimation.playAnimation();
                tvTitle.setText(getString(R.string.success));
                tvDescription.setVisibility(View.GONE);
                linearBtn.setVisibility(View.VISIBLE);
                linearSuccess.setVisibility(View.VISIBLE);
                successAnimation.setAnimation("gift.json");
                successAnimation.setRepeatCount(ValueAnimator.INFINITE);
                successAnimation.playAnimation();
            } else if (state == 2) {
                lottieAnimation.setAnimation("error.json");
                lottieAnimation.setRepeatCount(0);
                lottieAnimation.playAnimation();
                tvTitle.setText(getString(R.string.error));
                tvDescription.setText(getString(R.string.error_message));
                btnOk.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Must run after onCreate, since the dialog object is created there. Back presses and outside
     * touches cannot close the dialog, so the cancel listener only fires after
     * setDialogCancelable(true).
     */
    protected void showDialog(DialogInterface.OnCancelListener cancelListener) {
        dialog.setContentView(R.layout.view_alert_dialog);
        // The transparent window background lets only the layout's own drawn background show.
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(cancelListener);
        // The loading state is applied before show so the first visible frame is already the
        // loading view.
        showDialogState(0);
        dialog.show();
    }

    /**
     * Turning cancelable on lets the back key close the dialog, which then triggers the listener
     * passed to showDialog.
     */
    protected void setDialogCancelable(boolean value) {
        if (dialog != null)
            dialog.setCancelable(value);
    }

    protected void showDialogState(int state) {
        applyDialogState(state, null, null);
    }

    /**
     * The isShowing check makes this a no-op for a dialog that was never shown or is already
     * closed, so it is harmless to call twice.
     */
    protected void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Built here so the dialog is tied to this activity's context.
        dialog = new Dialog(this);
    }

    @Override
    protected void onDestroy() {
        AppUtils.logDebug(className, "onDestroy");
        // Dismissed before super.onDestroy so the dialog window is not left attached to a
        // destroyed activity.
        dismissDialog();
        super.onDestroy();
    }
}
