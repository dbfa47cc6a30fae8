package startup;

import eu.talrelor.xmastree.AssetCatalog;
import eu.talrelor.xmastree.CardRepository;

/**
 * Work done once per app start: stores the built-in assets and those of assets.json in the
 * database, where the pickers look them up.
 */
public class Initializer {
    private static Initializer instance;
    private boolean initialized;

    public static synchronized Initializer getInstance() {
        if (instance == null) {
            instance = new Initializer();
        }
        return instance;
    }

    /** Later calls do nothing. Stored assets are updated by name, so a reward keeps its unlock. */
    public synchronized void initialize() {
        if (initialized) {
            return;
        }
        CardRepository.insertAssets(AssetCatalog.buildDefaultItems());
        CardRepository.insertAssets(AssetCatalog.loadItems());
        initialized = true;
    }
}
