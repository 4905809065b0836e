/*
 * Grid adapter that turns an app-wall result into square tiles, each an async image above a
 * two-line white title. A result is swapped in through setResult, which triggers a redraw. Until
 * then the count is zero, so the grid asks for no items or views. Every getView call builds a new
 * tile and ignores convertView.
 */
package com.telveza.ads.searchbox.widget;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telveza.ads.core.model.AdItem;
import com.telveza.ads.core.model.AdResult;
import com.telveza.ads.core.widget.AsyncImageView;
import com.telveza.ads.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

final class AppWallAdapter extends BaseAdapter {
    AppWallAdapter(Context context) {
        this.context = context;
    }

    @Override
    public final int getCount() {
        // A null result means nothing has loaded yet; reporting zero keeps the grid from calling
        // getItem or getView against it.
        return this.result == null ? 0 : this.result.getItems().size();
    }

    @Override
    public final Object getItem(int position) {
        return this.result.getItems().get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The position doubles as the ID, so IDs refer to slots rather than to particular ads
        // across setResult calls.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        AdItem adItem = this.result.getItems().get(position);

        LinearLayout convertLayout = new LinearLayout(context);
        // Each tile is a third of the parent's width in both directions, to match the three-column
        // grid; e.g. a 600 px wide grid gives 200 by 200 px tiles.
        convertLayout.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth() / 3, parent.getWidth() / 3));

        int padding = DisplayUtils.dpToPx(10, context);
        convertLayout.setPadding(padding, padding, padding, padding);
        convertLayout.setOrientation(LinearLayout.VERTICAL);

        AsyncImageView image = new AsyncImageView(context);
        // Zero height with weight 1 lets the image take whatever height the title leaves inside
        // the tile.
        LinearLayout.LayoutParams imageLayoutParameters = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0);
        imageLayoutParameters.weight = 1f;
        image.setLayoutParams(imageLayoutParameters);

        // Any extra image URLs come first, and the main image is always appended last, so the
        // array passed to the image view is never empty.
        List<Uri> uris = new ArrayList<Uri>();
        if (adItem.getImages() != null) {
            for (String s : adItem.getImages()) {
                uris.add(Uri.parse(s));
            }
        }

        uris.add(Uri.parse(adItem.getImage()));

        image.setImageUris(uris.toArray(new Uri[uris.size()]));

        convertLayout.addView(image);

        TextView title = new TextView(context);
        title.setText(adItem.getTitle());
        title.setTextColor(Color.WHITE);
        title.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTextSize(10);
        title.setLines(2);
        convertLayout.addView(title);

        return convertLayout;
    }

    /**
     * Shows the given app wall's items in place of the current ones.
     */
    final void setResult(AdResult adResult) {
        this.result = adResult;
        notifyDataSetChanged();
    }

    private final Context context;
    private AdResult result;
}
