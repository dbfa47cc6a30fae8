/*
 * Maps an asset's name and type to its file name and path in MyApp's base folder, and deletes that
 * file.
 */
package eu.talrelor.xmastree;

/**
 * Names of the downloaded asset files in the base folder. The number is the asset type: 2 and 22
 * are backgrounds (portrait and landscape), which are stored as JPEG; other types as PNG.
 */
public abstract class AssetFiles {
    public static String getExtension(int type) {
        // For example, name "snow" with type 22 gives snow.jpg, and name "star" with type 0 gives
        // star.png.
        return (type == 2 || type == 22) ? ".jpg" : ".png";
    }

    public static String getFileName(String name, int type) {
        return name + getExtension(type);
    }

    /** The downloaded file of an asset, in the base folder. */
    public static String getPath(String name, int type) {
        return MyApp.getBaseFolder() + getFileName(name, type);
    }

    public static boolean delete(String name, int type) {
        // Returns false when the file does not exist or cannot be deleted.
        return new java.io.File(getPath(name, type)).delete();
    }
}
