package config;

/**
 * Fixed values of the app's seasons and store products.
 */
public abstract class SeasonDefaults {
    /** The product ids whose purchase makes the app ad-free. */
    public static final String[] LISTED_NAMES = {"xmas_ad_free"};

    /** The season (a season year) that the gallery opens on and that season 0 stands for. */
    public static final int DEFAULT_SEASON = eu.talrelor.xmastree.AppUtils.getCurrentSeasonYear();
}
