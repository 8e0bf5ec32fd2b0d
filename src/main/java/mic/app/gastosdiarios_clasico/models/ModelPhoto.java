package mic.app.gastosdiarios_clasico.models;

import android.net.Uri;

public class ModelPhoto {

    private final String name;
    private final Uri uri;

    public ModelPhoto(String name) {
        this(name, null);
    }

    public ModelPhoto(String name, Uri uri) {
        this.name = name;
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public Uri getUri() {
        return uri;
    }

    // Gallery picks come as content:// Uris; camera photos are file:// and stored photos have none.
    public boolean isFromGallery() {
        return uri != null && "content".equals(uri.getScheme());
    }
}
