/*
 * Shows rich media ads in a WebView that runs JavaScript and exposes an OrmmaInterface as a bridge
 * to the page. setOrmmaInterface must be called before the view is measured, laid out or given
 * HTML, since those paths dereference the interface. On the first global layout, and again after
 * each orientation change, the view records screen size, orientation, parent and layout params;
 * RestoreRunnable later uses the saved parent and params, and ScreenController gets the screen
 * size. When its parent leaves the size open, measuring falls back to the ad's configured size in
 * dp.
 */
package com.telveza.ads.core.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;

import com.telveza.ads.util.AdLog;
import com.telveza.ads.util.DebugLog;
import com.telveza.ads.core.net.AdWebViewClient;
import com.telveza.ads.core.ormma.OrmmaInterface;
import com.telveza.ads.core.ormma.ScreenController;
import com.telveza.ads.core.ormma.ViewState;

public class RichMediaWebView extends WebView implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * onDraw scales about the view centre by these factors, and at 1.0 the drawing is unchanged.
     */
    private final float scaleX = 1.0f;
    private final float scaleY = 1.0f;

    private boolean resizePending = false;

    private OrmmaInterface ormmaInterface;
    private ScreenController screenController;

    private int windowX;
    private int windowY;
    private int screenWidth;
    private int screenHeight;

    /**
     * A value of -1 means no layout state has been captured yet; onGlobalLayout captures it on its
     * first call.
     */
    private int lastOrientation = -1;
    private int lastWidth = -1;
    private int lastHeight = -1;

    /**
     * Package-visible so RestoreRunnable can put the view back into its saved parent with its
     * saved params.
     */
    ViewGroup parentView;
    android.view.ViewGroup.LayoutParams originalLayoutParams;

    /**
     * Read by LinkOpenedRunnable and may be null.
     */
    LinkOpenedListener listener;

    /**
     * OverrideUrlClient lets loads of this URL go through without its own handling.
     */
    String currentUrl;


    /**
     * Registers the view as its own global layout listener, which destroy removes again. Of the
     * background calls the last one, WHITE, takes effect until loadHtml sets transparent. The
     * touch listener consumes move events, so the page does not scroll.
     */
    @SuppressLint("ClickableViewAccessibility")
    public RichMediaWebView(final Context context) {
        super(context);

        setScrollContainer(false);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);

        setBackgroundColor(Color.TRANSPARENT);
        getSettings().setJavaScriptEnabled(true);
        getViewTreeObserver().addOnGlobalLayoutListener(this);
        setPadding(0, 0, 0, 0);
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        setBackgroundColor(Color.TRANSPARENT);
        setBackgroundColor(Color.WHITE);
        this.setOnTouchListener(new WebViewTouchListener(this));
    }

    /**
     * Turns a dp value into an exact pixel spec using densityDpi over the 160 dpi default; at 320
     * dpi, 50 dp becomes 2.0 times 50, which is an exact 100 px. A value of 0 or less returns the
     * spec unchanged. The context must be an Activity.
     */
    private int toMeasureSpec(final int measureSpec, final int valueDp) {
        int spec = measureSpec;
        if (valueDp > 0) {
            Activity activity = (Activity) getContext();
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float density = metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
            int pixelValue = (int) (density * valueDp);
            spec = View.MeasureSpec.makeMeasureSpec(pixelValue, View.MeasureSpec.EXACTLY);
        }
        return spec;
    }

    /**
     * Chooses a spec by mode. UNSPECIFIED takes the ad size. AT_MOST takes it only when the layout
     * param is WRAP_CONTENT, so MATCH_PARENT or a fixed size keeps the parent's limit. EXACTLY
     * keeps the given size. For example, AT_MOST 500 with WRAP_CONTENT and 320 dp at density 1.5
     * gives exactly 480 px.
     */
    private int getMeasureSpec(final int measureSpec, final int layoutSpec, final int valueDp) {
        int spec = measureSpec;
        int mode = View.MeasureSpec.getMode(spec);

        if (mode == View.MeasureSpec.UNSPECIFIED) {
            spec = toMeasureSpec(spec, valueDp);

        } else if (mode == View.MeasureSpec.AT_MOST) {
            if (layoutSpec != ViewGroup.LayoutParams.MATCH_PARENT) {
                if (layoutSpec == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    spec = toMeasureSpec(spec, valueDp);
                }
            }
        } else if (mode == View.MeasureSpec.EXACTLY) {
        // we do nothing: we use the given size in measureSpec
        } else {
            // For any other mode the spec is returned unchanged after logging.
            AdLog.logDebug("RichMediaWebView -> getMeasureSpec: ", "mode != 1073741824");
        }
    return spec;
    }

    private static Display getDisplay(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return manager.getDefaultDisplay();
    }

    /**
     * Posts through runOnUiThread because RestoreRunnable changes the view hierarchy; the restore
     * runs only when resizePending is set.
     */
    private void restoreLayout() {
        if (resizePending) {
            Activity activity = (Activity) getContext();
            activity.runOnUiThread(new RestoreRunnable(this));
        }

    }

    /**
     * Leaves lastOrientation at 0 or above, which stops onGlobalLayout from capturing again on
     * every pass. It must run while the view is attached, because it saves the current parent and
     * layout params for RestoreRunnable.
     */
    private void captureLayoutState() {
        Context context = getContext();
        Display display = getDisplay(context);
        this.lastOrientation = display.getOrientation();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
        this.lastWidth = getWidth();
        this.lastHeight = getHeight();
        this.originalLayoutParams = this.getLayoutParams();
        int[] loc = new int[2];
        this.getLocationOnScreen(loc);
        this.windowX = loc[0];
        this.windowY = loc[1];
        updateScreenController();
        this.parentView = (ViewGroup) this.getParent();
    }

    /**
     * Creates the controller once and then feeds it the last captured screen size before it
     * recalculates.
     */
    private void updateScreenController() {
        if (screenController == null) {
            screenController = new ScreenController();
        }

        screenController.setScreenHeight(screenHeight);
        screenController.setScreenWidth(screenWidth);
        screenController.recalculate();
    }

    /**
     * Makes the view visible and undoes any pending resized layout.
     */
    public final void show() {
        this.setVisibility(View.VISIBLE);
        this.restoreLayout();
    }



    /**
     * May be called only once; a second call throws. It exposes the interface to page scripts,
     * installs a client built from the interface's ad with LinkOpenedRunnable as the pending
     * action, and then initializes the interface.
     */
    public final void setOrmmaInterface(final OrmmaInterface ormmaInterface) {
        if (this.ormmaInterface != null) {
            throw new RuntimeException("OrmmaInterface already set");
        } else {
            this.ormmaInterface = ormmaInterface;
            addJavascriptInterface(ormmaInterface, "AdecoOrmmaBridge");
            AdWebViewClient client = new OverrideUrlClient(this, ormmaInterface.getAdInfo().getAd());
            client.setPendingAction(new LinkOpenedRunnable(this));
            this.setWebViewClient(client);
           ormmaInterface.initialize();

    }
      }

    public final void setListener(final LinkOpenedListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing while the view state is EXPANDED or RESIZED. Otherwise it loads the HTML with
     * base URL "/", initializes the interface again, refreshes the screen controller and makes the
     * background transparent.
     */
    public final void loadHtml(final String html) {
        if (ormmaInterface.getViewState() != ViewState.EXPANDED) {
            if (this.ormmaInterface.getViewState() != ViewState.RESIZED) {
                this.loadDataWithBaseURL("/", html, "text/html", "utf-8", null);
                this.ormmaInterface.initialize();
                this.updateScreenController();
                this.setBackgroundColor(Color.TRANSPARENT);

            }
        }
    }

    /**
     * removeOnGlobalLayoutListener is missing before API 16; the NoSuchMethodError and any other
     * exception are caught, so super.destroy still runs.
     */
    @Override
    public void destroy() {
        try {
            getViewTreeObserver().removeOnGlobalLayoutListener(this); // NOPMD
        } catch (NoSuchMethodError ex) {
            DebugLog.info("RichMediaWebView", "NoSuchElementException");
        } catch (Exception ex) {
            DebugLog.info("RichMediaWebView", "Exception");
        }

        super.destroy();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        int c = canvas.save();
        canvas.scale(scaleX, scaleY, this.getWidth() / 2f, this.getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restoreToCount(c);
    }

    /**
     * Reports keyboard visibility to the interface, then handles layout state. The first call
     * captures state before comparing, so it never counts as a change. After that, a new
     * orientation restores the layout, notifies the interface and recaptures, in that order, so
     * the new orientation is recorded last.
     */
    @Override
    public void onGlobalLayout() {
        switch (this.getResources().getConfiguration().keyboardHidden) {
            case Configuration.KEYBOARDHIDDEN_NO:
                this.ormmaInterface.setKeyboardVisible(true);
                break;
            case Configuration.KEYBOARDHIDDEN_YES:
                this.ormmaInterface.setKeyboardVisible(false);
                break;
            default:
                break;
        }

        if (lastOrientation < 0) {
            captureLayoutState();
        }
        Display display = getDisplay(getContext());
        int currentOrientation = display.getOrientation();

        if (lastOrientation >= 0) {
            if (currentOrientation != lastOrientation) {
                restoreLayout();
                ormmaInterface.onOrientationChanged();
                captureLayoutState();
            }
        }

    }

    /**
     * Without ad info, both sizes stay 0, which leaves the incoming specs unchanged.
     */
    @Override
    protected void onMeasure (final int widthMeasureSpec, final int heightMeasureSpec) {
        int adHeightDp = 0;
        int adWidthDp = 0;
        if (ormmaInterface.getAdInfo() != null) {
            adWidthDp = ormmaInterface.getAdInfo().getParameters().getSize().getWidth(); // conf width
            adHeightDp = ormmaInterface.getAdInfo().getParameters().getSize().getHeight(); // conf height
        }

        int specW = getMeasureSpec(widthMeasureSpec, getLayoutParams().width, adWidthDp);
        int specH = getMeasureSpec(heightMeasureSpec, getLayoutParams().height, adHeightDp);
        super.onMeasure(specW, specH);
       }

    /**
     * Tells the interface about the change only after the WebView has updated its own size.
     */
    @Override
    protected void onSizeChanged(final int newWidth, final int newHeight, final int oldWidth, final int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        ormmaInterface.onSizeChanged();
    }


}
