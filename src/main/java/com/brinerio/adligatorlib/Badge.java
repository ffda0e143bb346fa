/*
 * Overlays a pulsing image badge on an activity's window and keeps it pinned to a chosen screen
 * corner. showBadge must run first. It stores the placement arguments and wraps an ImageView in a
 * FrameLayout added to the window content. It then positions the badge through updateOrientation
 * and initPosition, which turn a corner, a pixel size and a percent offset into top-left margins
 * and the targetPos rectangle. An orientation listener repeats that positioning whenever portrait
 * and landscape swap. hideBadge fades the image out on the main thread, then destroyBadge detaches
 * the layout, which also ends the pulse loop, and stops the listener.
 */
package com.brinerio.adligatorlib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Badge view that is overlaid on top of the parent activity's content.
 */
public class Badge
{
    /**
     * Receives badge taps; onTap is invoked from the image view's click listener, so it runs on
     * the UI thread.
     */
    public interface BadgeTapHandler
    {
        void onTap();
    }


    /**
     * Groups showBadge's placement arguments so they can be kept until an item is available; size
     * is in pixels, offset in percent of the activity dimensions.
     */
    public static class BadgeParams
    {
        public BrinerioConst.DisplayCorner corner;
        public PointF offset;
        public Activity parent;
        public int size;
    }


    public DataModel.NetworkItem itemData;

    protected float fadeInTime;
    protected float fadeOutTime;
    protected FrameLayout frameLayout;
    protected ImageView imageView;
    protected boolean isInitialized;
    /**
     * Portrait state at the last positioning, which the orientation listener compares against to
     * detect a flip.
     */
    protected boolean lastPortrait;
    protected OrientationEventListener orientationListener;
    protected Activity parentActivity;
    protected BrinerioConst.DisplayCorner posCorner;
    protected PointF posOffset;
    protected int posSize;
    protected BadgeTapHandler tapHandler;
    /**
     * Pixel rectangle of the badge in the activity, written only by initPosition; its left and top
     * become the layout margins.
     */
    protected Rect targetPos;


    public void showBadge(Activity parent, Bitmap image, BrinerioConst.DisplayCorner corner, int size, PointF offset, float fadeInTime, float fadeOutTime, BadgeTapHandler callback)
    {
        this.parentActivity = parent;
        this.tapHandler = callback;
        this.fadeInTime = fadeInTime;
        this.fadeOutTime = fadeOutTime;
        this.posCorner = corner;
        this.posSize = size;
        this.posOffset = offset;

        this.imageView = new ImageView(parent);
        this.frameLayout = new FrameLayout(parent);
        this.frameLayout.addView(this.imageView);
        this.imageView.setImageBitmap(image);
        // The layout is attached to the window content at size by size pixels before any
        // positioning, and stays there until destroyBadge removes it.
        parent.getWindow().addContentView(this.frameLayout, new ViewGroup.LayoutParams(size, size));

        // Sizes the image view to match its container by editing the params object that addView
        // attached.
        ViewGroup.LayoutParams params = this.imageView.getLayoutParams();
        params.width = size;
        params.height = size;

        // initPosition casts the container's params to FrameLayout.LayoutParams to set margins, so
        // this replacement must come before the updateOrientation call.
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(0, 0);
        param.width = size;
        param.height = size;
        param.setMargins(0, 0, 0, 0);
        this.frameLayout.setLayoutParams(param);

        this.updateOrientation();

        // re-position the badge whenever the device switches between portrait and landscape
        this.orientationListener = new OrientationEventListener(parent, SensorManager.SENSOR_DELAY_GAME)
        {
            @Override
            public void onOrientationChanged(int orientation)
            {
                boolean portrait = Utils.IsPortrait(Badge.this.parentActivity);
                // Callbacks arrive continuously at the sensor rate, so only a change of the
                // portrait flag repositions; updateOrientation stores the new flag, which makes
                // later callbacks with the same orientation do nothing.
                if (Badge.this.lastPortrait != portrait)
                {
                    Badge.this.updateOrientation();
                }
            }
        };

        // Without orientation sensing the listener is dropped to null and the badge keeps its
        // first position; destroyBadge checks for null.
        if (this.orientationListener.canDetectOrientation())
        {
            ALog.v("Can detect orientation");
            this.orientationListener.enable();
        }
        else
        {
            ALog.v("Cannot detect orientation");
            this.orientationListener.disable();
            this.orientationListener = null;
        }

        this.imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (view == Badge.this.imageView)
                {
                    ALog.i("Badge tap");
                    // Called on the UI thread; the handler in Brinerio still posts again to the
                    // main looper.
                    Badge.this.tapHandler.onTap();
                }
            }
        });

        // fade in
        ObjectAnimator.ofFloat(this.imageView, "alpha", 0.0f, 1.0f)
                .setDuration(Math.round(1000.0f * fadeInTime)).start();

        // endless pulsing animation
        int duration = 1000;
        float scaleFrom = 0.98f;
        float scaleTo = 1.02f;
        this.imageView.setScaleX(scaleFrom);
        this.imageView.setScaleY(scaleTo);

        final AnimatorSet set = new AnimatorSet();
        // Each cycle lasts two seconds: for the first second X grows from 0.98 to 1.02 while Y
        // shrinks from 1.02 to 0.98, then anim3 and anim4 reverse both together, ending where the
        // cycle began.
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(this.imageView, "scaleX", scaleFrom, scaleTo).setDuration(duration);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(this.imageView, "scaleY", scaleTo, scaleFrom).setDuration(duration);
        ObjectAnimator anim3 = ObjectAnimator.ofFloat(this.imageView, "scaleX", scaleTo, scaleFrom).setDuration(duration);
        ObjectAnimator anim4 = ObjectAnimator.ofFloat(this.imageView, "scaleY", scaleFrom, scaleTo).setDuration(duration);
        set.play(anim1).with(anim2);
        set.play(anim3).after(anim2);
        set.play(anim4).after(anim2);
        set.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Restarting on end repeats the pulse for as long as the badge is on screen.
                if (Badge.this.frameLayout.getParent() != null)
                {
                    // Once destroyBadge removes the layout, getParent is null and the loop stops
                    // after the current cycle.
                    set.start();
                }
            }
        });
        set.start();

        ALog.v("Showing badge");
    }


    protected void updateOrientation()
    {
        this.lastPortrait = Utils.IsPortrait(this.parentActivity);
        this.initPosition(this.posCorner, this.posSize, this.posOffset);
    }


    public void hideBadge()
    {
        ALog.v("Hiding badge");
        // Posting to the main looper lets callers on any thread hide the badge while the animation
        // runs on the UI thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                ObjectAnimator anim = ObjectAnimator.ofFloat(Badge.this.imageView, "alpha", 1.0f, 0.0f)
                        .setDuration(Math.round(Badge.this.fadeOutTime * 1000.0f));
                anim.addListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        Badge.this.destroyBadge();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {
                        Badge.this.destroyBadge();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {
                    }
                });
                anim.start();
            }
        });
    }


    private void destroyBadge()
    {
        ViewGroup viewGroup = (ViewGroup) this.frameLayout.getParent();
        if (viewGroup != null)
        {
            viewGroup.removeView(this.frameLayout);
        }
        else
        {
            this.frameLayout.setVisibility(View.GONE);
        }

        if (this.orientationListener != null)
        {
            this.orientationListener.disable();
            this.orientationListener = null;
        }
    }


    /**
     * Center of the badge on screen.
     */
    public Point getPosition()
    {
        // targetPos is set only by initPosition, so this is meaningful only after showBadge has
        // run.
        return new Point(this.targetPos.centerX(), this.targetPos.centerY());
    }


    /**
     * Converts an offset given in % of the screen size into pixels.
     */
    private Point computeOffset(Activity activity, PointF offsetPercent)
    {
        // Example: a 1080 by 1920 activity with offset (5, 10) percent gives (54, 192) pixels.
        Point screenSize = Utils.GetActivityDimensions(activity);
        return new Point(Math.round(screenSize.x * offsetPercent.x / 100.0f),
                Math.round(screenSize.y * offsetPercent.y / 100.0f));
    }


    private void initPosition(BrinerioConst.DisplayCorner corner, int size, PointF offsetf)
    {
        Point offset = this.computeOffset(this.parentActivity, offsetf);
        Point screenBounds = Utils.GetActivityDimensions(this.parentActivity);

        // Right and bottom corners measure from the far edge: for a 1080 by 1920 activity with
        // size 216 and offset (54, 192), BottomRight gives left 1080-216-54 = 810 and top
        // 1920-216-192 = 1512. A corner matching none of the four leaves targetPos unchanged.
        if (corner == BrinerioConst.DisplayCorner.BottomLeft)
        {
            this.targetPos = Utils.MakeRect(offset.x, screenBounds.y - size - offset.y, size, size);
        }
        else if (corner == BrinerioConst.DisplayCorner.BottomRight)
        {
            this.targetPos = Utils.MakeRect(screenBounds.x - size - offset.x, screenBounds.y - size - offset.y, size, size);
        }
        else if (corner == BrinerioConst.DisplayCorner.TopLeft)
        {
            this.targetPos = Utils.MakeRect(offset.x, offset.y, size, size);
        }
        else if (corner == BrinerioConst.DisplayCorner.TopRight)
        {
            this.targetPos = Utils.MakeRect(screenBounds.x - size - offset.x, offset.y, size, size);
        }

        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) this.frameLayout.getLayoutParams();
        param.setMargins(this.targetPos.left, this.targetPos.top, 0, 0);
        this.frameLayout.setLayoutParams(param);
        // Moves the badge above views added to the content after it, so it stays on top after each
        // reposition.
        this.frameLayout.bringToFront();
    }


    public void showAppStore()
    {
    }
}
