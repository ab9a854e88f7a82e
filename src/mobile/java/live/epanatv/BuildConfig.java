package live.epanatv;

/**
 * Constantes de build, générées par l'outillage Android.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "live.epanatv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mobileSite";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.2.3";
  public static final String FLAVOR_canal = "site";
  public static final String FLAVOR_device = "mobile";
  public static final boolean IS_TV = false;
  public static final String CHAINE = "https://chaine.example";
}
