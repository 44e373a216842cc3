/*
 * Downloads a URL's body as text on one shared background thread and hands it to a listener on the
 * main thread. download stores the listener and starts the task; doInBackground delegates to
 * fetchContent and onPostExecute to deliverResult. Like any AsyncTask, an instance can run only
 * once.
 */
package com.teltetix.warpprism.util;

import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import com.teltetix.warpprism.http.HttpRequestHelper;

public class FileDownloader extends AsyncTask<Void, Void, String> {

    public interface ResultListener {
        void onResult(String body);
    }

    /**
     * The pool has one thread, so downloads from all instances run one after another in submission
     * order.
     */
    private static Executor executor = Executors.newFixedThreadPool(1);

    private String url;
    private ResultListener listener;

    public FileDownloader(String url) {
        this.url = url;
    }

    public void download(ResultListener listener) {
        // With a null url, download does nothing and the listener is never called.
        if (url != null) {
            this.listener = listener;
            executeOnExecutor(executor);
        }
    }

    protected String fetchContent(Void... params) {
        String content = null;
        try {
            HttpRequestHelper httpClient = new HttpRequestHelper();
            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("url", url);
            requestParams.put("method", "GET");

            // Any exception, including one from a null response, is logged and leaves content
            // null, which the listener then receives.
            content = httpClient.execute(requestParams).getBody();
        } catch (Exception e) {
            Log.e("FileDownloader", "Failed to get image from url: " + url + " with error: " + e.getMessage());
        }
        return content;
    }

    protected void deliverResult(String body) {
        super.onPostExecute(body);
        if (listener != null) {
            listener.onResult(body);
        }
    }

    //region AsyncTask<Void, Void, String> implement

    @Override
    protected String doInBackground(Void... params) {
        return fetchContent(params);
    }

    @Override
    protected void onPostExecute(String body) {
        deliverResult(body);
    }
    //endregion
}
