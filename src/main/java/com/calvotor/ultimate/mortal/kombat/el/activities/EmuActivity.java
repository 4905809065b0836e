/*
 * Runs a bundled game in a native emulator and puts ads around it. onCreate counts app starts and,
 * on every third start, records a conversion and shows an ad, alternating between interstitial and
 * video. It then copies the game from assets to external storage, creates the emulator folders,
 * initializes the emulator with the APK path and those folders, loads the ROM, and shows an
 * EmulatorView with a menu icon on top. These steps must run in that order, because loadRom
 * depends on the init and paths set in prepareStorage. Later lifecycle callbacks pause and resume
 * audio and the view, save preferences, and onDestroy releases ads, audio, the emulator and
 * temporary files.
 */
package com.calvotor.ultimate.mortal.kombat.el.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.droidhits.genesisdroid.Emulator;
import com.telveza.ads.SdkLifecycle;
import com.telveza.ads.banners.widget.BannerView;
import com.telveza.ads.core.model.AdParameters;
import com.calvotor.ultimate.mortal.kombat.el.R;
import com.calvotor.ultimate.mortal.kombat.emulator.callback.ResultCallback;
import com.calvotor.ultimate.mortal.kombat.el.emulator.EmulatorView;
import com.calvotor.ultimate.mortal.kombat.el.preferences.EmulatorPreferences;
import com.calvotor.ultimate.mortal.kombat.el.utils.ActivityHelper;
import com.calvotor.ultimate.mortal.kombat.el.utils.AudioController;
import com.calvotor.ultimate.mortal.kombat.el.utils.InfoEmuAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class EmuActivity extends Activity implements ResultCallback, com.telveza.ads.interstitial.controller.InterstitialListener {

	/**
	 * Null when copying the game failed; in that case no EmulatorView is created and emulatorView
	 * stays null.
	 */
	private String romPath;
	private EmulatorView emulatorView;
	/**
	 * Slot picked from the menu, 0 to 9, and used by load and save state; onCreate's autosave load
	 * uses slot 10 instead.
	 */
	private int stateSlot = 0;
	/**
	 * Makes prepareStorage create folders and call Emulator.init only once; onDestroy clears it.
	 */
	private boolean storageReady = false;
	private String gamePath;
	private SharedPreferences preferences;
	private com.telveza.ads.interstitial.controller.InterstitialManager adInterstitial;
	/**
	 * Holds only the most recent SaveStateTask so onDestroy can cancel it; earlier ones scheduled
	 * on their own Timers are not kept.
	 */
	private TimerTask pendingTimerTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityHelper.init(this);

		SdkLifecycle.onCreate(this);
		preferences = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
		// This flag lives in the private "PREFERENCE" file, not the default preferences used
		// below; it is written false on the first launch.
		if (preferences.getBoolean("isFirstRun", true)) {

			SharedPreferences.Editor avoidShowBannerProperty = preferences.edit();
			avoidShowBannerProperty.putBoolean("isFirstRun", false);
			avoidShowBannerProperty.commit();

		}
        
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(EmuActivity.this);
		// Number of earlier starts; stored back as count+1 near the end of this method.
		int count=pref.getInt("count_start", 0);
	    Map<String, String> params = new HashMap<String, String>();
		params.put("aff", getString(R.string.aff_id));
		params.put("pub", getString(R.string.user_id));
		params.put("app", getString(R.string.app_key));
		params.put("market", getString(R.string.market));
		params.put("created_date", getString(R.string.created_date));
		// Every third start: track a conversion and alternate between the two kinds of ads
		if ( count % 3 ==0){
			com.telveza.ads.analytics.EventTracker.getInstance(getApplicationContext()).trackEvent(com.telveza.ads.analytics.EventType.CONVERSION, params);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EmuActivity.this);
			// flag_advertising picks which ad to show and is then flipped: on start 0 it is false,
			// so a video ad runs and true is stored; on start 3 an interstitial is shown and false
			// is stored.
			boolean called_ad= Boolean.valueOf(prefs.getBoolean("flag_advertising", false));
			if (called_ad){
				this.showInterstitial();
			} else {
				final AdParameters adParameters = com.telveza.ads.core.model.AdParametersBuilder.fromContext(this).affId(getResources().getString(R.string.aff_id)).appKey(getResources().getString(R.string.app_key))
						.size(com.telveza.ads.core.model.AdSize.FLUID_WIDTH).market(getString(R.string.market)).placementKey("vr_game").publisherId(getResources().getString(R.string.user_id)).build();
				com.telveza.ads.video.manager.VideoAdsManager.getInstance().start(adParameters, this);
				com.telveza.ads.video.manager.VideoAdsManager.getInstance().show();
			}
			called_ad= !called_ad;
			pref = PreferenceManager.getDefaultSharedPreferences(EmuActivity.this);
			SharedPreferences.Editor ed = pref.edit();
			ed.putBoolean("flag_advertising", called_ad);
			ed.commit();
		}
        
        
		// The event name carries the start count, for example "open_4" on the fifth start.
		com.telveza.ads.analytics.EventTracker.getInstance(getApplicationContext()).trackCustomEvent("open_" + count, params);
		pref = PreferenceManager.getDefaultSharedPreferences(EmuActivity.this);
		SharedPreferences.Editor ed = pref.edit();
		ed.putInt("count_start", count+1);
		ed.commit();
		//copy the game to external storage
		romPath = copyGameFromAssets();
		System.gc(); 
		// Prepare Storage
		prepareStorage();

		// If ROM is OK, start the emulator
		if (romPath != null) {
			// Preferences are loaded before the ROM so that EmulatorPreferences.apply below uses
			// them.
			EmulatorPreferences.load(this);

			// Load the ROM
			if (Emulator.loadRom(romPath) == 0)
			{
				// Reached only when loadRom returns 0; any other value leaves the activity with no
				// content view.
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				boolean autoSaveEnabled = preferences.getBoolean("enableAutosave", false);
				boolean useGameGenie = preferences.getBoolean("useGameGenie", false);
				if (autoSaveEnabled && !useGameGenie)
				{
					// Slot 10 lies outside the menu's 0–9 range and holds the autosave; it is
					// skipped when Game Genie is enabled.
					Emulator.loadState(10);
				}
				
				// Set some emulator preferences
				EmulatorPreferences.apply(this, getApplicationContext());

				emulatorView = new EmulatorView(this, getApplication());
				setContentView(emulatorView);
				final com.telveza.ads.core.model.AdParametersBuilder builder = com.telveza.ads.core.model.AdParametersBuilder.fromContext(this)
						.appKey(getString(R.string.app_key))
						.placementKey(getString(R.string.placement))
						.publisherId(getString(R.string.user_id))
						.affId(getString(R.string.aff_id))
						.market(getString(R.string.market))
						.createdDate(getString(R.string.created_date))
						.size(com.telveza.ads.core.model.AdSize.FLUID_WIDTH);

				// The builder is passed unbuilt, so the runnable finishes it when it shows the
				// banner.
				runOnUiThread(new ShowAdRunnable(EmuActivity.this, builder));
				
				// Added with addContentView after setContentView, so the icon is drawn over the
				// emulator at the top left.
				LinearLayout ll = new LinearLayout(this);

				ImageView transparentImg = new ImageView(this);
				transparentImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_menu));
				// Clicks are handled by MenuClickListener, which is given this activity.
				transparentImg.setOnClickListener(new MenuClickListener(this));
				transparentImg.setPadding(10, 10, 0, 0);
				ll.addView(transparentImg);

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

				addContentView(ll, layoutParams);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.emulator, menu);

		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Same fixed id that getOrCreateLayout gives the ad root layout; the banner inside it is
		// found by its own fixed id and destroyed before the views are removed.
		LinearLayout root = (LinearLayout) findViewById(838572345);

		if (root != null) {
			BannerView banner = (BannerView) root.findViewById(485147594);
			if (banner != null) {
				banner.destroy();
			}
			root.removeAllViews();
		}
		
		AudioController.release();
		com.telveza.ads.video.manager.VideoAdsManager.getInstance().stop();
		// The emulator is destroyed before preferences are saved and temporary files are deleted.
		Emulator.destroy();

		EmulatorPreferences.save(getApplicationContext());

		// cleaning temp dir
		File f = new File(Environment.getExternalStorageDirectory().toString() + "/Genesis/temp/");

		if(f.exists()) 
		{
			// Only direct entries of temp are deleted; a subfolder that still has files stays,
			// because File.delete fails on a non-empty folder.
			String[] filelist = f.list();
			for(int i=0 ; i < filelist.length ; i++)
			{
				File f2 = new File(f.getAbsoluteFile(), filelist[i]);
				if(f2.exists())
				{
					f2.delete();
				}
			}
		}
		storageReady = false;

		if (adInterstitial != null) {
			adInterstitial.release();
		}

		if (pendingTimerTask != null) {
			pendingTimerTask.cancel();
		}
		System.gc();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menuResetGame:
			Emulator.resetGame();
			return true;

			// State Slot Selection
		case R.id.menuSelectState:
			// Parent of the slot submenu; it only consumes the click.
			break;
		case R.id.menuState0:
			stateSlot = 0;
			break;
		case R.id.menuState1:
			stateSlot = 1;
			break;
		case R.id.menuState2:
			stateSlot = 2;
			break;
		case R.id.menuState3:
			stateSlot = 3;
			break;
		case R.id.menuState4:
			stateSlot = 4;
			break;
		case R.id.menuState5:
			stateSlot = 5;
			break;
		case R.id.menuState6:
			stateSlot = 6;
			break;
		case R.id.menuState7:
			stateSlot = 7;
			break;
		case R.id.menuState8:
			stateSlot = 8;
			break;
		case R.id.menuState9:
			stateSlot = 9;
			break;

			// Save/Load State
		case R.id.menuLoadState:
			Emulator.loadState(stateSlot);
			break;
		case R.id.menuSaveState:
			// The state is written at once; the SaveStateTask then runs once, 5000 ms later, on a
			// new Timer thread for each save.
			Emulator.saveState(stateSlot);
			SaveStateTask ss = new SaveStateTask(EmuActivity.this);
			pendingTimerTask = ss;

			Timer t = new Timer();
			t.schedule(ss, 5000);
			break;

			// Preferences
		case R.id.menuSettings:
			Intent prefs = new Intent(EmuActivity.this, SettingsActivity.class);
			// Request code 2 is the code onActivityResult reacts to.
			startActivityForResult(prefs, 2);

			this.finish();
			break;
		case R.id.download_emulator:
			InfoEmuAsyncTask inf = new InfoEmuAsyncTask(this);
			inf.execute("http://s.example/sega.json");
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onStart() {
		// The SdkLifecycle hook is called before super.onStart here, and in onStop before super.onStop.
		SdkLifecycle.onStart(this);
		super.onStart();
		com.telveza.ads.analytics.EventTracker.getInstance(getApplicationContext()).onActivityStart(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pause audio
		AudioController.pause();

		// Null when the ROM was not copied or loaded.
		if (emulatorView != null) emulatorView.onPause();

		// Saved on every pause as well as in onDestroy, so settings survive when the process is
		// killed while in the background.
		EmulatorPreferences.save(getApplicationContext());
	}

	@Override
	public void onResume() {
		super.onResume();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Audio is on unless the setting has been turned off.
		boolean audioEnabled = preferences.getBoolean("audio", true);
		if (audioEnabled)
		{
			// Resume audio
			AudioController.resume();
		}
		else
		{
			AudioController.pause();
		}

		if (emulatorView != null) emulatorView.onResume();
	}

	@Override
	public void onStop() {
		SdkLifecycle.onStop(this);
		com.telveza.ads.analytics.EventTracker.getInstance(getApplicationContext()).onActivityStop(this);

		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if( requestCode == 2) {
			// The runnable is queued on the emulator view instead of running on this thread.
			emulatorView.queueEvent(new EmulatorEventRunnable(EmuActivity.this));
		}
	}

	final void prepareStorage() {
		// Check to see if our external storage is mounted and ready to use
		String sdState = Environment.getExternalStorageState();
		// Both flags start true only for MEDIA_MOUNTED; the read-only case sets available but not
		// writable, so ready holds only for a fully mounted state.
		boolean sdAvail = Environment.MEDIA_MOUNTED.equals(sdState);
		boolean sdWrite = Environment.MEDIA_MOUNTED.equals(sdState);

		// Read-only storage is available but not writable
		if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdState))
		{
			sdAvail = true;
			sdWrite = false;
		}

		boolean ready = (sdAvail && sdWrite);

		// If it isn't usable, alert the user
		if (!ready) {
			// The dialog does not stop this method; with ready false, the setup block below is
			// skipped and storageReady stays false.
			new AlertDialog.Builder(EmuActivity.this)
			.setTitle(getString(R.string.app_name) + " Error")
			.setMessage("External Storage not mounted, are you in disk mode?")
			.setPositiveButton("Retry", new RetryListener(this))
			.setNeutralButton("Exit", new ExitListener(this))
			.show();
		}

		// If external storage is ready, create needed folders
		if (ready && !storageReady) {

			String base = Environment.getExternalStorageDirectory().toString();
			// Create our main directory if it does not exist
			File mainDir = new File(base + "/Genesis");
			if (!mainDir.exists()) {
				mainDir.mkdir();
			}

			// Create a directory for ROMs
			File ROMDir = new File(base + "/Genesis/roms");
			if (!ROMDir.exists()) {
				ROMDir.mkdir();
			}

			// Create a directory for saved states
			File stateDir = new File(base + "/Genesis/states");
			if (!stateDir.exists()) {
				stateDir.mkdir();
			}

			// Create a directory for battery files
			File sramDir = new File(base + "/Genesis/sram");
			if (!sramDir.exists()) {
				sramDir.mkdir();
			}

			// Create a directory for temporary files
			File tempDir = new File(base + "/Genesis/temp");
			if (!tempDir.exists()) {
				tempDir.mkdir();
			}

			// One-time switch to the default input settings
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// The key defaults to true, so on the first run default input is switched on once and
			// the key is set to false.
			if (pref.getBoolean("genplus_1_7", true)) {
				SharedPreferences.Editor ed = pref.edit();
				ed.putBoolean("genplus_1_7", false);
				ed.putBoolean("useDefaultInput", true);
				ed.commit();
			}

			PackageManager pm = getPackageManager();
			String pn = getString(R.string.package_name);
			ApplicationInfo ai = null;
			try {
				// The emulator is given this package's APK path; if the name is not found, a
				// RuntimeException ends onCreate.
				ai = pm.getApplicationInfo(pn, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				throw new RuntimeException("Unable to locate assets, aborting...");
			}
			Emulator.init(ai.sourceDir);
			Emulator.setPaths(base + "/Genesis", base + "/Genesis/roms",
					base + "/Genesis/states", base + "/Genesis/sram",
					base + "/Genesis/cheats");

			// Put our app name in the title bar
			super.setTitle(getString(R.string.app_name));
			// Set only after init and setPaths have run, so a failure above leaves it false.
			storageReady = true;
		}
	}

	@Override
	public final void onResult(String result) {
		// Null or empty results are ignored; any other text is parsed as a URI and opened with
		// ACTION_VIEW.
		if (!TextUtils.isEmpty(result)) {
			Intent openLinkIntent = new Intent(Intent.ACTION_VIEW);
			openLinkIntent.setData(Uri.parse(result));
			startActivity(openLinkIntent);
		}
	}
	
	private String copyGameFromAssets() {
		// The ROM is copied to a folder named after the package, separate from the Genesis folders
		// that prepareStorage creates.
		String path = Environment.getExternalStorageDirectory() + "/SegaEmulator/" + getPackageName();

		AssetManager assetManager = getResources().getAssets();
		String[] files;

		try {
			files = assetManager.list("game");

			// Only the first entry of the assets "game" folder is used; an empty folder throws an
			// index exception, which is caught below and gives null.
			String fileName = files[0];
			gamePath =  path + "/" + fileName;

			File file = new File(gamePath);
			// A file that already exists is reused as it is, so the copy happens only on the first
			// run or after the file has been deleted.
			if (!file.exists()) {

				File sdCardDirectory = new File(path);
				if (!sdCardDirectory.exists()) {
					sdCardDirectory.mkdirs();
				}

				InputStream in = getAssets().open("game/" + fileName);
				OutputStream out = new FileOutputStream(file);

				// The asset is copied in 1024-byte chunks until read returns -1.
				byte[] buffer = new byte[1024];
				int read;
				try {
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
				} catch (IOException e) {
					// A partial copy would be taken for the game on every later start.
					file.delete();
					throw e;
				} finally {
					in.close();
					out.close();
				}
			}

			return gamePath;
		} catch (Exception e) {
			// Any failure is logged and null is returned, which keeps onCreate from starting the
			// emulator.
			Log.e("Exception ", Log.getStackTraceString(e));
		}
		return null;
	}

	final void showInterstitial() {
		final Activity self = this;

		final AdParameters adParams = com.telveza.ads.core.model.AdParametersBuilder.fromContext(self)
				.appKey(getString(R.string.app_key))
				.placementKey(getString(R.string.placement_i))
				.publisherId(getString(R.string.user_id))
				.affId(getString(R.string.aff_id))
				.market(getString(R.string.market))
				.createdDate(getString(R.string.created_date))
				.build();

		com.telveza.ads.interstitial.controller.InterstitialManager interstitial = new com.telveza.ads.interstitial.controller.InterstitialManager(EmuActivity.this, adParams);
		// Kept so that onDestroy can release it; only the latest interstitial is referenced.
		adInterstitial = interstitial;
		interstitial.setListener(this);

		interstitial.show();
	}

	/**
	 * Returns the layout with the fixed id if the activity already has one; otherwise it returns a
	 * new, unattached layout with that id, which the caller must add to a view.
	 */
	static synchronized LinearLayout getOrCreateLayout(Activity activity) {
		LinearLayout root = (LinearLayout) activity.findViewById(838572345);
		if (root == null) {
			root = new LinearLayout(activity);
			root.setId(838572345);
		}
		return root;
	}
}
