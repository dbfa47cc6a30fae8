/*
 * A single instance, created lazily by the synchronized getter, whose initialize fills the asset
 * table from the built-in list and then from the loaded catalogue.
 */
package startup;

import eu.talrelor.xmastree.AssetCatalog;
import eu.talrelor.xmastree.CardRepository;

/**
 * Work done when the app starts: stores the built-in assets and those of assets.json in the
 * database, where the pickers look them up.
 */
public class Initializer {
    private static Initializer instance;

    public static synchronized Initializer getInstance() {
        if (instance == null) {
            instance = new Initializer();
        }
        return instance;
    }

    /**
     * Stored assets are updated by name, so a second run changes nothing and a reward keeps its
     * unlock (AssetCatalog.loadItems carries it over).
     */
    public void initialize() {
        CardRepository.insertAssets(AssetCatalog.buildDefaultItems());
        // Inserted after the defaults, so an entry present in both ends with the loaded
        // catalogue's values.
        CardRepository.insertAssets(AssetCatalog.loadItems());
    }
}
