/*
 * Dialog with an icon and a tip line, used in two ways. As a spinner, showLoading spins the icon
 * in an endless rotation and shows the dialog until hideLoading or dismissLoading clears the
 * animation and dismisses it. As a timed tip, the static helpers build a fresh instance with a
 * success or failure icon and text, show it, dismiss it after a delay on the main thread, then
 * call an optional listener. Every showHandler helper casts its Context to Activity, so it must be
 * one, and shows nothing when that activity is finishing or destroyed.
 */
package com.ixnobex.printer.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.ixnobex.printer.R;

public class ProgressBar extends Dialog {

    private TextView tvTip;

    private ImageView iv;

    /**
     * Back presses and outside touches do not cancel it, and the icon starts as the loading image.
     */
    public ProgressBar(Context context) {
        super(context, R.style.loading_dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_progress_bar, null);
        iv = view.findViewById(R.id.iv);
        iv.setImageResource(R.mipmap.ic_loading);
        tvTip = view.findViewById(R.id.tv_tip);
        setContentView(view);
    }

    /**
     * Unlike the String overload, this leaves the tip's visibility as it is.
     */
    public void setLoadingText(int resId) {
        tvTip.setText(getContext().getString(resId));
    }

    public void setLoadingText(String content) {
        tvTip.setText(content);
        // The tip is made visible so that text set here actually appears.
        if (tvTip.getVisibility() != View.VISIBLE) {
            tvTip.setVisibility(View.VISIBLE);
        }
    }

    public void setLoadingIcon(@DrawableRes int iconRes) {
        iv.setImageResource(iconRes);
    }

    private RotateAnimation rotateAnimation;

    public void showLoading() {
        // The rotation is built once and reused: one full turn every 800 ms around the icon's
        // centre, at constant speed, repeating without end.
        if (rotateAnimation == null) {
            rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(800);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setRepeatMode(Animation.RESTART);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
        }
        // Attached before show so the spin is in place when the dialog appears.
        iv.setAnimation(rotateAnimation);
        show();
    }

    public void hideLoading() {
        dismissLoading();
    }

    public void dismissLoading() {
        // The animation is cleared so the reused rotation does not keep running while the dialog
        // is hidden.
        iv.clearAnimation();
        dismiss();
    }

    /**
     * Bound to the main looper, so the delayed dismiss runs on the UI thread whichever thread
     * called showTipWith.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * delay is in milliseconds; the helpers below all pass 1000. This method itself does no
     * Activity check.
     */
    public static void showTipWith(Context ctx, @DrawableRes int iconRes, String content, long delay, final OnDismissListener onDismissListener) {
        final ProgressBar progressBar = new ProgressBar(ctx);
        progressBar.tvTip.setVisibility(View.VISIBLE);
        progressBar.iv.setImageResource(iconRes);
        progressBar.tvTip.setText(content);
        progressBar.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.dismiss();
                progressBar.handler.removeCallbacks(this);
                // The listener is called directly after the timed dismiss and is not registered on
                // the dialog, so other dismissals do not reach it.
                if (onDismissListener != null) {
                    onDismissListener.onDismiss(progressBar);
                }
            }
        }, delay);
        progressBar.show();
    }

    public static void showHandlerSuccess(Context ctx, @StringRes int resId, OnDismissListener onDismissListener) {
        Activity activity = (Activity) ctx;
        if (activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        showTipWith(ctx, R.mipmap.ic_handler_success, ctx.getString(resId), 1000, onDismissListener);
    }

    public static void showHandlerFail(Context ctx, @StringRes int resId, String failMsg) {
        showHandlerFail(ctx, resId, failMsg, null);
    }

    public static void showHandlerFail(Context ctx, @StringRes int resId, String failMsg, OnDismissListener onDismissListener) {
        Activity activity = (Activity) ctx;
        if (activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        String content = ctx.getString(resId);
        // The detail goes on a second line, e.g. resource text "Failed" and failMsg "timeout" give
        // "Failed\ntimeout".
        if (failMsg != null) {
            content = content + "\n" + failMsg;
        }
        showTipWith(ctx, R.mipmap.ic_handler_fail, content, 1000, onDismissListener);
    }

    /**
     * Shortcut with no detail line and no listener.
     */
    public static void showHandlerFail(Context ctx, @StringRes int resId) {
        showHandlerFail(ctx, resId, null);
    }

    /**
     * Shows failMsg alone as the whole tip, with no listener.
     */
    public static void showHandlerFail(Context context, String failMsg) {
        Activity activity = (Activity) context;
        if (activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        showTipWith(context, R.mipmap.ic_handler_fail, failMsg, 1000, null);
    }

    /**
     * Success tip with free text.
     */
    public static void showHandlerSuccess(Context context, String successMsg, OnDismissListener onDismissListener) {
        Activity activity = (Activity) context;
        if (activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        showTipWith(context, R.mipmap.ic_handler_success, successMsg, 1000, onDismissListener);
    }
}
