package config;

/**
 * Fixed values of the app's seasons and store products.
 */
public abstract class SeasonDefaults {
    /** The product ids whose purchase makes the app ad-free. */
    public static final String[] LISTED_NAMES = {"xmas_ad_free"};
}
