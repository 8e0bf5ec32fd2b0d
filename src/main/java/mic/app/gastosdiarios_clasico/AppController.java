/*
 * Sets up Lingver when the application starts and keeps a static handle to itself, so other code
 * can reach one shared Volley request queue. The queue is built on first use and then reused.
 */
package mic.app.gastosdiarios_clasico;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.yariksoffice.lingver.Lingver;

public class AppController extends Application {

    private static AppController instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static handle stays null until this runs.
        instance = this;
        Lingver.init(this);
    }

    public static synchronized AppController getInstance() {
        return instance;
    }

    private synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built lazily with the application context, so the queue outlives any one activity.
            // The method is synchronized so that concurrent first calls create only one queue.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }
}
