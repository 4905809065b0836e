/*
 * Shows a full-screen animated ad screen built entirely in code: a background, a close button, a
 * cloud layer, a swinging container holding the ad image, a Download button and a bird layer on
 * top. onCreate reads the parameters and ad from the intent extras and picks one of three art
 * variants. It then starts two handler chains, one spawning clouds and one flying birds, which the
 * helper classes in this package keep going through the shared handler, random, layers and
 * runnables. Tapping the ad image or Download resolves the ad's click URL on a worker thread and
 * opens it, and onDestroy stops both chains.
 */
package com.telveza.ads.overlay.app;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telveza.ads.core.model.AdParameters;
import com.telveza.ads.core.model.AdParametersBuilder;
import com.telveza.ads.core.model.OverlayAd;
import com.telveza.ads.core.widget.AsyncImageView;
import com.telveza.ads.resources.PlaceholderProvider;
import com.telveza.ads.util.DisplayUtils;

import java.util.Random;

public class OverlayActivity extends Activity {

    /**
     * Three looping bird animations, one per art variant; BirdFlyRunnable reads index birdVariant
     * - 1.
     */
    final AnimationDrawable[] birdFrames = new AnimationDrawable[3];
    /**
     * Cloud images; addCloud picks one of the three at random for each cloud.
     */
    private final Drawable[] cloudDrawables = new Drawable[3];
    AsyncImageView adImage;
    /**
     * Art variant from 1 to 3, chosen once in onCreate; it selects the bird frames and the
     * numbered background, parachute, target and button images.
     */
    int birdVariant;

    AutoCloseTimer autoCloseTimer;
    RelativeLayout birdLayer;
    RelativeLayout cloudLayer;
    /**
     * Created in onCreate; the bird and cloud runnables and the animation listeners post to it, so
     * none of them may run before onCreate.
     */
    Handler handler;
    final Random random = new Random();

    /**
     * One instance serves both the ad image and the Download button.
     */
    private final View.OnClickListener downloadClickListener = new DownloadClickListener(this);
    /**
     * Null until setAd runs. DownloadClickListener ignores taps while it is null, and
     * ClickResolveThread and OpenUrlRunnable read it afterwards.
     */
    OverlayAd ad;
    AdParameters parameters;

    /**
     * Kept as fields so onDestroy can remove exactly the instances that were posted.
     */
    final Runnable birdRunnable = new BirdFlyRunnable(this);
    final Runnable cloudRunnable = new CloudSpawnRunnable(this);

    final void addCloud() {
        final ImageView image = new ImageView(this);
        image.setImageDrawable(cloudDrawables[random.nextInt(3)]);
        cloudLayer.addView(image);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // x centres the cloud on a random pixel column: on a 1080 px wide screen, a pick of 500
        // with a 200 px wide cloud gives x = 400.
        int x = (int) (random.nextInt(dm.widthPixels) - image.getDrawable().getIntrinsicWidth() / 2f);
        // The cloud rises linearly from one parent height below its place to one parent height
        // above it, a 20-second drift from below the bottom edge to above the top.
        final TranslateAnimation ta = new TranslateAnimation(
                Animation.ABSOLUTE, x,
                Animation.ABSOLUTE, x,
                Animation.RELATIVE_TO_PARENT, 1,
                Animation.RELATIVE_TO_PARENT, -1
        );
        ta.setInterpolator(new LinearInterpolator());
        ta.setDuration(20000);
        ta.setAnimationListener(new CloudAnimationListener(this, image));
        image.setAnimation(ta);
    }

    // Stores the loaded ad and shows its image
    final void setAd(OverlayAd overlayAd) {
        // overlayAd must not be null, and adImage must exist, so this works only after onCreate
        // has built the views.
        ad = overlayAd;
        adImage.setImageUris(new Uri[] {Uri.parse(overlayAd.getImageUrl())});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the intent has no "extra_params", a fixed default set is built so later click
        // tracking still has a parameter map.
        parameters = (AdParameters) getIntent().getSerializableExtra("extra_params");
        if (parameters == null) {
            parameters = new AdParametersBuilder().affId("aff").publisherId("pub").appKey("app").placementKey("placement").build();
        }

        final PlaceholderProvider pp = PlaceholderProvider.getInstance();
        AnimationDrawable bird1 = new AnimationDrawable();
        // Each bird animation has eight frames of 50 ms, so one wing cycle lasts 400 ms and
        // repeats because one-shot is off.
        bird1.addFrame(pp.getDrawable("anim_bird1.png", this), 50);
        bird1.addFrame(pp.getDrawable("anim_bird2.png", this), 50);
        bird1.addFrame(pp.getDrawable("anim_bird3.png", this), 50);
        bird1.addFrame(pp.getDrawable("anim_bird4.png", this), 50);
        bird1.addFrame(pp.getDrawable("anim_bird5.png", this), 50);
        bird1.addFrame(pp.getDrawable("anim_bird6.png", this), 50);
        bird1.addFrame(pp.getDrawable("anim_bird7.png", this), 50);
        bird1.addFrame(pp.getDrawable("anim_bird8.png", this), 50);
        bird1.setOneShot(false);
        birdFrames[0] = bird1;

        AnimationDrawable bird2 = new AnimationDrawable();
        bird2.addFrame(pp.getDrawable("anim_birda1.png", this), 50);
        bird2.addFrame(pp.getDrawable("anim_birda2.png", this), 50);
        bird2.addFrame(pp.getDrawable("anim_birda3.png", this), 50);
        bird2.addFrame(pp.getDrawable("anim_birda4.png", this), 50);
        bird2.addFrame(pp.getDrawable("anim_birda5.png", this), 50);
        bird2.addFrame(pp.getDrawable("anim_birda6.png", this), 50);
        bird2.addFrame(pp.getDrawable("anim_birda7.png", this), 50);
        bird2.addFrame(pp.getDrawable("anim_birda8.png", this), 50);
        bird2.setOneShot(false);
        birdFrames[1] = bird2;

        AnimationDrawable bird3 = new AnimationDrawable();
        bird3.addFrame(pp.getDrawable("anim_birdb1.png", this), 50);
        bird3.addFrame(pp.getDrawable("anim_birdb2.png", this), 50);
        bird3.addFrame(pp.getDrawable("anim_birdb3.png", this), 50);
        bird3.addFrame(pp.getDrawable("anim_birdb4.png", this), 50);
        bird3.addFrame(pp.getDrawable("anim_birdb5.png", this), 50);
        bird3.addFrame(pp.getDrawable("anim_birdb6.png", this), 50);
        bird3.addFrame(pp.getDrawable("anim_birdb7.png", this), 50);
        bird3.addFrame(pp.getDrawable("anim_birdb8.png", this), 50);
        bird3.setOneShot(false);
        birdFrames[2] = bird3;

        cloudDrawables[0] = pp.getDrawable("bg_cloud1.png", this);
        cloudDrawables[1] = pp.getDrawable("bg_cloud2.png", this);
        cloudDrawables[2] = pp.getDrawable("bg_cloud3.png", this);

        // nextInt(3) gives 0 to 2, so num is 1 to 3; for example, 2 selects birdFrames[1],
        // "bg_fon2.png" and the other images ending in 2.
        final int num = random.nextInt(3) + 1;
        birdVariant = num;

        // requestFeature must run before setContentView, so the title is removed before any
        // content is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final RelativeLayout layout = new RelativeLayout(this);
        layout.setBackgroundDrawable(PlaceholderProvider.getInstance().getDrawable("bg_fon" + num + ".png", this));

        // Close button: a 48 dp square with 5 dp margins at the top-right corner; tapping it
        // finishes the activity.
        final LinearLayout closeLayout = new LinearLayout(this);

        closeLayout.setBackgroundResource(PlaceholderProvider.getInstance().getResourceId("ic_close", "drawable", this));

        final RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(48, this), DisplayUtils.dpToPx(48, this));
        closeParams.setMargins(DisplayUtils.dpToPx(5, this), +DisplayUtils.dpToPx(5, this), DisplayUtils.dpToPx(5, this), DisplayUtils.dpToPx(5, this));
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        closeLayout.setOnClickListener(new CloseClickListener(this));
        layout.addView(closeLayout, closeParams);

//        add cloud layer
        cloudLayer = new RelativeLayout(this);
        // Children draw in the order they are added, so clouds appear above the background and
        // close button but below the centre container, the button and the birds.
        layout.addView(cloudLayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Centre container: a 200 dp wide column with the 200 x 220 dp parachute image above a 64
        // dp target frame that holds the ad image.
        final LinearLayout epVertContainer = new LinearLayout(this);
        epVertContainer.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(200, this), RelativeLayout.LayoutParams.WRAP_CONTENT);
        relParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        final ImageView epParachut = new ImageView(this);
        epParachut.setImageDrawable(PlaceholderProvider.getInstance().getDrawable("bg_parashut" + num + ".png", this));
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(200, this), DisplayUtils.dpToPx(220, this));
        epVertContainer.addView(epParachut, params);

        final FrameLayout prillAndImage = new FrameLayout(this);
        prillAndImage.setBackgroundDrawable(PlaceholderProvider.getInstance().getDrawable("bg_target_prill" + num + ".png", this));
        final LinearLayout.LayoutParams prillParams = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(64, this), DisplayUtils.dpToPx(64, this));
        prillParams.gravity = Gravity.CENTER_HORIZONTAL;
        adImage = new AsyncImageView(this);
        adImage.setOnClickListener(downloadClickListener);
        prillAndImage.addView(adImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        epVertContainer.addView(prillAndImage, prillParams);

        epVertContainer.setClipChildren(false);

        final Button downloadButton = new Button(this);
        downloadButton.setOnClickListener(downloadClickListener);

        final StateListDrawable backgroundSelector = new StateListDrawable();
        // The pressed entry must come before the empty state set, because StateListDrawable uses
        // the first matching entry and an empty set matches every state.
        backgroundSelector.addState(new int[] {android.R.attr.state_pressed}, PlaceholderProvider.getInstance().getDrawable("btn_download_push" + num + ".png", this));
        backgroundSelector.addState(new int[] {}, PlaceholderProvider.getInstance().getDrawable("btn_download" + num + ".png", this));
        downloadButton.setBackgroundDrawable(backgroundSelector);

        downloadButton.setText("Download");
        downloadButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        downloadButton.setPadding(0, 0, 0, DisplayUtils.dpToPx(8, this));
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = DisplayUtils.dpToPx(16, this);
        // The button is placed below the view with id 88888. The container receives that id
        // further down, which is in time because RelativeLayout applies its rules at layout.
        buttonParams.addRule(RelativeLayout.BELOW, 88888);
        buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(epVertContainer, relParams);
        epVertContainer.setId(88888);
        layout.addView(downloadButton, buttonParams);

        setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The ad comes beside "extra_params"; without it Download does nothing.
        final OverlayAd extraAd = (OverlayAd) getIntent().getSerializableExtra("extra_ad");
        if (extraAd != null) {
            setAd(extraAd);
        }

        // Swings the container between -10 and 10 degrees around a pivot 100 dp across and 30 dp
        // down, the top middle of its 200 dp width. It reverses every 2 seconds without end.
        final RotateAnimation rotationAnimation = new RotateAnimation(-10, 10, DisplayUtils.dpToPx(100, this), DisplayUtils.dpToPx(30, this));
        rotationAnimation.setDuration(2000);
        rotationAnimation.setRepeatMode(Animation.REVERSE);
        rotationAnimation.setRepeatCount(Animation.INFINITE);
        epVertContainer.setAnimation(rotationAnimation);

        // Added last, so birds draw above every other view.
        birdLayer = new RelativeLayout(this);
        layout.addView(birdLayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        handler = new Handler();
        // The first bird starts within 0 to 4999 ms; BirdAnimationListener schedules each later
        // bird when the previous flight ends.
        handler.postDelayed(birdRunnable, random.nextInt(5000));

        // One cloud is added immediately; the chain then adds more at random intervals of up to
        // 6999 ms.
        addCloud();
        handler.postDelayed(cloudRunnable, random.nextInt(7000));

        autoCloseTimer = new AutoCloseTimer(this);
        autoCloseTimer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending bird and cloud runnables, which stops the chains that were waiting
        // to run.
        handler.removeCallbacks(birdRunnable);
        handler.removeCallbacks(cloudRunnable);
    }
}
