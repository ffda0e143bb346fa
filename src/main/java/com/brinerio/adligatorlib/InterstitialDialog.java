/*
 * Shows an interstitial ad as an overlay added on top of an activity's window: a full-screen
 * backdrop that fades to translucent black, and a centered frame holding a creative image and a
 * close button. showDialog builds the views, attaches them, lays them out through
 * updateOrientation and initPosition, then grows the frame out of a given origin point. The layout
 * rectangles from initPosition are shared state that every layout pass reads, and an orientation
 * listener reruns the layout when portrait/landscape flips. Every close path goes through
 * closeDialog, guarded by isClosing, and ends in destroyDialog, which detaches the overlay and
 * fires the caller's close handler.
 */
package com.brinerio.adligatorlib;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class InterstitialDialog {
    /**
     * Callback run from destroyDialog once the overlay has been removed, whichever way the dialog
     * was closed.
     */
    public interface DialogCloseHandler {
        void onClose();
    }

    protected Activity parentActivity;
    protected OrientationEventListener orientationListener;

    protected FrameLayout contLayout;
    protected View contView;

    protected FrameLayout frameLayout;
    protected FrameLayout frameLayoutCreative;
    protected FrameLayout frameLayoutClose;

    protected ImageView imageViewFrame;
    protected ImageView imageViewCreative;
    protected ImageView imageViewClose;

    /**
     * Orientation the current layout was built for; the listener compares against it so bitmaps
     * and layout are redone only when the result of Utils.IsPortrait actually flips.
     */
    protected boolean lastPortrait;

    /**
     * The backdrop animates between these two colors, from fully transparent black to black with
     * alpha 178 of 255, about 70% opaque.
     */
    protected int sourceColor = Color.argb(0, 0, 0, 0);
    protected int targetColor = Color.argb(178, 0, 0, 0);
    /**
     * fullscreenPos covers the activity, and targetPos places the frame inside it;
     * targetPosCreative and targetPosClose are offsets inside the frame, not activity coordinates.
     */
    protected Rect fullscreenPos;
    protected Rect targetPos;
    protected Rect targetPosCreative;
    protected Rect targetPosClose;

    protected DataModel.NetworkItem networkItem;
    protected NetworkMgr networkMgr;
    protected DialogCloseHandler closeHandler;
    /**
     * Nothing here clears this flag, so once a close has started every later closeDialog call on
     * this instance returns at once.
     */
    protected boolean isClosing;

    /**
     * The origin is in activity coordinates and is where the frame appears to grow from; handler
     * must be non-null because destroyDialog calls it unconditionally.
     */
    public void showDialog(Activity parent, NetworkMgr netMgr, DataModel.NetworkItem item, final Point origin, DialogCloseHandler handler) {
        ALog.v("Showing interstitial");
        parentActivity = parent;
        networkItem = item;
        networkMgr = netMgr;
        closeHandler = handler;
        initPosition();

        contView = new View(parent);

        imageViewFrame = new ImageView(parent);
        imageViewCreative = new ImageView(parent);
        imageViewClose = new ImageView(parent);

        contLayout = new FrameLayout(parent);
        contLayout.addView(contView);

        frameLayout = new FrameLayout(parent);
        contLayout.addView(frameLayout);

        frameLayoutCreative = new FrameLayout(parent);
        frameLayoutClose = new FrameLayout(parent);

        frameLayout.addView(imageViewFrame);
        frameLayoutCreative.addView(imageViewCreative);
        frameLayout.addView(frameLayoutCreative);
        frameLayoutClose.addView(imageViewClose);
        frameLayout.addView(frameLayoutClose);

        // The close image does not depend on orientation, so unlike the frame and creative bitmaps
        // it is set once here.
        imageViewClose.setImageBitmap(Utils.GetBitmap(netMgr.getFrameClose()));

        // The 0x0 size is temporary; attaching gives contLayout FrameLayout params, which
        // updateOrientation then resizes to the full activity, and setFramePosition would fail on
        // a null cast if it ran before this attach.
        parent.getWindow().addContentView(contLayout, new ViewGroup.LayoutParams(0, 0));

        updateOrientation();

        // Fires for every small change in sensor angle, hence the comparison with lastPortrait
        // before any relayout.
        orientationListener = new OrientationEventListener(parent, SensorManager.SENSOR_DELAY_GAME) {
            @Override
            public void onOrientationChanged(int orientation) {
                boolean portrait = Utils.IsPortrait(parentActivity);
                if (lastPortrait != portrait)
                    updateOrientation();
            }
        };
        // Without orientation sensing the listener is dropped, so the layout stays as built for
        // the starting orientation; destroyDialog checks for null for this reason.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        } else {
            orientationListener.disable();
            orientationListener = null;
        }

        imageViewCreative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == imageViewCreative) {
                    Utils.OpenUrl(parentActivity, networkItem.appStoreUrl);
                    netMgr.trackEvent("click_interstitial", networkItem.campaignId, networkItem.creativeId);
                    ALog.v("Interstitial click");

                    // Closes straight away, without the shrink animation used by the close button
                    // and the backdrop.
                    closeDialog(false);
                }
            }
        });

        imageViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == imageViewClose) {
                    ALog.v("Closing interstitial");
                    closeDialog(true);

                }
            }
        });

        // The backdrop spans the whole activity, so a tap on it outside the frame dismisses the
        // dialog.
        contView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == contView) {
                    ALog.v("Closing interstitial");
                    closeDialog(true);
                }
            }
        });

        // Offset from the frame's center to the origin; with targetPos at left 54, top 312, size
        // 972x1296 and origin (540, 1800), this is (0, 840), so the frame starts centered on the
        // origin and slides back.
        Point translation = new Point(origin.x - targetPos.left - targetPos.width()/2,
                origin.y - targetPos.top - targetPos.height()/2);

        // Scaling pivots on the view's center by default, so with the translation above the frame
        // grows outward from the origin point.
        frameLayout.setScaleX(0.001F);
        frameLayout.setScaleY(0.001F);

        final int duration = 300;
        ValueAnimator animX = ObjectAnimator.ofFloat(frameLayout, "scaleX", 0.001F, 1.0F)
                .setDuration(duration);
        // Only the X animation forces relayout and redraw each frame; all four animations start
        // together with the same 300 ms duration, so this also picks up the Y scale and
        // translation changes.
        animX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                contLayout.requestLayout();
                contLayout.invalidate();
                contLayout.refreshDrawableState();

                frameLayout.requestLayout();
                frameLayout.invalidate();
                frameLayout.refreshDrawableState();

                imageViewFrame.requestLayout();
                imageViewFrame.invalidate();
                imageViewFrame.refreshDrawableState();

                imageViewCreative.requestLayout();
                imageViewCreative.invalidate();
                imageViewCreative.refreshDrawableState();
            }
        });
        animX.start();

        ValueAnimator animY = ObjectAnimator.ofFloat(frameLayout, "scaleY", 0.001F, 1.0F)
                .setDuration(duration);
        animY.start();

        ValueAnimator animTransX = ObjectAnimator.ofFloat(frameLayout, "translationX", translation.x, 0.0F)
                .setDuration(duration);
        animTransX.start();

        ValueAnimator animTransY = ObjectAnimator.ofFloat(frameLayout, "translationY", translation.y, 0.0F)
                .setDuration(duration);
        animTransY.start();

        // ArgbEvaluator interpolates each color channel separately; plain int interpolation of
        // packed colors would mix the channels and flicker through unrelated colors.
        contView.setBackgroundColor(sourceColor);
        ObjectAnimator backColor = ObjectAnimator
                .ofInt(contView, "backgroundColor", sourceColor, targetColor)
                .setDuration(duration);
        backColor.setEvaluator(new ArgbEvaluator());
        backColor.start();
    }

    /**
     * Runs at show time and on each portrait/landscape flip: recomputes all rectangles for the
     * current activity size, swaps in the matching frame and creative bitmaps, and reapplies the
     * layout of every layer.
     */
    protected void updateOrientation() {
        lastPortrait = Utils.IsPortrait(parentActivity);

        initPosition();

        if (lastPortrait) {
            imageViewFrame.setImageBitmap(Utils.GetBitmap(networkMgr.getFramePortrait()));
            imageViewCreative.setImageBitmap(Utils.GetBitmap(networkMgr.getCreativePortrait(networkItem)));
        } else {
            imageViewFrame.setImageBitmap(Utils.GetBitmap(networkMgr.getFrameLandscape()));
            imageViewCreative.setImageBitmap(Utils.GetBitmap(networkMgr.getCreativeLandscape(networkItem)));
        }

        setFramePosition(contLayout, fullscreenPos);
        setFrameImagePosition(frameLayout, imageViewFrame, targetPos);
        setFrameImagePosition(frameLayoutCreative, imageViewCreative, targetPosCreative);
        setFrameImagePosition(frameLayoutClose, imageViewClose, targetPosClose);
    }

    /**
     * Edits the frame's existing params in place, so the frame must already be attached to a
     * FrameLayout parent; the left and top margins place its top-left corner.
     */
    protected void setFramePosition(FrameLayout frame, Rect pos) {
        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) frame.getLayoutParams();
        param.width = pos.width();
        param.height = pos.height();
        param.setMargins(pos.left, pos.top, 0, 0);
        frame.setLayoutParams(param);
    }

    /**
     * The image gets the rectangle's size through the params it received from addView, while its
     * holder frame gets fresh FrameLayout params of the same size, offset by the rectangle's left
     * and top within its parent.
     */
    protected void setFrameImagePosition(FrameLayout frame, ImageView image, Rect pos) {
        ViewGroup.LayoutParams params = image.getLayoutParams();
        params.width = pos.width();
        params.height = pos.height();
        image.setLayoutParams(params);

        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(0, 0);
        param.width = pos.width();
        param.height = pos.height();
        param.setMargins(pos.left, pos.top, 0, 0);
        frame.setLayoutParams(param);
    }

    protected void closeDialog(boolean animated) {
        // A tap while the dialog is already closing must not tear it down a second time.
        if (isClosing) return;
        isClosing = true;
        if (animated) {
            // Posting to the main looper makes sure the animations start on the UI thread whatever
            // thread the close came from.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    final int duration = 300;
                    ObjectAnimator.ofFloat(frameLayout, "scaleX", 1.0F, 0.001F)
                            .setDuration(duration).start();

                    ValueAnimator animY = ObjectAnimator.ofFloat(frameLayout, "scaleY", 1.0F, 0.001F)
                            .setDuration(duration);
                    // Teardown hangs on the Y scale animation alone; it has the same duration as
                    // the others, and destroying on cancel as well keeps a cancelled animation
                    // from leaving the overlay on screen.
                    animY.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            destroyDialog();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            destroyDialog();
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });
                    animY.start();

                    ObjectAnimator backColor = ObjectAnimator.ofInt(contView, "backgroundColor", targetColor, sourceColor).setDuration(duration);
                    backColor.setEvaluator(new ArgbEvaluator());
                    backColor.start();
                }
            });
        } else {
            destroyDialog();
        }
    }

    /**
     * If contLayout has no parent it is hidden instead of removed; the listener is disabled so it
     * cannot relayout views that are gone.
     */
    protected void destroyDialog() {
        ViewGroup parentView = (ViewGroup)contLayout.getParent();
        if (parentView != null)
            parentView.removeView(contLayout);
        else
            contLayout.setVisibility(View.GONE);

        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }

        closeHandler.onClose();
    }

    /**
     * Example for a 1080x1920 portrait activity with diagonal at most 6.5: screenScale 0.9, frame
     * 972x1296 at (54, 312), creative about 712x949 at (130, 173) inside it, close button 50x50 at
     * (818, 147) inside it.
     */
    protected void initPosition() {
        float screenScale = 0.9F;
        if (Utils.GetDiagonalSize(parentActivity) > 6.5)
            screenScale = 0.8F;

        Point activityDims = Utils.GetActivityDimensions(parentActivity);

        fullscreenPos = Utils.MakeRect(0, 0, activityDims.x, activityDims.y);

        // The creative covers about 73% of the frame's size and the close button 7% of the
        // creative's scale, so both shrink along with screenScale.
        float creativeScale = screenScale * 0.73242F;
        float closeScale = creativeScale * 0.07F;

        // The frame keeps a 3:4 (portrait) or 4:3 (landscape) aspect ratio based on the shorter screen side
        if (activityDims.x < activityDims.y) {
            float fullWidth = activityDims.x;
            float fullHeight = fullWidth * 1.3333334F;

            float baseWidth = fullWidth * screenScale;
            float baseHeight = fullHeight * screenScale;

            targetPos = Utils.MakeRect(Math.round((activityDims.x - baseWidth)/2.0F),
                    Math.round((activityDims.y - baseHeight)/2.0F), Math.round(baseWidth), Math.round(baseHeight));

            float creativeWidth = fullWidth * creativeScale;
            float creativeHeight = fullHeight * creativeScale;

            // Centers the creative inside the frame, using the frame's rounded width and height
            // against the creative's unrounded size.
            targetPosCreative = Utils.MakeRect(Math.round((targetPos.width() - creativeWidth)/2.0F),
                    Math.round((targetPos.height() - creativeHeight)/2.0F), Math.round(creativeWidth), Math.round(creativeHeight));

            float closeSize = fullWidth * closeScale;

            // The close button is placed from the frame's right edge and top using multiples of
            // its own size, and the landscape branch uses different multipliers.
            targetPosClose = Utils.MakeRect(targetPos.width() - Math.round(closeSize * 3.1F), Math.round(closeSize * 2.95F),
                    Math.round(closeSize), Math.round(closeSize));
        } else {
            float fullHeight = activityDims.y;
            float fullWidth = fullHeight * 1.3333334F;

            float baseWidth = fullWidth * screenScale;
            float baseHeight = fullHeight * screenScale;

            targetPos = Utils.MakeRect(Math.round((activityDims.x - baseWidth)/2.0F),
                    Math.round((activityDims.y - baseHeight)/2.0F), Math.round(baseWidth), Math.round(baseHeight));

            float creativeWidth = fullWidth * creativeScale;
            float creativeHeight = fullHeight * creativeScale;

            targetPosCreative = Utils.MakeRect(Math.round((targetPos.width() - creativeWidth)/2.0F),
                    Math.round((targetPos.height() - creativeHeight)/2.0F), Math.round(creativeWidth), Math.round(creativeHeight));

            float closeSize = fullHeight * closeScale;

            targetPosClose = Utils.MakeRect(targetPos.width() - Math.round(closeSize * 3.95F), Math.round(closeSize * 2.07F),
                    Math.round(closeSize), Math.round(closeSize));
        }
    }
}
