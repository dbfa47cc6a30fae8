/*
 * Caches decoded decoration bitmaps by image resource name and keeps a list of live decorations,
 * with one instance shared by the whole process. getBitmap returns a cached bitmap or decodes a
 * new one. It decodes again when the cached width differs from the widest registered decoration
 * that uses the same image. putBitmap stores results and evicts entries once 50 are held.
 * removeDecoration recycles a bitmap once no remaining decoration uses its image. Methods that
 * touch both collections lock the decoration list first and the cache second.
 */
package eu.talrelor.xmastree;

import android.content.Context;
import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class DecorationBitmapCache {
    // Using synchronized collections for thread safety and data consistency
    private final Map<String, WeakReference<Bitmap>> cache =
            Collections.synchronizedMap(new HashMap<String, WeakReference<Bitmap>>());
    /**
     * Every added decoration, duplicates included. It is used to find the widest width for each
     * image and whether an image is still in use.
     */
    private final List<ImageDecoration> decorations =
            Collections.synchronizedList(new ArrayList<ImageDecoration>());

    // Singleton pattern
    private static volatile DecorationBitmapCache instance;

    private DecorationBitmapCache() {}

    /**
     * Double-checked locking: the volatile field makes the instance built inside the lock visible
     * to threads that skip the lock on the fast path.
     */
    public static DecorationBitmapCache getInstance() {
        if (instance == null) {
            synchronized (DecorationBitmapCache.class) {
                if (instance == null) {
                    instance = new DecorationBitmapCache();
                }
            }
        }
        return instance;
    }

    /**
     * When the referent was collected or recycled, the entry is dropped and null is returned.
     * getBitmap calls this with the cache lock held, so the lookup and the removal happen as one
     * step.
     */
    private Bitmap getCachedBitmap(String imageResourceName) {
        WeakReference<Bitmap> ref = cache.get(imageResourceName);
        if (ref != null) {
            Bitmap bitmap = ref.get();
            if (isUsable(bitmap)) {
                return bitmap;
            } else {
                cache.remove(imageResourceName);
            }
        }
        return null;
    }

    private boolean isUsable(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    private static boolean sameImage(ImageDecoration imageDecoration, ImageDecoration decoration) {
        return decoration != null && imageDecoration.imageName.equals(decoration.imageName);
    }

    private static boolean sameDecoration(ImageDecoration imageDecoration, ImageDecoration decoration) {
        return imageDecoration.equals(decoration);
    }

    private static boolean sameImageName(ImageDecoration imageDecoration, ImageDecoration decoration) {
        return decoration != null && imageDecoration.imageName.equals(decoration.imageName);
    }

    /**
     * An id of 0 from the lookup is logged as not found, and every other failure also gives null.
     * The cache lock is reentrant, so getBitmap, which already holds it, does not block here.
     */
    private Bitmap decodeBitmap(String imageResourceName, int requiredWidth, int requiredHeight) {
        if (imageResourceName == null) {
            Timber.tag("DecorationImageBitmapCache").d("imageResourceName is null");
            return null;
        }
        synchronized (cache) {
            int id = AppUtils.getDrawableResourceId(imageResourceName);
            if (id != 0) {
                Context context = MyApp.getAppContext();
                if (context == null) {
                    Timber.tag("DecorationImageBitmapCache").d("Application context is null");
                    return null;
                }
                Bitmap bitmap = AppUtils.decodeResourceBitmap(context, id, requiredWidth, requiredHeight);
                if (bitmap == null) {
                    Timber.tag("DecorationImageBitmapCache").d("Failed to decode resource: " + imageResourceName);
                }
                return bitmap;
            } else {
                Timber.tag("DecorationImageBitmapCache").d("Resource not found: " + imageResourceName);
            }
        }
        return null;
    }

    private void putBitmap(String key, Bitmap bitmap) {
        // Eviction follows the HashMap's iteration order, not insertion order. It recycles each
        // live bitmap and removes entries until fewer than 50 remain. For example, at 50 entries
        // one is removed before the new one goes in, leaving 50 again.
        final int cacheCapacity = 50;
        if(cache.size() >= cacheCapacity) {
            Iterator<Map.Entry<String, WeakReference<Bitmap>>> iter = cache.entrySet().iterator();
            while (iter.hasNext() && cache.size() >= cacheCapacity) {
                WeakReference<Bitmap> dead = iter.next().getValue();
                Bitmap bmp = dead.get();
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                }
                iter.remove();
            }
        }
        WeakReference<Bitmap> ref = new WeakReference<Bitmap>(bitmap);
        cache.put(key, ref);
    }

    /**
     * Null is logged and ignored. The same decoration may be added twice, and removeDecoration
     * later drops every equal entry.
     */
    public void addDecoration(ImageDecoration decoration) {
        if (decoration == null) {
            Timber.tag("DecorationImageBitmapCache").d("Decoration is null");
            return;
        }

        synchronized (decorations) {
                decorations.add(decoration);
        }
    }

    public Bitmap getBitmap(ImageDecoration decoration) {
        if (decoration == null || decoration.imageName == null) {
            Timber.tag("DecorationImageBitmapCache").d("Decoration or imageResourceName is null");
            return null;
        }

        synchronized (decorations) {
            synchronized (cache) {
                Bitmap bitmap = getCachedBitmap(decoration.imageName);
                if (bitmap != null) {
                    // Gives the widest width among registered decorations with this image name.
                    // For example, widths 80 and 120 give 120, so a cached 80-pixel bitmap is
                    // decoded again at 120. If none is registered, the result is 0, the cached
                    // width never matches, and decoding uses this decoration's own width and
                    // height.
                    int maxWidth = decorations.stream()
                            .filter(it -> sameImage(decoration, it))
                            .mapToInt(ImageDecoration::getWidth)
                            .max()
                            .orElse(0);
                    // decode again, at the width of the widest decoration using this image (its height
                    // following the image), when the cached width differs from it
                    if (bitmap.getWidth() != maxWidth) {
                        Bitmap decoded = maxWidth > 0 ? decodeBitmap(decoration.imageName, maxWidth, 0)
                                : decodeBitmap(decoration.imageName, decoration.getWidth(), decoration.getHeight());
                        // On a failed decode the old bitmap stays cached and null is returned. The
                        // old bitmap is not recycled: other decorations may still be drawing it.
                        if (decoded != null) {
                            putBitmap(decoration.imageName, decoded);
                        }
                        return decoded;
                    }
                    return bitmap;
                } else {
                    // On a cache miss, decoding uses this decoration's own size without looking at
                    // the other decorations' widths.
                    bitmap = decodeBitmap(decoration.imageName, decoration.getWidth(), decoration.getHeight());
                    if (bitmap != null) {
                        putBitmap(decoration.imageName, bitmap);
                    }
                    return bitmap;
                }
            }
        }
    }

    public void removeDecoration(ImageDecoration decoration) {
        if (decoration == null || decoration.imageName == null) {
            Timber.tag("DecorationImageBitmapCache").d("Decoration or imageResourceName is null");
            return;
        }

        synchronized (decorations) {
            synchronized (cache) {
                // removeIf drops every entry equal to the argument, so duplicates all go at once.
                decorations.removeIf(it -> sameDecoration(decoration, it));
                // The bitmap is recycled only when no remaining decoration shares the image name;
                // otherwise it stays cached for them.
                boolean imageUsed = decorations.stream().anyMatch(it -> sameImageName(decoration, it));
                if (!imageUsed) {
                    WeakReference<Bitmap> ref = cache.remove(decoration.imageName);
                    if (ref != null) {
                        Bitmap bitmap = ref.get();
                        if (isUsable(bitmap)) {
                            bitmap.recycle();
                        }
                    }
                }
            }
        }
    }
}
