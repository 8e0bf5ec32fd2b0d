/*
 * Sends two JSON POST requests through Volley: a login lookup and an upload of the local database.
 * The URL comes from the "de4_server_url" preference, with ROOT as the fallback. A successful
 * login stores the server token under "token", and getHeaders reads it back as the x-token header
 * for the upload, so login is expected to run first. Small parsing helpers read the reply and fall
 * back to "", false or empty JSON when a key is missing or malformed. Results reach the caller
 * through the two listener interfaces, and the first boolean only tells whether the server
 * answered.
 */
package mic.app.gastosdiarios_clasico.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import mic.app.gastosdiarios_clasico.AppController;
import mic.app.gastosdiarios_clasico.files.FileManager;
import mic.app.gastosdiarios_clasico.utils.Functions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerDailyExpenses4 {

    /**
     * Default endpoint, used whenever the "de4_server_url" preference is unset.
     */
    public static final String ROOT = "https://backend.app.example/api_2.0/request.php";
    private static final String TAG = "SERVER_DE4";
    private final Context context;
    private final SharedPreferences preferences;

    public ServerDailyExpenses4(Context context) {
        this.context = context;
        preferences = new Functions(context).getSharedPreferences();
    }

    /**
     * loginType is sent as the "service" field of the user object.
     */
    public void requestSearchUser(final String user, final String password, int loginType, final OnResponseUser onResponseServer) {
        Log.i(TAG, "requestSearchUser()");

        JSONObject json = getParamsLogin(user, password, loginType);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, preferences.getString("de4_server_url", ROOT),
                json, response -> {
            Log.i(TAG, "response received");

            // On status 1, the reply's data.subscription array supplies the first pk_subscription,
            // which becomes the third callback argument. On any other status, the third argument
            // carries the server message instead.
            if (success(response)) {
                String token = getToken(response);
                JSONArray subscription = getSubscription(getData(response));
                String pkSubscription = getPkSubscription(subscription);

                // The token is stored even when it is empty; apply updates the in-memory
                // preferences at once, so a later getHeaders sees it.
                preferences.edit().putString("token", token).apply();
                onResponseServer.onResponse(true, found(response), pkSubscription);
            } else {
                onResponseServer.onResponse(true, false, getMessage(response));
            }
        }, error -> {
            Log.e(TAG, String.valueOf(error.getMessage()));
            // A transport error reports serverResponse false; the message may be null.
            onResponseServer.onResponse(false, false, error.getMessage());
        });

        sendRequest(jsObjRequest);
    }

    public void requestSendDatabase(final int fkSubscription, String email, final OnResponseServer onResponseServer) {
        Log.i(TAG, "requestSendDatabase()");
        // The whole database payload is built synchronously on the calling thread before the
        // request is queued.
        JSONObject json = new CreateJsonDatabase(context).getParamsDatabase(fkSubscription, email);

        // Headers are read once here, so the token stored at this moment is the one sent, even if
        // it changes before the request runs.
        final Map<String, String> headers = getHeaders();
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, preferences.getString("de4_server_url", ROOT),
                json, response -> {
            Log.i(TAG, "response: " + response);
            if (success(response)) {
                // On success the message is the subscription id as text, for example 42 becomes
                // "42".
                onResponseServer.onResponse(true, fkSubscription+"");
            } else {
                onResponseServer.onResponse(true, getMessage(response));
            }
        }, error -> {
            Log.e(TAG, String.valueOf(error.getMessage()));
            onResponseServer.onResponse(false, error.getMessage());
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        };

        sendRequest(jsObjRequest);
    }

    private void sendRequest(JsonObjectRequest jsObjRequest) {
        // DefaultRetryPolicy takes the initial timeout in ms, the retry count and the backoff
        // multiplier: here 0, one retry, and a multiplier of 1.
        int timeOut = 0;
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(timeOut, 1, 1));
        AppController.getInstance().addToRequestQueue(jsObjRequest);
    }

    private JSONObject getParamsLogin(String user, String password, int loginType) {
        JSONObject json = new JSONObject();
        try {
            json.put("type_request", "json_login");
            json.put("server", "MAIN");
            json.put("get", "login");

            json.put("user", getJsonUser(user, password, loginType));
            // The device field is always sent as an empty object.
            json.put("device", new JSONObject());
        } catch (JSONException e) {
            Log.e(TAG, "getParamsLogin() "+e.getMessage());
        }

        return json;
    }

    private JSONObject getJsonUser(String user, String password, int service) {
        JSONObject json = new JSONObject();
        try {
            json.put("table", "user_accounts");
            json.put("email", user);
            json.put("password", password);
            json.put("service", service);
        } catch (JSONException e) {
            Log.e(TAG, "getJsonUSer(): "+e.getMessage());
        }

        return json;
    }

    /**
     * Without a stored token the x-token header is an empty string.
     */
    private Map<String, String> getHeaders() {
        String token = preferences.getString("token", "");
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("x-token", token);

        return headers;
    }

    /**
     * A status that is missing or not readable as an int counts as failure, as does any value
     * other than 1.
     */
    private boolean success(JSONObject data) {
        try {
            return (data.getInt("status") == 1);
        } catch (JSONException e) {
            Log.e(TAG, "success(): " + e.getMessage());
        }

        return false;
    }

    public boolean found(JSONObject json) {
        try {
            return (json.getInt("found") == 1);
        } catch (JSONException e) {
            Log.e(TAG, "found(): " +e.getMessage());
        }

        return false;
    }

    /**
     * A missing or JSON-null message gives "", so the caller may get an empty failure text.
     */
    private String getMessage(JSONObject response) {
        try {
            if (response.has("message") && !response.isNull("message")) {
                return response.getString("message");
            }
        } catch (JSONException e) {
            Log.e(TAG, "getMessage(): "+e.getMessage());
        }

        return "";
    }

    /**
     * A missing, null or non-object data field gives an empty object, silently and without
     * logging.
     */
    public JSONObject getData(JSONObject response) {
        try {
            if (response.has("data") && !response.isNull("data")) {
                return response.getJSONObject("data");
            }
        } catch (JSONException ignored) { }

        return new JSONObject();
    }

    private String getString(JSONObject response, String key) {
        try {
            if (response.has(key) && !response.isNull(key)) {
                return response.getString(key);
            }
        } catch (JSONException e) {
            Log.e(TAG, "getString(): "+e.getMessage());
        }

        return "";
    }

    /**
     * Given the data object; when it has no subscription array the result is empty, and
     * getPkSubscription then returns "".
     */
    public JSONArray getSubscription(JSONObject response) {
        try {
            return response.getJSONArray("subscription");
        } catch (JSONException e) {
            Log.e(TAG, "getSubscription(): "+e.getMessage());
        }

        return new JSONArray();
    }

    public String getPkSubscription(JSONArray subscription) {
        try {
            // Only the first subscription is used, and index 0 on an empty array throws, which
            // leads to the "" result.
            JSONObject response = subscription.getJSONObject(0);
            return getString(response, "pk_subscription");
        } catch (JSONException e) {
            Log.e(TAG, "getFkSubscription(): "+e.getMessage());
        }
        return "";
    }

    public String getToken(JSONObject response) {
        String token = "";
        try {
            if (response.has("token") && !response.isNull("token")) {
                token = response.getString("token");
            }
        } catch (JSONException e) {
            Log.e(TAG, "getToken(): "+e.getMessage());
        }

        return token;
    }

    /**
     * Writes the bytes into FileManager's temporary folder, replacing any file of the same name.
     */
    @SuppressWarnings("unused")
    private void writeToFile(String filename, byte[] data) {
        Log.i(TAG, "writeToFile()");

        try {
            File directory = new FileManager(context).getFolderTemporary();
            File path = new File(directory, filename);

            FileOutputStream outputStream;
            outputStream = new FileOutputStream(path);
            outputStream.write(data);
            outputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "writeToFile(): " + e.getMessage());
        }
    }

    /**
     * serverResponse is true for any reply the server returns, even when its status is not 1; the
     * third argument holds either the subscription id or a message.
     */
    public interface OnResponseUser {
        void onResponse(boolean serverResponse, boolean userFound, String fkSubscription);
    }

    /**
     * As with OnResponseUser, serverResponse is true for any reply, and message holds the
     * subscription id on success or the server or error text otherwise.
     */
    public interface OnResponseServer {
        void onResponse(boolean serverResponse, String message);
    }

}
