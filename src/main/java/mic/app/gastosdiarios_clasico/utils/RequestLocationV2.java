package mic.app.gastosdiarios_clasico.utils;

import java.util.Locale;

/**
 * Reports the device's country from the default locale (no Context is given to it); the city is
 * empty, since the locale does not know it.
 */
public class RequestLocationV2 {

    public interface OnLocationListener {
        void onLocation(String location, String city, String country);
    }

    public RequestLocationV2(OnLocationListener listener) {
        Locale locale = Locale.getDefault();
        listener.onLocation(locale.getDisplayCountry(), "", locale.getCountry());
    }
}
