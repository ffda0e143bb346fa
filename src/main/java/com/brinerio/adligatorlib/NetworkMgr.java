/*
 * Fetches a list of campaign units from a remote endpoint, turns each into a NetworkItem,
 * downloads their images one at a time, and counts and reports views. initializeConstants starts
 * the chain. getData gets a device identifier and requests the list, and any failed or rejected
 * response schedules another request. An accepted list hands control to getNextDataFromNetwork,
 * which uses isDownloading so that it starts at most one image download per pass and none while
 * one is pending; each download callback clears the flag and calls it again. The caller reports
 * display time, shows and clicks, which raise "view" tracking events, and reads items and images
 * through the getters.
 */
package com.brinerio.adligatorlib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.brinerio.adligatorlib.DataModel.NetworkData;
import com.brinerio.adligatorlib.DataModel.NetworkItem;
import com.brinerio.adligatorlib.DataModel.NetworkUnit;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkMgr {

    static private double HTTP_TIMEOUT = 30.0;

    static private String SDK_VERSION = "1.0.0";
    static private String URL_VERSION = "v1";
    /**
     * The %s is filled with URL_VERSION in getBaseUrl; the system property "brinerio.base.url" can
     * replace this template.
     */
    static private String URL_BASE_URL = "https://engine.ads.example/%s/";
    /**
     * Filled by String.format with the URL-encoded app id and device id, then appended to the base
     * URL.
     */
    static private String URL_DATA_URL = "get?app_id=%s&client_id=%s&platform=android";
    /**
     * Takes five URL-encoded values in this order: app id, device id, action, campaign id and
     * creative id.
     */
    static private String URL_TRACK_URL = "track?app_id=%s&client_id=%s&action=%s&target_campaign_id=%s&target_creative_id=%s";

    /**
     * Thresholds for itemShownOneSecond: the first view needs more than 5 seconds on screen and
     * the second more than 20. Each later view needs more than 60 × (shownTimes − 1) seconds, so
     * with shownTimes 3 the count must pass 120.
     */
    private static int FIRST_SHOWN_SECONDS = 5;
    private static int SECOND_SHOWN_SECONDS = 20;
    private static int REST_SHOWN_SECONDS = 60;
    /**
     * Seconds to wait before requesting the list again; getDataDelay multiplies it by 1000 for the
     * handler.
     */
    private static int NETWORK_RETRY_DELAY = 5;

    private String appId;
    private Activity parentActivity;
    private NetworkMgrHandler completionHandler;

    // Filled on the HTTP callback thread while the main thread reads it.
    List<NetworkItem> networkItems = new CopyOnWriteArrayList<NetworkItem>();

    /**
     * True while the list request or an image download is pending; getNextDataFromNetwork returns
     * at once while it is set.
     */
    private boolean isDownloading = false;
    /**
     * Starts at 1 and is post-incremented per created item, so internal ids stay distinct across
     * repeated list downloads in one instance.
     */
    private int highestItemId = 1;
    /**
     * The last accepted list; it is nulled at each new request, and frame URLs inside it are
     * nulled when their download yields no data.
     */
    private NetworkData networkData;

    /**
     * Downloaded frame images; they stay null until a download succeeds, and the frame getters
     * then fall back to the bundled defaults.
     */
    private byte[] framePortrait;
    private byte[] frameLandscape;
    private byte[] frameClose;

    private ImageCache imageCache = new ImageCache();

    /**
     * Bundled frame images decoded from Base64 in the constructor; they are used whenever no
     * downloaded frame is available.
     */
    private byte[] defaultFramePortrait = null;
    private byte[] defaultFrameLandscape = null;
    private byte[] defaultFrameClose = null;

    /**
     * Called after each badge download that returns data, so the caller can ask getNextItem again.
     */
    public interface NetworkMgrHandler {
        public void onUpdate();
    }

    public NetworkMgr() {
        BrinerioResources.initAll();

        defaultFramePortrait = Base64.decode(BrinerioResources.FRAME_PORTRAIT, Base64.DEFAULT);
        defaultFrameLandscape = Base64.decode(BrinerioResources.FRAME_LANDSCAPE, Base64.DEFAULT);
        defaultFrameClose = Base64.decode(BrinerioResources.FRAME_CLOSE, Base64.DEFAULT);
    }

    /**
     * Stores the context and immediately starts the first list download. completionHandler is
     * later called without a null check, so it must be set.
     */
    public void initializeConstants(
            String appId,
            Activity parentActivity,
            NetworkMgrHandler completionHandler) {
        this.appId = appId;
        this.parentActivity = parentActivity;
        this.completionHandler = completionHandler;

        getData();
    }

    private String getBaseUrl(String appendix) {
        // A template supplied through the system property still passes through String.format, so
        // it receives the version in place of its %s. The appendix is added directly after it, so
        // the template should end with a slash.
        String url = String.format(System.getProperty("brinerio.base.url", URL_BASE_URL), URL_VERSION);
        url += appendix;
        return url;
    }

    /**
     * URLEncoder throws a NullPointerException on a null value; the catch swallows that and any
     * other exception and returns the input unchanged.
     */
    static public String urlEncode(String value) {
        try {
            value = URLEncoder.encode(value, "UTF-8") ;
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Clears the old list and marks the manager busy before the identifier lookup, so no image
     * download starts in the gap. The request itself is sent from the identifier callback.
     */
    private void getData() {
        networkData = null;
        isDownloading = true;
        DeviceIdentifier.getDeviceIdentifier(parentActivity, new DeviceIdentifier.IdentifierHandler() {
            @Override
            public void onSuccess(String deviceId) {
                getData(deviceId);
            }
        });
    }

    /**
     * Keeps isDownloading set during the wait so image downloads stay paused. The retry is posted
     * to the main looper, so getData runs on the main thread after 5000 ms.
     */
    private void getDataDelay() {
        networkData = null;
        isDownloading = true;
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                getData();
            }
        };
        handler.postDelayed(runnable, NETWORK_RETRY_DELAY * 1000);
    }

    /**
     * The request is sent without blocking; both callbacks run on an OkHttp worker thread, not on
     * the caller's thread.
     */
    private void getData(String deviceId) {
        String urlStr = getBaseUrl(String.format(URL_DATA_URL, urlEncode(appId), urlEncode(deviceId)));
        ALog.v("Downloading creatives list: " + urlStr);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(urlStr)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                ALog.w(String.format("Error downloading creatives list; retrying (%s)", e.getMessage()));
                // The flag is cleared here but set again at once by getDataDelay, so the manager
                // stays busy until the retry completes.
                isDownloading = false;
                getDataDelay();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // The body is closed without being read so that the connection is released.
                    response.body().close();
                    ALog.w("Error downloading creatives list");
                    isDownloading = false;
                    getDataDelay();
                } else {
                    isDownloading = false;
                    try {
                        String responseStr = response.body().string();
                        ALog.v("Downloaded creatives list: " + responseStr);

                        // A "retry" status is thrown so the catch block schedules another attempt.
                        // An "error" status only logs, which ends the chain with networkData null
                        // and no further request.
                        String result = NetworkData.getResponse(responseStr);
                        if (result.equals("retry")) {
                            throw new Exception("result: retry");
                        } else if (result.equals("error")) {
                            String message = NetworkData.getMessage(responseStr);
                            ALog.e("Invalid creatives list, shutting down. Reason: " + message);

                        } else {
                            // A null result, a missing unit list or an empty one throws, so the
                            // catch block retries instead of accepting an empty list.
                            NetworkData data = NetworkData.deserialize(responseStr);
                            if (data != null && data.units != null && data.units.size() > 0) {
                                // networkItems is not cleared here, so the new items are appended
                                // after any that are already held.
                                networkData = data;
                                for (NetworkUnit unit : networkData.units) {
                                    // A unit whose badge can't be downloaded could never be
                                    // shown, and would stop the download order at its place.
                                    if (!ImageCache.isUrlValid(unit.creativeBadge)) continue;
                                    NetworkItem res = new NetworkItem();
                                    res.internalId = highestItemId++;

                                    res.campaignId = unit.campaignId;
                                    res.appStoreUrl = unit.appStoreUrl;
                                    res.wasActivated = false;
                                    res.wasShown = false;
                                    res.shownTimes = 0;
                                    res.lastShownSeconds = 0;
                                    res.creativeId = unit.creativeId;
                                    res.creativeBadgeUrl = unit.creativeBadge;
                                    res.creativeLandscapeUrl = unit.creativeLandscape;
                                    res.creativePortraitUrl = unit.creativePortrait;
                                    // Only the exact string "true" enables the interstitial; a
                                    // missing field gives false.
                                    res.showInterstitial = "true".equals(unit.showInterstitial);
                                    networkItems.add(res);
                                }
                                // isDownloading was cleared above, so this pass can start the
                                // first badge download.
                                getNextDataFromNetwork();
                            } else {
                                throw new Exception();
                            }
                        }

                    } catch (Exception e) {
                        // Parse errors and the "retry" status both end here and schedule a new
                        // request.
                        ALog.w("Error getting creatives list: " + e.getMessage());
                        getDataDelay();
                    }
                }
            }
        });
    }

    /**
     * Returns null until at least one badge has been downloaded.
     */
    public NetworkItem getNextItem() {
        return getNextItemToShow();
    }

    private void badgeWasDownloaded() {
        completionHandler.onUpdate();
    }

    /**
     * Setting wasActivated lets getNextItemToDownload move past this item, and downloads then
     * resume. If a view was counted during the previous display, the timer and the flag are reset
     * so the next display can count another view.
     */
    public void itemWasShown(int internalId) {
        NetworkItem item = getItemById(internalId);
        if (item != null) {
            item.wasActivated = true;
            getNextDataFromNetwork();
            if (item.wasShown) {
                item.lastShownSeconds = 0;
                item.wasShown = false;
            }
        }
    }

    /**
     * A click counts as a view only if no view has yet been counted for the current display.
     */
    public void itemWasClicked(int internalId) {
        NetworkItem item = getItemById(internalId);
        if (item != null && !item.wasShown) {
            onShow(item);
        }
    }

    /**
     * Expected once per second while the item is on screen. Seconds keep adding up across displays
     * until a view is counted. Example: with shownTimes 0, the sixth call makes the count 6, which
     * is more than 5, so onShow runs; after itemWasShown resets the count, the second view needs
     * 21 calls.
     */
    public void itemShownOneSecond(int internalId) {
        NetworkItem item = getItemById(internalId);
        if (item != null) {
            item.lastShownSeconds++;
            if (!item.wasShown &&
                    (
                            (item.shownTimes == 0 && item.lastShownSeconds > FIRST_SHOWN_SECONDS)
                                    ||
                                    (item.shownTimes == 1 && item.lastShownSeconds > SECOND_SHOWN_SECONDS)
                                    ||
                                    (item.shownTimes > 1 && item.lastShownSeconds > (REST_SHOWN_SECONDS * (item.shownTimes - 1)))
                    )
                    ) {
                onShow(item);
            }
        }
    }

    /**
     * Setting wasShown blocks further views from the timer and from clicks until itemWasShown
     * clears it.
     */
    private void onShow(NetworkItem item) {
        item.wasShown = true;
        item.shownTimes++;
        trackEvent("view", item.campaignId, item.creativeId);
    }

    /**
     * The request is sent once a device identifier arrives; the response and any failure are
     * ignored.
     */
    public void trackEvent(String action, String targetCampaignId, String targetCreativeId) {
        ALog.v("Tracking action: " + action + " with id " + targetCampaignId);
        DeviceIdentifier.getDeviceIdentifier(parentActivity, new DeviceIdentifier.IdentifierHandler() {
            @Override
            public void onSuccess(String deviceId) {
                String urlStr = getBaseUrl(String.format(URL_TRACK_URL, urlEncode(appId), urlEncode(deviceId), urlEncode(action), urlEncode(targetCampaignId), urlEncode(targetCreativeId)));
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(urlStr)
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        // here: unimportant, do nothing
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        // here: unimportant; the body is only closed to free the connection
                        response.body().close();
                    }
                });
            }
        });
    }

    /**
     * Picks the item with the fewest views among those whose badge has been downloaded. The strict
     * comparison keeps the earliest item in list order on a tie. The starting value of 100000 lets
     * any item with fewer views win.
     */
    private NetworkItem getNextItemToShow() {
        int minimumShownTimes = 100000;
        NetworkItem item = null;
        for (NetworkItem iteratedItem : networkItems) {
            if (iteratedItem.creativeBadge != null && minimumShownTimes > iteratedItem.shownTimes) {
                minimumShownTimes = iteratedItem.shownTimes;
                item = iteratedItem;
            }
        }
        return item;
    }

    /**
     * The first item counts as loaded when its badge is present and each creative image is either
     * present or has no valid URL. Failed image downloads null their URL, so a failure still lets
     * this become true.
     */
    private boolean isFirstItemLoaded() {
        if (networkItems.size() > 0) {
            NetworkItem item = networkItems.get(0);
            if (item.creativeBadge != null &&
                    (item.creativePortrait != null || !ImageCache.isUrlValid(item.creativePortraitUrl)) &&
                    (item.creativeLandscape != null || !ImageCache.isUrlValid(item.creativeLandscapeUrl)))
                return true;
        }
        return false;
    }

    /**
     * Walks the list in order and returns the first item that still has a downloadable image
     * missing. A complete item that has not yet been activated ends the walk. For example, with A
     * complete and activated, B complete but not activated, and C missing images, the result stays
     * null until itemWasShown is called for B.
     */
    private NetworkItem getNextItemToDownload() {
        for (NetworkItem item : networkItems) {
            if (
                    (item.creativeBadge == null && ImageCache.isUrlValid(item.creativeBadgeUrl))
                            || (item.creativeLandscape == null && ImageCache.isUrlValid(item.creativeLandscapeUrl))
                            || (item.creativePortrait == null && ImageCache.isUrlValid(item.creativePortraitUrl))) {
                return item;
            } else if (!item.wasActivated) { // items after a not yet shown one are not downloaded
                return null;
            }
        }
        return null;
    }

    private NetworkItem getItemById(int id) {
        for (NetworkItem item : networkItems) {
            if (item.internalId == id) return item;
        }
        return null;
    }

    /**
     * The index is counted alongside the iteration, which runs on a snapshot of the copy-on-write
     * list, so removing inside the loop does not throw; the method returns right after the first
     * match.
     */
    void removeItemById(int id)
    {
        int index = 0;
        for (NetworkItem item : networkItems) {
            if (item.internalId == id) {
                networkItems.remove(index);
                return;
            }
            index++;
        }
    }

    /**
     * Falls back to the landscape image when there is no portrait one, and returns null when
     * neither has been downloaded.
     */
    public byte[] getCreativePortrait(NetworkItem item) {
        if (item.creativePortrait != null) return item.creativePortrait;
        else if (item.creativeLandscape != null) return item.creativeLandscape;
        else return null;
    }

    /**
     * Mirrors getCreativePortrait, with the portrait image as the fallback.
     */
    public byte[] getCreativeLandscape(NetworkItem item) {
        if (item.creativeLandscape != null) return item.creativeLandscape;
        else if (item.creativePortrait != null) return item.creativePortrait;
        else return null;
    }

    /**
     * The three frame getters never return null, because the bundled defaults decoded in the
     * constructor always stand in.
     */
    public byte[] getFramePortrait() {
        return (framePortrait != null ? framePortrait : defaultFramePortrait);
    }

    public byte[] getFrameLandscape() {
        return (frameLandscape != null ? frameLandscape : defaultFrameLandscape);
    }

    public byte[] getFrameClose() {
        return (frameClose != null ? frameClose : defaultFrameClose);
    }

    /**
     * Frames are fetched only after the first item is fully loaded, in the order portrait,
     * landscape, close. Item images follow. Each callback clears the busy flag and calls this
     * method again, so the chain keeps running until nothing is left to fetch.
     */
    private void getNextDataFromNetwork() {
        if (isDownloading) return;

        // download needed frames once the first item is loaded
        if (isFirstItemLoaded() && networkData != null) {
            // portrait
            if (framePortrait == null && ImageCache.isUrlValid(networkData.framePortrait)) {
                isDownloading = true;
                imageCache.getData(networkData.framePortrait, new ImageCache.ImageCacheHandler() {
                    @Override
                    public void onData(byte[] data) {
                        NetworkMgr.this.isDownloading = false;
                        framePortrait = data;
                        if (framePortrait == null) {
                            networkData.framePortrait = null;// prevent loops if url is invalid
                        }
                        getNextDataFromNetwork();
                    }
                });
            }

            // landscape
            else if (frameLandscape == null && ImageCache.isUrlValid(networkData.frameLandscape)) {
                isDownloading = true;
                imageCache.getData(networkData.frameLandscape, new ImageCache.ImageCacheHandler() {
                    @Override
                    public void onData(byte[] data) {
                        NetworkMgr.this.isDownloading = false;
                        frameLandscape = data;
                        if (frameLandscape == null) {
                            networkData.frameLandscape = null;// prevent loops if url is invalid
                        }
                        getNextDataFromNetwork();
                    }
                });
            }

            // close
            else if (frameClose == null && ImageCache.isUrlValid(networkData.frameClose)) {
                isDownloading = true;
                imageCache.getData(networkData.frameClose, new ImageCache.ImageCacheHandler() {
                    @Override
                    public void onData(byte[] data) {
                        NetworkMgr.this.isDownloading = false;
                        frameClose = data;
                        if (frameClose == null) {
                            networkData.frameClose = null;// prevent loops if url is invalid
                        }
                        getNextDataFromNetwork();
                    }
                });
            }
        }

        // download the next needed item
        final NetworkItem item = getNextItemToDownload();
        if (item != null && !isDownloading) {

            // download badge
            if (item.creativeBadge == null && ImageCache.isUrlValid(item.creativeBadgeUrl)) {
                isDownloading = true;
                imageCache.getData(item.creativeBadgeUrl, new ImageCache.ImageCacheHandler() {
                    @Override
                    public void onData(byte[] data) {
                        NetworkMgr.this.isDownloading = false;
                        item.creativeBadge = data;

                        if (item.creativeBadge == null) { // if we could not load the creativeBadge, we have to delete the item
                            // An item without a badge is dropped, so getNextItemToShow never
                            // offers it; the recursive call below moves on to the following items.
                            removeItemById(item.internalId);
                        } else {
                            badgeWasDownloaded();
                        }

                        getNextDataFromNetwork();
                    }
                });
            }

            // download portrait
            else if (item.creativePortrait == null && ImageCache.isUrlValid(item.creativePortraitUrl)) {
                isDownloading = true;
                imageCache.getData(item.creativePortraitUrl, new ImageCache.ImageCacheHandler() {
                    @Override
                    public void onData(byte[] data) {
                        NetworkMgr.this.isDownloading = false;
                        item.creativePortrait = data;
                        if (item.creativePortrait == null) {
                            item.creativePortraitUrl = null;// prevent loops if url is invalid
                        }
                        getNextDataFromNetwork();
                    }
                });
            }

            // download landscape
            else if (item.creativeLandscape == null && ImageCache.isUrlValid(item.creativeLandscapeUrl)) {
                isDownloading = true;
                imageCache.getData(item.creativeLandscapeUrl, new ImageCache.ImageCacheHandler() {
                    @Override
                    public void onData(byte[] data) {
                        NetworkMgr.this.isDownloading = false;
                        item.creativeLandscape = data;
                        if (item.creativeLandscape == null) {
                            item.creativeLandscapeUrl = null;// prevent loops if url is invalid
                        }
                        getNextDataFromNetwork();
                    }
                });
            }

        }
    }
}
