/*
 * Resource helpers for the ad UI: finds resource IDs by name in the host app, reads manifest
 * meta-data, builds pressed/normal state drawables, and loads images and text shipped as classpath
 * resources or as files provided by FileUtils. Images are rescaled from an assumed 1.5x source
 * density to the device density. The class has no fields besides its lazily created singleton, so
 * instance methods behave the same on any instance.
 */
package com.telveza.ads.resources;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.telveza.ads.ui.RoundedButtonDrawable;
import com.telveza.ads.util.DisplayUtils;
import com.telveza.ads.util.FileUtils;
import com.telveza.ads.util.StreamUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PlaceholderProvider {

    private static volatile PlaceholderProvider instance;

    private PlaceholderProvider() {
    }

    /**
     * E.g. 10 dp on a 2.0-density screen gives 20 px; fractional results are rounded to the
     * nearest pixel.
     */
    public static int dpToPx(Context context, float valDp) {
        final DisplayMetrics displayMetrics = context.getResources()
                .getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valDp,
                displayMetrics));
    }

    /**
     * Looks the name up in the calling app's own package; Resources.getIdentifier returns 0 when
     * no such resource exists.
     */
    public static int getResourceId(String name, String defType,
                                    Context context) {
        final String pkgName = context.getPackageName();
        final Resources res = context.getResources();
        return res.getIdentifier(name, defType, pkgName);
    }

    /**
     * A StateListDrawable uses the first entry whose states all match, and the enabled-only entry
     * also matches a pressed button, so the pressed entry must come first. Both entries use a 9 dp
     * corner and a fill color of 0, which is fully transparent; only the border color differs.
     */
    public static Drawable createDefaultButtonDrawable(Context context) {
        final StateListDrawable drawable = new StateListDrawable();
        float borderRadius = DisplayUtils.dpToPx(9, context);
        drawable.addState(new int[]{android.R.attr.state_enabled,
                        android.R.attr.state_pressed},
                new RoundedButtonDrawable(Color.parseColor("#EAE5E5"),
                        0, borderRadius));
        drawable.addState(new int[]{android.R.attr.state_enabled},
                new RoundedButtonDrawable(Color.WHITE, 0, borderRadius));
        return drawable;
    }

    /**
     * Double-checked locking: the volatile field lets later calls return without locking, while
     * the synchronized block makes sure only one instance is created.
     */
    public static PlaceholderProvider getInstance() {
        PlaceholderProvider localInstance = instance;
        if (localInstance == null) {
            synchronized (PlaceholderProvider.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new PlaceholderProvider();
                }
            }
        }
        return localInstance;
    }

    /**
     * The leading slash makes the path absolute on the classpath; the result is null when no such
     * resource is bundled.
     */
    public static InputStream openAssetStream(String fileName) {
        return PlaceholderProvider.class.getResourceAsStream("/com/telveza/ads/searchbox/res/" + fileName);
    }

    /**
     * Reads a String or integer value from the &lt;meta-data/&gt; block of the
     * AndroidManifest.xml file; returns null when it is missing.
     */
    public static String getMetaData(Context context, String metaDataName) {

        ApplicationInfo ai;
        String params = null;
        try {
            ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);

        } catch (PackageManager.NameNotFoundException e) {
            return params;
        }
        // Values go through toString, so an integer meta-data value such as 12345 comes back as
        // "12345".
        if (ai.metaData != null && ai.metaData.containsKey(metaDataName)) {
            params = ai.metaData.get(metaDataName).toString();
        }
        return params;
    }

    public final Drawable createStateDrawable(Context context, String stateEnabled,
                                              String stateFocused) {
        final StateListDrawable drawable = new StateListDrawable();

        drawable.addState(new int[]{android.R.attr.state_enabled,
                        android.R.attr.state_pressed},
                loadDrawable(stateFocused, context));
        drawable.addState(new int[]{android.R.attr.state_enabled},
                loadDrawable(stateEnabled, context));
        return drawable;
    }

    /**
     * Tries the classpath first, then the FileUtils cached file. A failed open leaves the stream
     * null, and BitmapFactory.decodeStream returns null for it, so the method returns null when
     * neither source can be opened or decoded; the stream is closed in every case.
     */
    public final Drawable loadDrawable(String name, Context context) {
        Bitmap bitmap = null;
        InputStream stream = openAssetStream(name);
        try {
            if (stream == null) {
                FileUtils.preload(context);
                try {

                    stream = new FileInputStream(FileUtils.getCachedFile(name,
                            context));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            bitmap = BitmapFactory.decodeStream(stream);
            if (bitmap == null) {
                return null;
            }

            // scale from a 1.5x source density to the device density
            final float density = context.getResources()
                    .getDisplayMetrics().density;
            // Example: a 90x60 source becomes 180x120 at density 3.0 and 60x40 at density 1.0;
            // Math.max keeps each side at least 1 px.
            final int height = Math.max(1,
                    Math.round(bitmap.getHeight() * density / 1.5f));
            final int width = Math.max(1,
                    Math.round(density * bitmap.getWidth() / 1.5f));
            final Bitmap resized = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            final float scaleX = (float) width / bitmap.getWidth();
            final float scaleY = (float) height / bitmap.getHeight();
            final float pivotX = width / 2f;
            final float pivotY = height / 2f;
            final Matrix matrix = new Matrix();
            matrix.setScale(scaleX, scaleY, pivotX, pivotY);
            final Canvas canvas = new Canvas(resized);
            canvas.setMatrix(matrix);
            // Drawing the source centered on the pivot and scaling about that pivot maps it
            // exactly onto the target: for 90 px into 60 px, left edge -15 becomes 0 and right
            // edge 75 becomes 60. FILTER_BITMAP_FLAG smooths the resample.
            canvas.drawBitmap(bitmap, pivotX - bitmap.getWidth() / 2f,
                    pivotY - bitmap.getHeight() / 2f, new Paint(
                    Paint.FILTER_BITMAP_FLAG));
            return new BitmapDrawable(context.getResources(), resized);
        } finally {
            StreamUtils.closeQuietly(stream);
        }
    }

    /**
     * Same lookup order as loadDrawable, but a cached file that cannot be opened makes it rethrow
     * the IOException instead of continuing.
     */
    public final String loadText(String name, Context context) throws IOException {
        FileUtils.preload(context);
        InputStream stream = openAssetStream(name);
        if (stream == null) {
            FileUtils.preload(context);
            try {
                stream = new FileInputStream(FileUtils.getCachedFile(name,
                        context));
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }

        try {
            return StreamUtils.streamToString(stream);
        } finally {
            StreamUtils.closeQuietly(stream);
        }

    }

    public final Drawable getDrawable(String drawableName, Context context) {

        String resource = drawableName;
        final Resources res = context.getResources();
        if (resource != null) {
            // strip the file extension; a dot before the last path separator is not one
            int dot = resource.lastIndexOf('.');
            final int lastSeparator = Math.max(resource.lastIndexOf('/'),
                    resource.lastIndexOf('\\'));
            // E.g. icons/btn.png becomes icons/btn, while dir.v2/btn is kept whole because its dot
            // comes before the last separator.
            if (lastSeparator > dot) {
                dot = -1;
            }
            if (dot != -1) {
                resource = resource.substring(0, dot);
            }
        }
        // A name with no matching drawable gives id 0, for which Resources.getDrawable throws
        // Resources.NotFoundException.
        return res.getDrawable(getResourceId(resource, "drawable", context));
    }

    /**
     * Unlike getDrawable, the name is used as given, extension included; 0 means no match.
     */
    public final int getDrawableId(String drawableName,
                                   Context context) {
        return getResourceId(drawableName, "drawable", context);
    }

}
