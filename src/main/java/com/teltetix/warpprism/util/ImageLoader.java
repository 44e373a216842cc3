/*
 * Fetches and decodes a bitmap from a URL on a shared three-thread pool and reports it to a
 * Callback on the main thread. load starts the task, doInBackground calls fetchBitmap, and
 * onPostExecute calls deliverBitmap, which picks the callback method by index.
 */
package com.teltetix.warpprism.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ImageLoader extends AsyncTask<Void, Void, Bitmap> {

    public interface Callback {
        void onLoaded(Bitmap bitmap);
        void onLoadedAt(Bitmap bitmap, int index);
    }

    /**
     * At most three images load at once across all instances, and further tasks queue.
     */
    private static Executor executor = Executors.newFixedThreadPool(3);

    private String url;
    private Callback callback;
    /**
     * -1 marks an unindexed load; the two-argument constructor sets an index that is passed to
     * onLoadedAt.
     */
    private int index = -1;

    public ImageLoader(String url) {
        this.url = url;
    }

    public ImageLoader(String url, int index){
        this(url);
        this.index = index;
    }

    public void load(Callback callback) {
        if (url != null) {
            this.callback = callback;
            executeOnExecutor(executor);
        }
    }

    protected Bitmap fetchBitmap(Void... params) {
        Bitmap myBitmap = null;
        HttpURLConnection connection = null;
        try {
            URL httpUrl = new URL(url);
            connection = (HttpURLConnection) httpUrl
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream returns null for data it cannot decode, and any failure is logged, so
            // callers can receive a null bitmap.
            myBitmap = BitmapFactory.decodeStream(input);
        } catch (Throwable t) {
            Log.e("ImageLoader", "Failed to get image from url: " + url + " with error: " + t.getMessage());
        } finally {
            // Runs on success and on failure to release the connection.
            if (connection != null) connection.disconnect();
        }
        return myBitmap;
    }

    protected void deliverBitmap(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // A negative index, including the default -1, calls onLoaded; an index of zero or more
        // calls onLoadedAt with that index.
        if (callback != null && index < 0) {
            callback.onLoaded(bitmap);
        }else if (callback != null && index >= 0){
            callback.onLoadedAt(bitmap, index);
        }
    }

    //region AsyncTask<Void, Void, Bitmap> delegate
    @Override
    protected Bitmap doInBackground(Void... params) {
        return fetchBitmap(params);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        deliverBitmap(bitmap);
    }
    //endregion
}
