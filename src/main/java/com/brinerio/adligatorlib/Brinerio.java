package com.brinerio.adligatorlib;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

public class Brinerio
{
    /**
     * Set the log level to make the ALog class display more useful messages.
     *
     * @param level Log level to set.
     */
    public static void setLogLevel(BrinerioConst.LogLevel level)
    {
        ALog.setLogLevel(level);
    }


    /**
     * Initialize the Brinerio framework.
     * Your app should call this as early as possible.
     *
     * @param appId Brinerio application ID
     * @param activity Activity to be associated with the global Brinerio context.
     */
    public static void initSession(final String appId, final Activity activity)
    {
        // All session state is guarded by the singleton's monitor, which showBadge, hideBadge and
        // the main-thread runnables also lock.
        final Brinerio session = Brinerio.getInstance();
        synchronized (session)
        {
            // The flag is set before the network manager is set up, so any later call is ignored,
            // even with a different App ID or Activity.
            if (! session.isInitialized)
            {
                session.isInitialized = true;
                ALog.v("Initializing Brinerio session with App ID " + appId);

                session.networkMgr.initializeConstants(appId, activity, new NetworkMgr.NetworkMgrHandler()
                {
                    @Override
                    public void onUpdate()
                    {
                        // Each network update may satisfy a badge request that was deferred
                        // because no item was ready.
                        session.checkNextItem();
                    }
                });
            }
        }
    }


    /**
     * Shows a pending badge (requested while no item was available) once new network data arrives.
     */
    private void checkNextItem()
    {
        // Uses the singleton rather than this; both are the same instance.
        final Brinerio session = Brinerio.getInstance();
        // The lock makes the flag and the parameters that showBadge stores with it read together.
        synchronized (session)
        {
            if (session.shouldShowBadge)
            {
                // Passes true so the posted runnable only proceeds if the request is still pending
                // when it runs.
                Brinerio.showBadge(session.badgeParams, true);
            }
        }
    }


    /**
     * Show an Brinerio badge on the given position; ignored while a badge or dialog is already shown.
     *
     * @param activity Active Activity.
     * @param corner Display corner.
     * @param size Badge size type.
     * @param displayPosPercentPt 2D offset from the edge of the screen in % relative to the corner on which the badge is anchored.
     */
    public static void showBadge(Activity activity, BrinerioConst.DisplayCorner corner, BrinerioConst.BadgeSize size, PointF displayPosPercentPt)
    {
        final Brinerio session = Brinerio.getInstance();
        synchronized (session)
        {
            // A second request while a badge or dialog is up is dropped, not queued.
            if (!session.isBadgeShown && !session.isDialogShown)
            {
                Badge.BadgeParams params = new Badge.BadgeParams();
                params.parent = activity;
                params.corner = corner;
                // The size is fixed in pixels now; a later rotation repositions the badge but does
                // not resize it.
                params.size = session.computeSize(activity, size);
                params.offset = displayPosPercentPt;

                // The item is only checked here; the posted runnable fetches it again on the main
                // thread.
                if (session.networkMgr.getNextItem() != null)
                {
                    Brinerio.showBadge(params, false);
                }
                else
                {
                    // Only the latest deferred request is kept; a new one overwrites badgeParams.
                    session.shouldShowBadge = true;
                    session.badgeParams = params;
                }
            }
        }
    }


    /**
     * Badge edge length in pixels, a fraction of the shorter screen side. For example, on
     * 1080x1920, Small gives round(1080 * 0.2) = 216 and Big gives round(1080 * 0.3) = 324.
     */
    private int computeSize(final Activity activity, final BrinerioConst.BadgeSize sizeType)
    {
        Point scr = Utils.GetActivityDimensions(activity);
        float size = 0.2f;
        if (sizeType == BrinerioConst.BadgeSize.Big)
        {
            size = 0.3f;
        }
        return Math.round(Math.min(scr.x, scr.y) * size);
    }


    /**
     * Views may only be touched on the UI thread, so the whole show is posted to the main looper.
     * isResponsePending is true for deferred requests coming from checkNextItem.
     */
    private static void showBadge(final Badge.BadgeParams params, final boolean isResponsePending)
    {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final Brinerio session = Brinerio.getInstance();
                synchronized (session)
                {
                    // A deferred request runs only while shouldShowBadge is still set. Clearing it
                    // at once makes duplicate posts from repeated updates do nothing.
                    if (!isResponsePending || session.shouldShowBadge)
                    {
                        session.shouldShowBadge = false;

                        final DataModel.NetworkItem item = session.networkMgr.getNextItem();
                        // The flags are checked again because another badge or dialog may have
                        // appeared between posting and running.
                        if (item != null && (!session.isBadgeShown && !session.isDialogShown))
                        {
                            session.isBadgeShown = true;

                            final Badge badge = new Badge();
                            badge.itemData = item;
                            badge.showBadge(params.parent, Utils.GetBitmap(item.creativeBadge), params.corner, params.size, params.offset, session.fadeInTime, session.fadeOutTime, new Badge.BadgeTapHandler()
                            {
                                @Override
                                public void onTap()
                                {
                                    // Tap handling is posted again to the main thread before it
                                    // takes the session lock.
                                    Handler onMainThreadHandler = new Handler(Looper.getMainLooper());
                                    onMainThreadHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            synchronized (session)
                                            {
                                                // An interstitial needs a creative for the current
                                                // orientation and the item's showInterstitial flag.
                                                // Otherwise the tap opens the store URL directly.
                                                if (((Utils.IsPortrait(badge.parentActivity) && item.creativePortrait != null)
                                                        || (!Utils.IsPortrait(badge.parentActivity) && item.creativeLandscape != null))
                                                        && item.showInterstitial)
                                                {
                                                    session.dialog = new InterstitialDialog();
                                                    session.dialog.showDialog(params.parent, session.networkMgr, item, badge.getPosition(), new InterstitialDialog.DialogCloseHandler()
                                                    {
                                                        @Override
                                                        public void onClose()
                                                        {
                                                            session.isDialogShown = false;
                                                        }
                                                    });
                                                    // Set after showDialog returns. hideBadgeLocal then
                                                    // clears only isBadgeShown, so isBadgeVisible stays
                                                    // true until the dialog's close handler runs.
                                                    session.isDialogShown = true;
                                                    session.hideBadgeLocal();
                                                    session.networkMgr.trackEvent("interstitial_open", item.campaignId, item.creativeId);
                                                }
                                                else
                                                {
                                                    session.hideBadgeLocal();
                                                    Utils.OpenUrl(params.parent, item.appStoreUrl);
                                                    session.networkMgr.trackEvent("click_badge", item.campaignId, item.creativeId);
                                                }

                                                // Reported for both branches, after the
                                                // branch-specific event.
                                                session.networkMgr.itemWasClicked(item.internalId);
                                            }
                                        }
                                    });
                                }
                            });
                            // Stored so that hideBadgeLocal and onTimer can reach the badge.
                            session.badge = badge;

                            session.networkMgr.itemWasShown(item.internalId);
                            // Runs on the main thread, so the timer Handler created in
                            // startItemTimer binds to the main looper.
                            session.startItemTimer();
                        }
                    }
                }
            }
        });
    }


    /**
     * Removing the pending callback stops the self-reposting timerRunnable; a tick that is already
     * running on the main thread then finds the handler null.
     */
    private void clearItemTimer()
    {
        if (this.timer != null && this.timerRunnable != null)
        {
            this.timer.removeCallbacks(this.timerRunnable);
        }

        this.timer = null;
    }


    private void startItemTimer()
    {
        // Any earlier timer is cancelled first, so only one repost chain runs at a time.
        this.clearItemTimer();
        // The no-argument Handler binds to the calling thread's looper.
        this.timer = new Handler();
        this.timer.postDelayed(this.timerRunnable, this.timerDelay);
    }


    /**
     * Fires once per timerDelay (1000 ms) while a badge is shown, reporting one more second of
     * display for its item.
     */
    private void onTimer()
    {
        if (this.badge != null)
        {
            this.networkMgr.itemShownOneSecond(this.badge.itemData.internalId);
        }
    }


    /**
     * Set the durations of the badge fade animations.
     *
     * @param enterTime Duration of the badge animating in, in seconds.
     * @param exitTime Duration of the badge animating out, in seconds.
     */
    public static void setBadgeFadeInOutTime(float enterTime, float exitTime)
    {
        Brinerio session = Brinerio.getInstance();
        session.fadeInTime = enterTime;
        session.fadeOutTime = exitTime;
    }


    /**
     * Nutze diese Funktion, um festzustellen, ob ein Badge oder Dialog dargestellt wird.
     */
    public static boolean isBadgeVisible()
    {
        Brinerio session = Brinerio.getInstance();
        // Read without the session lock.
        return session.isBadgeShown || session.isDialogShown;
    }


    /**
     * Hides the currently shown badge, if any.
     */
    public static void hideBadge()
    {
        Brinerio session = Brinerio.getInstance();
        synchronized (session)
        {
            // Takes the lock that hideBadgeLocal itself expects its callers to hold.
            session.hideBadgeLocal();
        }
    }


    /**
     * Local implementation of the badge hiding logic. This is called internally and is not synchronized!
     */
    protected void hideBadgeLocal()
    {
        // Badge.hideBadge fades out asynchronously, so the reference is dropped before the view is
        // actually removed.
        if (this.badge != null)
        {
            this.badge.hideBadge();
            this.badge = null;
        }

        this.clearItemTimer();
        // Does not clear shouldShowBadge, so a deferred request can still show a badge after this.
        this.isBadgeShown = false;
    }


    // -------------------------------------------------------------------------
    //
    // INTERNALS
    //
    // -------------------------------------------------------------------------

    private Handler timer;
    private Runnable timerRunnable;
    private int timerDelay;

    private Badge badge;
    private NetworkMgr networkMgr;
    private DataModel.NetworkData data;
    private boolean isInitialized;

    protected float fadeInTime;
    protected float fadeOutTime;

    private boolean shouldShowBadge;
    private Badge.BadgeParams badgeParams;

    private boolean isBadgeShown;
    private boolean isDialogShown;
    private InterstitialDialog dialog;

    private static volatile Brinerio gInstance = null;
    /**
     * Every public entry point reaches the state through this single lazily created instance.
     */
    private static Brinerio getInstance()
    {
        if (Brinerio.gInstance == null)
        {
            // double-checked locking
            synchronized (Brinerio.class)
            {
                if (Brinerio.gInstance == null)
                {
                    Brinerio instance = new Brinerio();
                    // init runs before the instance is published, so no thread can see a non-null
                    // instance that is not set up yet.
                    instance.init();
                    Brinerio.gInstance = instance;
                }
            }
        }

        return Brinerio.gInstance;
    }


    /**
     * Internal initializer; called once right after the instance is created.
     */
    protected void init()
    {
        networkMgr = new NetworkMgr();
        badge = null;
        data = null;
        badgeParams = null;

        shouldShowBadge = false;

        isBadgeShown = false;
        isDialogShown = false;

        // Interval in milliseconds for timerRunnable.
        timerDelay = 1000;
        timer = null;
        isInitialized = false;

        fadeInTime = 0.3f;
        fadeOutTime = 0.3f;

        // Reposts itself after each tick. Only clearItemTimer ends the chain.
        timerRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (Brinerio.this)
                {
                    if (timer != null)
                    {
                        onTimer();
                        timer.postDelayed(this, timerDelay);
                    }
                }
            }
        };
    }
}
