package mic.app.gastosdiarios_clasico;

public final class BuildConfig {
    public static final String APPLICATION_ID = "mic.app.gastosdiarios_clasico";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 216;
    public static final String VERSION_NAME = "2.616.G";
}
