package tv.evrorio;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "tv.evrorio";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "site";
    public static final int VERSION_CODE = 55;
    public static final String VERSION_NAME = "0.3.55";
    public static final String EVRORIO_SERVEUR = "https://serveur-tele.example";
    public static final boolean BOUTIQUE = false;
}
