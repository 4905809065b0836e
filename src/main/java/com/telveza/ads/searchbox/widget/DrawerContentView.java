/*
 * Builds the drawer's panel entirely in code: a vertical column holding an optional rate-us
 * button, a feedback button, a heading, and a three-column app grid with a centred progress bar
 * stacked over it. The column sits over a full-size gradient layer, and a tiled sandpaper bitmap,
 * if it loads, becomes this view's own background. setResult hands loaded items to the adapter and
 * hides the spinner; before that the grid is empty and the spinner shows. The parameters field is
 * not assigned here but is read on every item tap to build event data, so it must be set before a
 * tap.
 */
package com.telveza.ads.searchbox.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telveza.ads.resources.PlaceholderProvider;
import com.telveza.ads.util.AdLog;
import com.telveza.ads.util.DisplayUtils;
import com.telveza.ads.core.model.AdParameters;
import com.telveza.ads.core.model.AdResult;

final class DrawerContentView extends FrameLayout {

    public DrawerContentView(Context context, boolean featureRateUs) {
        super(context);

        // Elements
        LinearLayout linearLayout = new LinearLayout(context);
        Button feedbackButton = new Button(context);
        feedbackButton.setText("FEEDBACK");
        feedbackButton.setBackgroundDrawable(PlaceholderProvider.getInstance().createDefaultButtonDrawable(context));
        feedbackButton.setTypeface(Typeface.DEFAULT_BOLD);
        feedbackButton.setTextColor(Color.WHITE);
        feedbackButton.setPadding(0, 0, 0, 0);
        feedbackButton.setOnClickListener(new FeedbackClickListener(this));

        // Rate-us is added first so it sits above feedback; with the flag off, feedback is the
        // first button in the column.
        if (featureRateUs) {
            Button rateUsButton = new Button(context);
            rateUsButton.setText("RATE US");
            rateUsButton.setBackgroundDrawable(PlaceholderProvider.getInstance().createDefaultButtonDrawable(context));
            rateUsButton.setTypeface(Typeface.DEFAULT_BOLD);
            rateUsButton.setTextColor(Color.WHITE);
            rateUsButton.setPadding(0, 0, 0, 0);
            rateUsButton.setOnClickListener(new RateClickListener(this));

            // Fixed 40 dp height with an 8 dp gap below separates rate-us from the feedback button
            // under it.
            LinearLayout.LayoutParams rateUsLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, DisplayUtils.dpToPx(40, context));
            rateUsLayoutParams.bottomMargin = DisplayUtils.dpToPx(8, context);

            linearLayout.addView(rateUsButton, rateUsLayoutParams);
        }

        int padding = DisplayUtils.dpToPx(12, context);
        linearLayout.setPadding(padding, padding, padding, padding);
        // The feedback button also fills the width at a fixed 40 dp height.
        linearLayout.addView(feedbackButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, DisplayUtils.dpToPx(40, context)));

        // You might also like
        TextView youWouldAlsoLikeTextView = new TextView(getContext());
        // Half the outer pixel padding goes above and below the heading, about 6 dp each.
        youWouldAlsoLikeTextView.setPadding(0, padding / 2, 0, padding / 2);
        youWouldAlsoLikeTextView.setText("YOU MIGHT ALSO LIKE");
        youWouldAlsoLikeTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        youWouldAlsoLikeTextView.setTypeface(Typeface.DEFAULT_BOLD);
        youWouldAlsoLikeTextView.setTextColor(Color.WHITE);
        youWouldAlsoLikeTextView.setTextSize(16);

        // You might also like
        linearLayout.addView(youWouldAlsoLikeTextView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Progress bar
        progressBar = new ProgressBar(context);

        // Grid view
        FrameLayout frameLayout = new FrameLayout(context);

        adapter = new AppWallAdapter(context);
        gridView = new GridView(context);
        // Three columns match the adapter's tiles, which size themselves to a third of the grid's
        // width.
        gridView.setNumColumns(3);
        gridView.setColumnWidth(ViewGroup.LayoutParams.FILL_PARENT);
        gridView.setAdapter(adapter);
        // Taps start a worker thread that tracks and opens the item, reaching back into this view
        // for its parameters and context.
        gridView.setOnItemClickListener(new ItemClickListener(this, context));

        // The grid is added before the progress bar so the bar draws on top of it.
        frameLayout.addView(gridView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        FrameLayout.LayoutParams progressBarLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBarLayoutParams.gravity = Gravity.CENTER;

        frameLayout.addView(progressBar, progressBarLayoutParams);

        // Zero height with weight 1 lets the grid area fill whatever height the buttons and
        // heading leave.
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0);
        linearLayoutParams.weight = 1f;

        linearLayout.addView(frameLayout, linearLayoutParams);

        // Background
        try {
            // The drawable is looked up by name at run time; a failed lookup or a non-bitmap
            // drawable throws and is caught below, so only the background is lost while the rest
            // of the layout still builds.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(PlaceholderProvider.getInstance().getResourceId("sandpaper", "drawable", context));
            if (bitmapDrawable != null) {
                bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
            setBackgroundDrawable(bitmapDrawable);
        } catch (Exception e) {
            AdLog.logError("DrawerContentView", e.getMessage());
        }
        // Setting the orientation after the children are added still takes effect, since layout
        // only happens later.
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        FrameLayout gradientParent = new FrameLayout(context);
        Drawable gradientDrawable = new GradientBackgroundDrawable(this, GradientDrawable.Orientation.BOTTOM_TOP, new int[]{Color.parseColor("#1e7b89"), Color.parseColor("#589fb4")});
        gradientParent.setBackgroundDrawable(gradientDrawable);

        // Add the elements
        addView(gradientParent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        addView(linearLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }

    /**
     * Hands the loaded app wall to the grid and hides the progress bar laid over it.
     */
    final void setResult(AdResult result) {
        adapter.setResult(result);
        // GONE also frees the bar's space in the frame, leaving the grid uncovered.
        progressBar.setVisibility(GONE);
    }

    private final AppWallAdapter adapter;
    private final GridView gridView;
    /**
     * Package-visible so the tap worker can read it through the item listener.
     */
    AdParameters parameters;
    private final ProgressBar progressBar;
}
