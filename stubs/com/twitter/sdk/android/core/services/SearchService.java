// Stand-in for the Twitter SDK's SearchService, which is not served: searches the server stand-in
// (GET <sportlinked.server>/twitter/search?q=..&count=..&since_id=..) on a background thread and
// parses its {"statuses":[...]} answer with Gson. The stand-in server knows only q, count and
// since_id, so the other arguments are accepted and not sent. Without the system property, or on any
// network, HTTP or parse error, the callback's failure is called (from that thread).
package com.twitter.sdk.android.core.services;

import com.google.gson.Gson;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Search;
import com.twitter.sdk.android.core.services.params.Geocode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SearchService {

    public void tweets(final String q, Geocode geocode, String lang, String locale, String resultType,
            final Integer count, String until, final Long sinceId, Long maxId, Boolean includeEntities,
            final Callback<Search> cb) {
        new Thread() {
            @Override
            public void run() {
                final String server = System.getProperty("sportlinked.server");
                if (server == null) {
                    cb.failure(new TwitterException("No Twitter server: system property sportlinked.server is not set"));
                    return;
                }
                final Search search;
                final String body;
                try {
                    // Spaces as %20 rather than "+", so any query decoder reads them back.
                    String url = server + "/twitter/search?q=" + URLEncoder.encode(q, "UTF-8").replace("+", "%20");
                    if (count != null) {
                        url += "&count=" + count;
                    }
                    if (sinceId != null) {
                        url += "&since_id=" + sinceId;
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        int status = connection.getResponseCode();
                        if (status != HttpURLConnection.HTTP_OK) {
                            cb.failure(new TwitterException("Twitter search answered HTTP " + status));
                            return;
                        }
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        InputStream in = connection.getInputStream();
                        try {
                            byte[] buffer = new byte[8192];
                            for (int n; (n = in.read(buffer)) != -1; ) {
                                bytes.write(buffer, 0, n);
                            }
                        } finally {
                            in.close();
                        }
                        body = bytes.toString("UTF-8");
                    } finally {
                        connection.disconnect();
                    }
                    search = new Gson().fromJson(body, Search.class);
                } catch (Exception e) {
                    cb.failure(new TwitterException("Twitter search failed: " + e, e));
                    return;
                }
                if (search == null || search.tweets == null) {
                    cb.failure(new TwitterException("Twitter search answer has no statuses"));
                    return;
                }
                cb.success(new Result<Search>(search, body));
            }
        }.start();
    }
}
