/*
 * Runs the background work behind AsyncImageView. For each non-empty URI it takes the bitmap from
 * the shared cache, or fetches it over HTTP through ServerGateway, decodes it and caches it. Only
 * the last URI's bitmap becomes the result, so earlier URIs serve only to fill the cache. Back on
 * the UI thread the result, or the placeholder when nothing was loaded, is set on the view and the
 * view's task reference is cleared.
 */
package com.telveza.ads.core.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.telveza.ads.resources.PlaceholderProvider;
import com.telveza.ads.util.AdLog;
import com.telveza.ads.util.StreamUtils;
import com.telveza.ads.core.net.ServerException;
import com.telveza.ads.core.net.ServerGateway;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

final class ImageLoadTask extends AsyncTask<Uri, Float, Drawable> {

    final AsyncImageView imageView;

    ImageLoadTask(final AsyncImageView v) {
        imageView = v;
    }

     /**
      * drawable is assigned only in the branch that returns at once, so any path that finishes the
      * loop returns null.
      */
     private Drawable loadDrawable(final Uri... uris) {
        Bitmap bitmap;
        Drawable drawable = null;
        for (Uri uri : uris) {
            // An empty last URI therefore leads to a null result and the placeholder.
            if (TextUtils.isEmpty(uri.toString())) {
                continue;
            }

            InputStream input = null;
            try {
                {
                    // Every get and put locks on the cache object itself, so lookups and inserts
                    // from different tasks do not interleave.
                    synchronized (AsyncImageView.bitmapCache) {
                        bitmap = AsyncImageView.bitmapCache.get(uri.toString());
                    }

                    if (bitmap == null) {
                        HttpResponse response = ServerGateway.getInstance(
                                imageView.getContext())
                                .getResponse(uri.toString());
                        HttpEntity entity = response.getEntity();
                        // Only a 200 response is decoded; any other status leaves bitmap null, and
                        // on the last URI that yields no drawable.
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            input = entity.getContent();
                            // decodeStream gives null for data it cannot decode; such results are
                            // not cached, so a later request fetches the URI again.
                            bitmap = BitmapFactory.decodeStream(input);
                            synchronized (AsyncImageView.bitmapCache) {
                                if (bitmap != null) {
                                    AsyncImageView.bitmapCache.put(uri.toString(), bitmap);
                                }
                            }
                        }
                    }

                }
                // This compares the Uri by identity with the array's final element, so an earlier
                // entry holding that same object also ends the loop with its bitmap.
                if (uri == uris[uris.length - 1]) {
                    drawable = bitmap == null ? null : new BitmapDrawable(
                            imageView.getResources(), bitmap);
                    return drawable;
                }

            } catch (ServerException e) {
                AdLog.logDebug("AsyncImageView -> setImageUris(AsyncTask): ", e.getMessage());
            } catch (IllegalStateException e) {
                AdLog.logDebug("AsyncImageView -> setImageUris(AsyncTask): ", e.getMessage());
            } catch (IOException e) {
                AdLog.logDebug("AsyncImageView -> setImageUris(AsyncTask): ", e.getMessage());
            } finally {
                // Runs for each URI, including on return, closing any stream opened in that pass;
                // input stays null on a cache hit.
                StreamUtils.closeQuietly(input);
            }

        }
        return drawable;
    }



    @Override
    protected final Drawable doInBackground(final Uri... params) {
        return loadDrawable(params);
    }

    @Override
    protected final void onPostExecute(final Drawable drawable) {
        super.onPostExecute(drawable);
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
        } else {
            imageView.setImageDrawable(PlaceholderProvider.getInstance()
                    .getDrawable("placeholder.png", imageView.getContext()));
        }
        imageView.loadTask = null;
    }


}
