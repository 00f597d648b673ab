/*
 * Stand-in for the common layer's HTTP client (com.tds.common.net.TdsApiClient). It makes real
 * HTTP requests when subscribed to. Its base URL is the setting "tds.api.<client name>", a system
 * property; a JSON body is mapped to a TypeRef's type by Gson.
 */
package com.tds.common.net;

import com.google.gson.Gson;
import com.tds.common.io.IoUtil;
import com.tds.common.net.json.TypeRef;
import com.tds.common.reactor.Observable;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class TdsApiClient {
    private final String name;

    TdsApiClient(String name) {
        this.name = name;
    }

    public Observable<String> getAsync(String path, Map<String, String> params, Map<String, String> headers) {
        return request("GET", path, params, headers, null);
    }

    public <T> Observable<T> getAsync(TypeRef<T> typeRef, String path, Map<String, String> params,
                                      Map<String, String> headers) {
        return getAsync(path, params, headers).map(body -> new Gson().<T>fromJson(body, typeRef.getType()));
    }

    public Observable<String> postAsync(String path, Map<String, String> params, Map<String, String> headers,
                                        JSONObject json) {
        return request("POST", path, params, headers, json);
    }

    public <T> Observable<T> postAsync(TypeRef<T> typeRef, String path, Map<String, String> params,
                                       Map<String, String> headers, JSONObject json) {
        return postAsync(path, params, headers, json).map(body -> new Gson().<T>fromJson(body, typeRef.getType()));
    }

    private Observable<String> request(String method, String path, Map<String, String> params,
                                       Map<String, String> headers, JSONObject json) {
        return Observable.create(subscriber -> {
            try {
                subscriber.onNext(execute(method, path, params, headers, json));
                subscriber.onCompleted();
            } catch (Exception e) {
                subscriber.onError(e);
            }
        });
    }

    private String execute(String method, String path, Map<String, String> params,
                           Map<String, String> headers, JSONObject json) throws IOException {
        String baseUrl = System.getProperty("tds.api." + name);
        if (baseUrl == null) {
            throw new IOException("no base url set for " + name + " (system property tds.api." + name + ")");
        }
        StringBuilder url = new StringBuilder(baseUrl).append(path);
        char separator = '?';
        for (Map.Entry<String, String> param : params.entrySet()) {
            url.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            separator = '&';
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(15000);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (json != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException(method + " " + path + " answered HTTP " + status);
            }
            return IoUtil.readString(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }
}
