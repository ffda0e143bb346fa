package com.brinerio.adligatorlib;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Simple image caching for use with Badge images.
 * Raises as many network requests as needed due to simplicity.
 */
public class ImageCache
{
    public interface ImageCacheHandler
    {
        void onData(byte[] imageData);
    }

    /**
     * Successful downloads are kept for the life of this cache; failures are never stored. Written
     * on the HTTP callback threads and read on the main thread.
     */
    protected Map<String, byte[]> imageCache = new ConcurrentHashMap<>();


    /**
     * Get data from the cache (or start a network request if required).
     * Failed downloads are retried after a delay.
     *
     * @param url Image URL
     * @param callback Callback to be invoked, when the data becomes available.
     */
    public void getData(final String url, final ImageCacheHandler callback)
    {
        if (this.imageCache.containsKey(url))
        {
            // On a hit the callback runs synchronously on the caller's thread.
            callback.onData(this.imageCache.get(url));
            return;
        }

        ALog.v("Downloading image " + url);

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();

        // Parallel calls for the same uncached URL each start their own download.
        client.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Request request, IOException e)
            {
                ALog.v("Error downloading image " + url + "; retrying. " + e.getMessage());
                Handler handler = new Handler(Looper.getMainLooper());

                // The retry calls getData again on the main thread and repeats with no limit until
                // it succeeds.
                handler.postDelayed(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        ImageCache.this.getData(url, callback);
                    }
                }, NETWORK_RETRY_DELAY * 1000);
            }

            @Override
            public void onResponse(Response response)
            {
                try
                {
                    ALog.v("Finished downloading image " + url);
                    byte[] data = response.body().bytes();
                    imageCache.put(url, data);
                    // This callback runs on the HTTP client's callback thread, not the main
                    // thread.
                    callback.onData(data);
                }
                catch (Exception e)
                {
                    // An exception in reading the body, or thrown by the callback itself, also
                    // triggers a retry.
                    ALog.v("Error downloading image " + url + "; retrying. " + e.getMessage());
                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ImageCache.this.getData(url, callback);
                        }
                    }, NETWORK_RETRY_DELAY * 1000);
                }
            }
        });
    }


    /**
     * Check the validity of a URL and return false if not to block unnecessary requests from being submitted.
     */
    public static boolean isUrlValid(String url)
    {
        if (url == null)
        {
            return false;
        }

        // The check is case-insensitive and prefix-only, so both "http" and "https" URLs pass.
        return url.toLowerCase().startsWith("http");
    }


    private static int NETWORK_RETRY_DELAY = 5;
}
