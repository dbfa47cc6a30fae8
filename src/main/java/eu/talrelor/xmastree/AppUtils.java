/*
 * Static helpers for an Android app: building and showing dialogs, decoding, scaling and saving
 * bitmaps, reading resources and screen metrics, and small math and string utilities. Most helpers
 * take resources, assets and system services from MyApp.getAppContext(), so they need the
 * application to be set up before they are called. Dialog factories fill an inflated layout, wire
 * the button clicks to a ConfirmDialogListener and then show the dialog through showDialogSafely.
 * The decode helpers read the image bounds first, pick a sample size from them, decode the pixels,
 * and then scale to the exact size asked for.
 */
package eu.talrelor.xmastree;

import config.SeasonDefaults;

import logging.AppLog;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Sink;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Declared abstract with only static members, so it is used through the class name and not
 * instantiated directly.
 */
public abstract class AppUtils {

    /**
     * Local part of 1 to 256 letters, digits or the signs + . _ % -, then "@", then a label that
     * starts with a letter or digit and has up to 65 characters, then one or more dot-separated
     * labels of up to 26 characters each.
     */
    public static final Pattern EMAIL_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

    /**
     * The dialog is cancelable and is already showing when returned, so the caller only needs to
     * update or dismiss it.
     */
    public static ProgressDialog createProgressDialog(Context context, boolean determinate) {
        ProgressDialog progressDialog = new ProgressDialog(context);

        if (!determinate) {
            progressDialog.setIndeterminate(true);
        } else {
            progressDialog.setIndeterminate(false);
        }

        progressDialog.setProgressStyle(3);

        progressDialog.setCancelable(true);
        progressDialog.show();

        return progressDialog;
    }

    /**
     * Only forwards the click to onOk; the view is ignored and the dialog is not dismissed here,
     * so closing it is up to the listener.
     */
    private static void onSingleButtonClick(ConfirmDialogListener listener, Dialog dialog, View v) {
        listener.onOk(dialog);
    }

    /**
     * Chooses the power of two nearest in log scale to max(w, h) / targetSize. Example: 4000x3000
     * with target 1000 gives log(0.25)/log(0.5) = 2, so 2^2 = 4; with target 1500 it gives 1.415,
     * rounded to 1, so 2. A result of 1 means no downsampling.
     */
    public static int calculateSampleSize(int w, int h, int targetSize) {
        int sampleSize = 1;
        // If either dimension is larger than the target size, scale down by a power of two
        if (h > targetSize || w > targetSize) {
            sampleSize = (int) Math.pow(2d, (int) Math.round(Math.log(targetSize /
                    (double) Math.max(h, w)) / Math.log(0.5d)));
        }
        return sampleSize;
    }

    public static Dialog createDefaultMessageDialog(Activity act, ConfirmDialogListener listener, String message) {
        return createMessageDialog(act, listener, message, getString(R.string.title_ok));
    }

    /**
     * Result lies in [lower, upper) because Math.random() never returns 1.
     */
    public static double randomDouble(double lower, double upper) {
        double r = Math.random();
        return lower + r * (upper - lower);
    }

    public static String getStoreName() {
        return "Google Play";
    }

    public static String getDrawableUri(int resId) {
        return "drawable://" + resId;
    }

    /**
     * Season year for the current wall-clock time; see getSeasonYear.
     */
    public static int getCurrentSeasonYear() {
        long current = System.currentTimeMillis();
        return getSeasonYear(current);
    }

    /**
     * Example: 15 September 2020 is before 1 October 2020, so the result is 2019; 2 November 2020
     * gives 2020.
     */
    public static int getSeasonYear(long current) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(current);
        int year = c.get(Calendar.YEAR);
        Calendar seasonStart = Calendar.getInstance();
        // A season runs from 1 October to the next 1 October.
        seasonStart.set(year, Calendar.OCTOBER, 1, 0, 0);

        if (c.before(seasonStart)) {
            year--;
        }
        // Any year before 2016 is raised to 2016, so no season before that is ever reported.
        if (year < 2016) {
            year = 2016;
        }
        return year;
    }

    /**
     * 25 dp rounded up: at density 1.5 this is 37.5, so 38 px, one more than dpToPx(25) gives,
     * because dpToPx truncates.
     */
    public static int getIconSize() {
        Resources resources = MyApp.getAppContext().getResources();
        float scale = resources.getDisplayMetrics().density;
        return (int) Math.ceil(25 * scale);
    }

    /**
     * The extension is taken from the file's URI form; when the map knows no type for it, the
     * result is null.
     */
    public static String getMimeType(File file) {
        String type = null;
        String url = Uri.fromFile(file).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    public static boolean isExternalStorageMounted() {
        // Check for SD card
        String status = Environment.getExternalStorageState();
        return status.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Entries whose getString call throws are logged, reported and skipped, so the list can be
     * shorter than the array; the other entries keep their order.
     */
    public static List jsonArrayToList(JSONArray jsonArray) {
        ArrayList items = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                String itemStr = jsonArray.getString(i);
                items.add(itemStr);
            } catch (JSONException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return items;
    }

    public static Point getScreenSize() {
        Context c = MyApp.getAppContext();
        return getScreenSizeForContext(c);
    }

    /**
     * Size of the default display as reported by WindowManager, in pixels.
     */
    public static Point getScreenSizeForContext(Context context) {
        Point p = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(p);
        return p;
    }

    /**
     * Passing a null listener makes createMessageDialog supply one that only dismisses the dialog.
     */
    public static Dialog createSimpleDialog(Activity act, String message) {
        return createDefaultMessageDialog(act, null, message);
    }

    public static Bitmap decodeFilePath(String path, int w, int h) {
        return decodeFile(new File(path), w, h);
    }

    /**
     * The listener must not be null, because both buttons call it directly on click.
     */
    public static Dialog createConfirmDialog(Activity act, ConfirmDialogListener listener, String message) {
        return createTwoButtonDialog(act, listener, message, getString(R.string.title_ok), getString(R.string.title_cancel));
    }

    /**
     * Null or hidden dialogs are ignored; a failing dismiss is reported to Crashlytics and not
     * rethrown.
     */
    public static void dismissDialogSafely(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        if (!dialog.isShowing()) return;
        try {
            dialog.dismiss();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Logs the text first so it appears in the log even when showing the toast throws; such
     * failures are reported and swallowed.
     */
    public static void showToast(Context ctx, String text) {
        AppLog.info("showToast() - " + text);
        try {
            Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Result lies in [min, max); when min equals max the result is min.
     */
    public static int randomInt(int min, int max) {
        int randomNum = min + (int) (Math.random() * (max - min));
        return randomNum;
    }

    public static Dialog createMessageDialog(Activity act, ConfirmDialogListener listener, String message, String buttonTitle) {
        // A null listener is replaced by one whose OK action only dismisses the dialog.
        if (listener == null) {
            listener = new DialogListenerAdapter() {
                @Override
                public void onOk(Dialog dlg) {
                    dismissDialogSafely(dlg);
                }
            };
        }
        Dialog dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_infopanel);

        TextView textView = dialog.findViewById(R.id.txtTitle);
        textView.setText(message);

        TextView tvOkBtn = dialog.findViewById(R.id.txtOk);
        tvOkBtn.setText(buttonTitle);

        // The lambda below needs an effectively final variable, and listener is reassigned above,
        // so a final copy is captured instead.
        ConfirmDialogListener finalListener = listener;

        tvOkBtn.setOnClickListener(v -> onSingleButtonClick(finalListener, dialog, v));

        // Showing goes through showDialogSafely, so when the activity is finishing or destroyed
        // the returned dialog is built but not showing.
        showDialogSafely(act, dialog);

        return dialog;

    }

    private static void onPositiveClick(ConfirmDialogListener listener, Dialog dialog, View view) {
        listener.onOk(dialog);
    }

    /**
     * Linear mapping of value from [start, end] onto [valueStart, valueEnd]; example: 5 in 0..10
     * onto 100..200 gives 150. Values outside the source range map outside the target range, and
     * start equal to end divides by zero.
     */
    public static float mapRange(float value, float start, float end, float valueStart, float valueEnd) {
        return ((value - start) / (end - start)) * (valueEnd - valueStart) + valueStart;
    }

    /**
     * Same mapping as mapRange; the target span is subtracted as int before the float
     * multiplication.
     */
    public static float mapRangeInt(float value, float start, float end, int valueStart, int valueEnd) {
        return ((value - start) / (end - start)) * (valueEnd - valueStart) + valueStart;
    }

    /**
     * Forwards to onCancel without dismissing the dialog.
     */
    private static void onNegativeClick(ConfirmDialogListener listener, Dialog dialog, View view) {
        listener.onCancel(dialog);
    }

    public static int getResourceInteger(int id) {
        Resources resources = MyApp.getAppContext().getResources();
        return resources.getInteger(id);
    }

    /**
     * JPEG quality 70 of 100.
     */
    public static File saveBitmapWithDefaultQuality(Context context, Bitmap bm, String filename, boolean storeOnSdCard, boolean useCache) {
        return saveBitmap(context, bm, filename, storeOnSdCard, 70, useCache);
    }

    /**
     * Returns the written file, or null when external storage is not mounted, compression reports
     * failure, or any exception is thrown; exceptions are reported and not rethrown.
     */
    public static File saveBitmap(Context context, Bitmap bm, String filename, boolean storeOnSdCard, int jpegQuality, boolean useCache) {
        AppLog.verbose("writeBitmapToFile() called with: context = [" + context + "], bm = [" + bm + "], filename = [" + filename + "], storeOnSdCard = [" + storeOnSdCard + "], jpgQuality = [" + jpegQuality + "], useCacheDir = [" + useCache + "]");

        try {
            File file = null;

            // Internal saves go to the app's cache or base folder depending on useCache; for
            // external saves this path is replaced below.
            String path = storeOnSdCard ? "" : (useCache ? MyApp.getBaseCacheFolder() : MyApp.getBaseFolder());
            if (storeOnSdCard) {
                if (!isExternalStorageMounted()) {
                    AppLog.debug("writeBitmapToFile: sd card not available");
                    return null;
                }
                File dir = MyApp.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

                AppLog.debug("writeBitmapToFile: folder exists? " + dir.getAbsolutePath() + " " + dir.exists());

                // External saves go to a MyXmasTrees subfolder of the app's own Pictures folder.
                path = dir.getAbsolutePath() + "/MyXmasTrees/";
                file = new File(path, filename);
                // Creates the parent folders; the directory made at the file's own path is removed below
                file.mkdirs();
                if (file.isDirectory()) {
                    file.delete();
                    file = new File(path, filename);
                }
                AppLog.debug("writeBitmapToFile: file " + file.getAbsolutePath() + " exists? " + file.exists());
            } else {
                file = new File(path, filename);
            }
            Sink sink = Okio.sink(file);
            boolean success;
            // Closing the buffered sink writes out what it holds and closes the file, also when
            // the compression throws.
            try (BufferedSink bufferedSink = Okio.buffer(sink)) {
                success = bm.compress(Bitmap.CompressFormat.JPEG, jpegQuality, bufferedSink.outputStream());
                AppLog.info("writeBitmapToFile() - bitmap " + bm.getWidth());
            }
            // A false result from compress means the JPEG was not written correctly, so the file
            // is not returned.
            if (success)
                AppLog.debug("writeBitmapToFile() - wrote bitmap to " + file.getAbsolutePath() + " file size " + file.length());
            else {
                AppLog.debug("writeBitmapToFile() - compression failed");
                return null;
            }
            return file;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            AppLog.debug("writeBitmapToFile: exception " + e.getMessage());
            return null;
        }
    }

    /**
     * A null context falls back to the application context.
     */
    public static Bitmap decodeResourceBitmap(Context context, int resourceId, int desiredWidth, int desiredHeight) {
        if (context == null) {
            context = MyApp.getAppContext();
        }

        Bitmap bitmap;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the size, without decoding pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resourceId, options);

        // A zero desired side is derived from the aspect ratio: an 800x600 image with desiredWidth
        // 400 and desiredHeight 0 gets ar 1.333 and height 300.
        float ar = (float) options.outWidth / (float) options.outHeight;
        if (desiredHeight == 0) {
            desiredHeight = Math.round(desiredWidth / ar);
        } else if (desiredWidth == 0) {
            desiredWidth = Math.round(desiredHeight * ar);
        }

        final int scale = calculateInSampleSize(options, desiredWidth, desiredHeight);
        final BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
        scaledOptions.inSampleSize = scale;
        bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, scaledOptions);

        if (bitmap == null) {
            AppLog.debug("decodeResource() - bitmap null! reqWidth/reqHeight " + desiredWidth + "/" + desiredHeight + " scale " + scale + "  ar " + ar);
        }

        // Sampling only reduces by whole factors, so the bitmap is scaled again to the exact size
        // when both desired sides are positive and differ.
        if (bitmap != null && desiredWidth > 0 && desiredHeight > 0 && (bitmap.getWidth() != desiredWidth || bitmap.getHeight() != desiredHeight)) {
            bitmap = Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, true);
        }
        return bitmap;
    }

    public static float getAngleDelta(float one, float two) {
        // Account for rotation cutoff.
        float delta = one - two;
        if (delta > 175)
            delta = 1;
        if (delta < -175)
            delta = 1;

        return delta;
    }

    /**
     * Reads the file twice: once for its bounds and once for the sampled pixels. On an IOException
     * the error is reported and null is returned.
     */
    public static Bitmap decodeFile(File f, int w, int h) {
        AppLog.debug("decodeFile() - file = " + f.getAbsolutePath());
        Bitmap bitmap = null;
        try {
            //Decode image size
            FileInputStream stream = new FileInputStream(f);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            o.inPurgeable = true;

            BitmapFactory.decodeStream(stream, null, o);
            stream.close();
            //Find the correct scale value. It should be the power of 2.
            int scale = calculateSampleSize(o.outWidth, o.outHeight, Math.max(w, h));

            float ar = (float) o.outWidth / (float) o.outHeight;
            if (h == 0) {
                h = Math.round(w / ar);
            } else if (w == 0) {
                w = Math.round(h * ar);
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            stream = new FileInputStream(f);
            bitmap = BitmapFactory.decodeStream(stream, null, o2);
            stream.close();

            // A null decode is tracked as an event and yields null.
            if (bitmap == null) {
                MyApp.trackEvent("Error", "Decode", "Bitmap null w/h + file = " + w + "/" + h + " " + f.getName(), 1);
                return null;
            }

            if (w > 0 && h > 0 && (bitmap.getWidth() != w || bitmap.getHeight() != h)) {
                bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
            }
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Example: a 600-pixel-high, 800-pixel-wide image with request 400x300 is wider than tall, so
     * the factor is round(600 / 300) = 2; an image that fits within the request keeps 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // Preserve aspect ratio
            float ar = (float) width / (float) height;
            if (height == 0) {
                // Calculate new height
                height = Math.round(reqWidth / ar);
            } else if (width == 0) {
                // Calculate new width
                width = Math.round(reqHeight * ar);
            }
            if (width > height)
                inSampleSize = Math.round((float) height / (float) reqHeight);
            else
                inSampleSize = Math.round((float) width / (float) reqWidth);
        }
        return inSampleSize;
    }

    /**
     * Params fill the format placeholders of the string resource.
     */
    public static String getFormattedString(int id, Object... params) {
        String s = MyApp.getAppContext().getResources().getString(id, params);
        return s;
    }

    /**
     * Angle in degrees of the line from A to B, from atan of the slope, so it lies in (-90, 90). A
     * vertical line returns 90 before dividing by zero. Example: (0,0) to (1,1) gives 45, and so
     * does (0,0) to (-1,-1), since atan cannot tell opposite directions apart.
     */
    public static float getRotationAngle(int ax, int ay, int bx, int by) {
        float rotation = 0;

        int deltaX = bx - ax;
        if (deltaX == 0) {
            return 90;
        }
        float deltaY = by - ay;
        float tan = deltaY / deltaX;
        float radians = (float) Math.atan(tan);
        rotation = (float) (radians * 180.0f / Math.PI);
        return rotation;
    }

    /**
     * Stores the bitmap in the shared image collection under the title MyXmasTree and returns the
     * URI string the MediaStore gives back.
     */
    public static Uri insertImageToMediaStore(Context context, Bitmap bm) {
        return Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), bm, "MyXmasTree", null));
    }

    /**
     * Returns 0 when the package info cannot be read.
     */
    public static int getAppVersionCode() {
        int versionCode = 0;
        try {
            versionCode = MyApp.getAppContext().getPackageManager().getPackageInfo(MyApp.getAppContext().getPackageName(), 0).versionCode;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return versionCode;
    }

    public static int getColor(int id) {
        return MyApp.getAppContext().getResources().getColor(id);
    }

    public static int getDimensionPixelSize(int id) {
        return MyApp.getAppContext().getResources().getDimensionPixelSize(id);
    }

    /**
     * The pixel value is truncated, not rounded.
     */
    public static int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, MyApp.getAppContext().getResources().getDisplayMetrics());
    }

    public static int dpToPxForContext(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * GONE also frees the view's layout space, unlike makeViewInvisible.
     */
    public static void hideView(View view) {
        if (view == null) {
            return;
        }
        view.setVisibility(View.GONE);
    }

    /**
     * The popups built on popup_ok_cancel have only the OK action: their cancel view is hidden.
     */
    public static void setUpCancelButton(TextView cancelButton) {
        hideView(cancelButton);
    }

    /**
     * INVISIBLE hides the view but keeps its layout space.
     */
    public static void makeViewInvisible(View view) {
        if (view == null) {
            return;
        }
        view.setVisibility(View.INVISIBLE);
    }

    public static Object getMapValue(String name, Map map) {
        return getMapValueOrDefault(name, map, null);
    }

    /**
     * Uses containsKey, so a key mapped to null returns null rather than defaultValue.
     */
    public static Object getMapValueOrDefault(String name, Map map, Object defaultValue) {
        if (map.containsKey(name)) {
            return map.get(name);
        }
        return defaultValue;
    }

    /**
     * Euclidean distance; the squares are computed in int before the square root.
     */
    public static float distance(int x1, int y1, int x2, int y2) {
        final float d = (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
        return d;
    }

    /**
     * The result has bmp1's size; bmp2 is drawn over it at the top-left corner and any part beyond
     * those bounds is clipped.
     */
    public static Bitmap overlayBitmaps(Bitmap bmp1, Bitmap bmp2) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, 0, 0, null);
        canvas.drawBitmap(bmp2, 0, 0, null);
        return bmOverlay;
    }

    /**
     * Only the view's own flag is checked; a null view counts as not visible.
     */
    public static boolean isViewVisible(View view) {
        if (view == null) {
            return false;
        }
        return (view.getVisibility() == View.VISIBLE);
    }

    /**
     * The authority is the package name plus ".provider"; FileProvider throws
     * IllegalArgumentException when no provider with that authority serves the file's folder.
     */
    public static Uri getFileUri(Context c, File file) {
        return FileProvider.getUriForFile(c, c.getApplicationContext().getPackageName() + ".provider", file);
    }

    public static void showView(View view) {
        if (view == null) {
            return;
        }
        view.setVisibility(View.VISIBLE);
    }

    /**
     * On other devices the answer depends only on getting a WallpaperManager instance.
     */
    public static boolean isWallpaperSupported() {
        // Amazon Kindle fire doesn't support this
        if (isAmazonKindle()) {
            return false;
        }

        WallpaperManager wallpaperManager = WallpaperManager.getInstance(MyApp.getAppContext());
        return wallpaperManager != null;
    }

    /**
     * Both an exact manufacturer match and a model that starts with KF or contains Kindle are
     * needed.
     */
    public static boolean isAmazonKindle() {
        boolean amazon = Build.MANUFACTURER.equals("Amazon");
        if (amazon) {
            if (Build.MODEL.startsWith("KF") || Build.MODEL.contains("Kindle")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDisabled() {
        synchronized (AppUtils.class) {
        }
        return false;
    }

    /**
     * Linear scan of SeasonDefaults.LISTED_NAMES; id must not be null because equals is called on
     * it.
     */
    public static boolean isListed(String id) {
        String[] ids = SeasonDefaults.LISTED_NAMES;
        for (String s : ids) {
            if (id.equals(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the whole asset as UTF-8; the source is closed by try-with-resources, and null is
     * returned when the asset cannot be opened or read.
     */
    public static String readAssetAsString(String file) {
        try (BufferedSource source = Okio.buffer(Okio.source(MyApp.getAppContext().getAssets().open(file)))) {
            return source.readUtf8();
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each button forwards to the listener without dismissing, so the listener must close the
     * dialog itself.
     */
    public static Dialog createTwoButtonDialog(Activity act, ConfirmDialogListener listener, String message, String buttonOkText, String buttonCancelText) {
        Dialog dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_twobuttons);

        TextView textView = dialog.findViewById(2131231284);
        textView.setText(message);

        TextView btnOk = dialog.findViewById(R.id.btnOk);
        btnOk.setText(buttonOkText);
        btnOk.setOnClickListener(v -> onPositiveClick(listener, dialog, v));
        TextView btnCancel = dialog.findViewById(R.id.btnCancel);
        btnCancel.setText(buttonCancelText);
        btnCancel.setOnClickListener(v -> onNegativeClick(listener, dialog, v));
        showDialogSafely(act, dialog);
        return dialog;
    }

    /**
     * The dialog is built but not shown; the caller must show and later dismiss it.
     */
    public static Dialog createInfoDialog(Context ctx, String message) {
        Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        dialog.setContentView(R.layout.dialog_progress);

        TextView textView = dialog.findViewById(R.id.txtMessage);
        textView.setText(message);

        return dialog;
    }

    public static ProgressDialog createIndeterminateProgressDialog(Context context) {
        return createProgressDialog(context, false);
    }

    /**
     * Adds a size suffix to the URL. Example: "x" with w 200, h 100 and crop gives
     * "x=s-w=200-h=100-nu-rw"; without crop "x=w200-h100-nu-rw"; both zero gives "x=s0-nu-rw"; one
     * zero side adds only the other one.
     */
    public static String buildImageUrl(final String imageUrl, int w, int h, boolean crop) {
        String fullUrl = imageUrl;
        if (w != 0 && h != 0) {
            if (crop) {
                fullUrl = imageUrl + "=s-w=" + w + "-h=" + h + "-nu-rw";
            } else {
                fullUrl = imageUrl + "=w" + w + "-h" + h + "-nu-rw";
            }
        } else if (w == 0 && h == 0) {
            fullUrl = imageUrl + "=s0-nu-rw";
        } else if (w == 0) {
            fullUrl = imageUrl + "=h" + h + "-nu-rw";
        } else if (h == 0) {
            fullUrl = imageUrl + "=w" + w + "-nu-rw";
        }
        return fullUrl;
    }

    public static String getString(int id) {
        return MyApp.getAppContext().getResources().getString(id);
    }

    /**
     * NEW_TASK is needed because the activity is started from the application context, not an
     * activity; if no app handles mailto, startActivity throws.
     */
    public static void sendEmail(String email, String subject, String message) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Only apps that handle send emails will handle this.
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        MyApp.getAppContext().startActivity(emailIntent);
    }

    /**
     * Example: 2147483648 casts to -2147483648, which differs from the original value, so it
     * throws; any value within int range is returned unchanged.
     */
    public static int toIntExact(long value) {
        if ((int) value != value) {
            throw new IllegalArgumentException(value + " cannot be cast to int without changing its value.");
        }
        return (int) value;
    }

    public static boolean isNetworkConnected() {
        return NetworkUtils.isConnected();
    }

    /**
     * A drawable resource with the URL's name counts as cached before any file is checked.
     */
    public static boolean isBitmapCached(String url, int size, boolean thumb) {
        if (url == null) {
            throw new IllegalArgumentException("Null not allowed");
        }
        if (url.equals("")) {
            throw new IllegalArgumentException();
        }

        if (getDrawableResourceId(url) > 0) {
            AppLog.debug("Exists as resource: " + url);
            return true;
        }

        String folder = MyApp.getBaseFolder();
        // When the URL already contains the base folder, the folder is not prepended again.
        if (url.contains(folder)) {
            folder = "";
        }
        String filename = AssetFiles.getFileName(url, size);
        // Prepend thumb for thumbs
        if (thumb && !filename.contains("thumb_")) {
            filename = "thumb_" + filename;
        }
        // Folder and file name are joined as plain strings, without an added separator.
        File cacheEntry = new File(folder + filename);
        if (cacheEntry.exists())
            return true;
        return false;
    }

    // Returns 0 if not found
    public static int getDrawableResourceId(String name) {
        // Looks the name up among drawables of the eu.talrelor.xmastree package.
        return MyApp.getAppContext().getResources().getIdentifier(name, "drawable", "eu.talrelor.xmastree");
    }

    /**
     * Parses the last four characters: "golden_key_0042" gives 42. Names without the golden_key
     * prefix give -1; a prefixed name whose last four characters are not digits, such as
     * "golden_key" itself, throws NumberFormatException.
     */
    public static int parseGoldenKeySuffix(String imageGoldenId) {
        if (imageGoldenId.startsWith("golden_key")) {
            String tmp = imageGoldenId.substring(imageGoldenId.length() - 4);
            int id = Integer.parseInt(tmp);
            return id;
        }
        return -1;
    }

    /**
     * Skips null arguments and activities that are finishing or destroyed, since showing a dialog
     * on them fails. A NoSuchMethodError is swallowed, and then the dialog is not shown.
     */
    public static void showDialogSafely(Activity ctx, Dialog dialog) {
        try {
            if (dialog != null && ctx != null) {
                if (ctx.isDestroyed() || ctx.isFinishing()) {
                    return;
                }
                dialog.show();
            }
        } catch (NoSuchMethodError e) {
        }
    }
}
