/*
 * Sends JSON POSTs for two licence actions, search and insert, and reports a boolean to the
 * listener. request builds the URL, may show a progress dialog, runs post on a new thread and
 * returns to the main looper to dismiss the dialog and call back. post turns errors into an empty
 * object, which optInt reads as 0. A successful search also stores the licence and order id
 * through PurchaseManager.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.server.ServerApi;

/**
 * Client of the licence server (ServerApi.getServerUrl() + "license/"). Requests run off the main
 * thread; callbacks come on the main thread. User-initiated requests show a progress dialog.
 */
public class RequestLicense {

    private static final String TAG = "REQUEST_LICENSE";

    private final Context context;
    /**
     * Fixed per instance: when true, every request from this instance shows the dialog.
     */
    private final boolean showProgress;

    public RequestLicense(Context context, boolean showProgress) {
        this.context = context;
        this.showProgress = showProgress;
    }

    // A found licence is stored, with its order id.
    public void search(String email, OnSearchListener listener) {
        request("search", params(email), response -> {
            // Only a "found" value of 1 counts; a missing key or any other value reads as not
            // found.
            boolean isFound = response.optInt("found") == 1;
            if (isFound) {
                PurchaseManager purchaseManager = new PurchaseManager(context);
                purchaseManager.setLicense(true);
                purchaseManager.setOrderId(response.optString("order_id"));
            }
            listener.onResult(isFound);
        });
    }

    public void insert(String email, String store, String orderId, OnInsertListener listener) {
        JSONObject json = params(email);
        // params has already put the email; store and order_id are added here. A JSONException is
        // only logged, and the request is still sent.
        try {
            json.put("store", store);
            json.put("order_id", orderId);
        } catch (JSONException e) {
            Log.e(TAG, "insert(): " + e.getMessage());
        }
        // Success requires a "saved" value of exactly 1.
        request("insert", json, response -> listener.onResult(response.optInt("saved") == 1));
    }

    private JSONObject params(String email) {
        JSONObject json = new JSONObject();
        try {
            json.put("email", email);
        } catch (JSONException e) {
            Log.e(TAG, "params(): " + e.getMessage());
        }
        return json;
    }

    // A failed request answers as an empty reply: not found / not saved.
    private void request(String action, JSONObject json, OnResponse onResponse) {
        // ProgressDialog.show needs a thread with a Looper, so request is meant to be called from
        // the main thread.
        ProgressDialog progressDialog = showProgress ? ProgressDialog.show(context, null, context.getString(R.string.message_progress_05)) : null;
        String url = ServerApi.getServerUrl(context) + "license/" + action;
        Handler handler = new Handler(Looper.getMainLooper());
        // Each call starts its own thread; the Handler posts the result back, so the dialog and
        // the listener are touched only on the main thread.
        new Thread(() -> {
            JSONObject response = post(url, json);
            handler.post(() -> {
                if (progressDialog != null) progressDialog.dismiss();
                onResponse.onResponse(response);
            });
        }).start();
    }

    private JSONObject post(String url, JSONObject json) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            // The \A delimiter makes next() return the whole body as one token. A status of 400 or
            // above makes getInputStream throw an IOException, which the catch below handles.
            String body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
            connection.disconnect();
            return new JSONObject(body);
        } catch (IOException | JSONException e) {
            Log.e(TAG, "post(): " + e.getMessage());
            return new JSONObject();
        }
    }

    private interface OnResponse {
        void onResponse(JSONObject response);
    }

    public interface OnSearchListener {
        void onResult(boolean isFound);
    }

    public interface OnInsertListener {
        void onResult(boolean isSuccess);
    }
}
