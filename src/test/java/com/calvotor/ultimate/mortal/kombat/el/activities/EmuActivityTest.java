/*
 * Robolectric tests of EmuActivity's startup, menu actions, settings, lifecycle and storage
 * handling. Ad and link traffic goes to a local ad server that is started once for the class from
 * a copy of the default data. Before each test the SDK is reset, external storage is mounted and
 * recorded requests are cleared; tearDown finishes the SDK's threads. Emulator progress is checked
 * through saved state files, whose leading long is compared with the frames run, and asynchronous
 * work is awaited with idleUntil on server requests.
 */
package com.calvotor.ultimate.mortal.kombat.el.activities;

import static com.telveza.ads.net.ServerFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.calvotor.ultimate.mortal.kombat.el.R;
import com.calvotor.ultimate.mortal.kombat.el.emulator.EmulatorView;
import com.calvotor.ultimate.mortal.kombat.el.utils.AudioController;
import com.droidhits.genesisdroid.Emulator;
import com.telveza.ads.net.ServerFixture;
import com.telveza.ads.searchbox.widget.SdkThreads;
import com.telveza.ads.video.manager.VideoAdsManager;
import com.telveza.adserver.AdServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** What EmuActivity does, run as the app runs it, against the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EmuActivityTest {
    /**
     * Copy of the server's default data shared by all tests; one test edits a file in it and
     * restores it afterwards.
     */
    private static Path data;
    private static AdServer server;
    private File ext;
    /**
     * Path where the activity is expected to copy its ROM, built from the app's package name under
     * external storage.
     */
    private File rom;

    @BeforeClass
    public static void startServer() throws Exception {
        data = ServerFixture.copyDefaultData();
        server = ServerFixture.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Clears SDK state left by the previous test before this test's storage and request setup.
        ServerFixture.resetSdk();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ext = Environment.getExternalStorageDirectory();
        rom = new File(ext, "SegaEmulator/" + RuntimeEnvironment.getApplication().getPackageName() + "/rom.bin");
        server.clearRequests();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Stops the SDK's background threads so none carry into the next test; it may block, hence
        // InterruptedException.
        SdkThreads.finish();
    }

    private static ActivityController<EmuActivity> launch() {
        // setup drives the activity through create, start and resume and makes its window visible.
        return Robolectric.buildActivity(EmuActivity.class).setup();
    }

    private static boolean requested(String name, String value) {
        // True when any recorded request carries that parameter value; calling equals on value
        // means a missing parameter never matches.
        return server.requests().stream().anyMatch(r -> value.equals(r.param(name)));
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        // Searches depth-first with children in order, so the first match wins; a view that is not
        // a group ends the loop at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Frames the emulator holds now, read back from a state written to slot 8. */
    private long frames() throws Exception {
        // saveState returns 0 on success; slot 8 is used only as a scratch slot for this
        // read-back.
        assertEquals(0, Emulator.saveState(8));
        return readState(8);
    }

    private long readState(int slot) throws Exception {
        // State files are named rom.gs plus the slot number under the states folder, so slot 3 is
        // rom.gs3.
        try (DataInputStream in = new DataInputStream(new FileInputStream(new File(ext, "Genesis/states/rom.gs" + slot)))) {
            return in.readLong();
        }
    }

    private static void runFrames(int n) {
        for (int i = 0; i < n; i++) {
            // Fresh buffers are passed each frame and never read; only the frame count matters to
            // these tests.
            Emulator.runFrame(new short[Emulator.WIDTH * Emulator.HEIGHT], new short[Emulator.SOUND_SAMPLES]);
        }
    }

    /**
     * Intents are kept across calls because getNextStartedActivity hands each intent out only
     * once.
     */
    private final List<Intent> opened = new ArrayList<>();

    /** Every activity the app started so far (the video ad may open its media file too). */
    private List<Intent> opened(EmuActivity a) {
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            opened.add(i);
        }
        return opened;
    }

    private static AudioTrack track() {
        // Reads AudioController's private static track, which is null once released.
        return ReflectionHelpers.getStaticField(AudioController.class, "track");
    }

    @Test
    public void launchCopiesRomOnceTracksOpensAndAlternatesAds() throws Exception {
        ActivityController<EmuActivity> c = launch();
        // The first launch copies a 512-byte ROM.
        assertEquals(512, rom.length());
        for (String dir : new String[] {"roms", "states", "sram", "temp"}) {
            assertTrue(dir, new File(ext, "Genesis/" + dir).isDirectory());
        }
        View content = c.get().findViewById(android.R.id.content);
        assertNotNull(find(content, EmulatorView.class));
        assertNotNull(find(content, ImageView.class));
        assertNotNull(c.get().findViewById(485147594));
        // The first launch must send the open_0 event, a cv event and a vast request.
        idleUntil(() -> requested("event", "open_0") && requested("event", "cv") && requested("request_type", "vast"));
        c.pause().stop().destroy();
        // Appends 513 bytes to reach 1025 (0x401); the length still being 0x401 after three
        // relaunches shows they do not copy the ROM again.
        Files.write(rom.toPath(), new byte[0x200 + 1], java.nio.file.StandardOpenOption.APPEND);
        // Three more launches send open_1 to open_3, between them request an interstitial, and
        // bring count_start to 4.
        for (int n = 1; n <= 3; n++) {
            server.clearRequests();
            c = launch();
            String open = "open_" + n;
            idleUntil(() -> requested("event", open));
            c.pause().stop().destroy();
        }
        assertEquals(0x401, rom.length());
        assertTrue(requested("request_type", "interstitial"));
        assertTrue(requested("event", "cv"));
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(c.get()).getInt("count_start", 0));
    }

    @Test
    public void menuIconOpensOptionsMenuAndResetGameResets() throws Exception {
        EmuActivity a = launch().get();
        find(a.findViewById(android.R.id.content), ImageView.class).performClick();
        // Reaches the options menu the icon opened through the window's hidden getPanelState,
        // where feature 0 is the options panel.
        Object panel = ReflectionHelpers.callInstanceMethod(a.getWindow(), "getPanelState",
                from(int.class, 0), from(boolean.class, false));
        android.view.Menu menu = ReflectionHelpers.getField(panel, "menu");
        assertNotNull(menu.findItem(R.id.menuResetGame));
        runFrames(3);
        // Three frames give a saved count of 3, so the reset must bring it back to 0.
        assertEquals(3, frames());
        assertTrue(shadowOf(a).clickMenuItem(R.id.menuResetGame));
        assertEquals(0, frames());
    }

    @Test
    public void saveStateWritesChosenSlotAndShowsInterstitialFiveSecondsLater() throws Exception {
        EmuActivity a = launch().get();
        idleUntil(() -> requested("request_type", "vast"));
        runFrames(2);
        shadowOf(a).clickMenuItem(R.id.menuState3);
        // Taken after slot 3 is chosen and just before saving, so the gap checked below is
        // measured from the save.
        long saved = System.currentTimeMillis();
        shadowOf(a).clickMenuItem(R.id.menuSaveState);
        // Two frames were run, so slot 3 holds 2, and slot 0 stays unwritten.
        assertEquals(2, readState(3));
        assertFalse(new File(ext, "Genesis/states/rom.gs0").exists());
        idleUntil(() -> requested("request_type", "interstitial"));
        // The interstitial request comes no sooner than 5000 ms after the save.
        assertTrue(System.currentTimeMillis() - saved >= 5000);
    }

    @Test
    public void loadStateReadsChosenSlotAndUnsavedSlotIsReportedNotThrown() throws Exception {
        EmuActivity a = launch().get();
        runFrames(3);
        // Saves 3 frames to slot 5 directly, and two more frames then make the running count 5
        // before the menu load.
        assertEquals(0, Emulator.saveState(5));
        runFrames(2);
        shadowOf(a).clickMenuItem(R.id.menuState5);
        shadowOf(a).clickMenuItem(R.id.menuLoadState);
        assertEquals(3, frames());
        shadowOf(a).clickMenuItem(R.id.menuState9);
        shadowOf(a).clickMenuItem(R.id.menuLoadState);
        // Slot 9 was never saved: loadState returns -2, and the menu load leaves the count at 3
        // instead of throwing.
        assertEquals(-2, Emulator.loadState(9));
        assertEquals(3, frames());
    }

    @Test
    public void settingsPersistAutosaveSlot10LoadsAndAudioOffStaysPaused() throws Exception {
        EmuActivity a = launch().get();
        shadowOf(a).clickMenuItem(R.id.menuSettings);
        // Settings is started for a result, and the emulator activity finishes itself.
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(a.isFinishing());
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertTrue(((CheckBox) s.findViewById(R.id.audio)).isChecked());
        // Each click toggles its checkbox, turning audio off and autosave on; a new
        // SettingsActivity reads both back.
        s.findViewById(R.id.audio).performClick();
        s.findViewById(R.id.enableAutosave).performClick();
        s = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertFalse(((CheckBox) s.findViewById(R.id.audio)).isChecked());
        assertTrue(((CheckBox) s.findViewById(R.id.enableAutosave)).isChecked());
        assertFalse(((CheckBox) s.findViewById(R.id.useGameGenie)).isChecked());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(s);
        assertFalse(prefs.getBoolean("audio", true));
        // This launch takes the autosave setting; its end saves slot 10, which the next launch loads.
        ActivityController<EmuActivity> c = launch();
        runFrames(4);
        c.pause().stop().destroy();
        // Destroying with autosave on writes slot 10, which holds the 4 frames run.
        assertEquals(4, readState(10));
        c = launch();
        // The next launch loads slot 10 and so resumes at 4 frames.
        assertEquals(4, frames());
        // With audio off, the track is absent or not playing, both after launch and after a pause
        // and resume.
        assertTrue(track() == null || track().getPlayState() != AudioTrack.PLAYSTATE_PLAYING);
        c.pause().resume();
        assertTrue(track() == null || track().getPlayState() != AudioTrack.PLAYSTATE_PLAYING);
        c.pause().stop().destroy();
        // With Game Genie on, slot 10 is not loaded.
        prefs.edit().putBoolean("useGameGenie", true).commit();
        launch();
        assertEquals(0, frames());
    }

    @Test
    public void downloadEmulatorOpensTheLinkOfSegaJsonAndAnEmptyLinkNothing() throws Exception {
        EmuActivity a = launch().get();
        shadowOf(a).clickMenuItem(R.id.download_emulator);
        // Waits for an ACTION_VIEW market intent to the link read from the served JSON file.
        idleUntil(() -> opened(a).stream().anyMatch(i -> Intent.ACTION_VIEW.equals(i.getAction())
                && "market://details?id=com.example.genesis".equals(i.getDataString())));
        assertTrue(server.requests().stream().anyMatch(r -> r.host().equals("s.example") && r.path().equals("/sega.json")));
        Path sega = data.resolve("sega.json");
        byte[] old = Files.readAllBytes(sega);
        // Swaps in a file with an empty link; the finally block writes the original bytes back for
        // later tests.
        Files.write(sega, "{\"link\":\"\"}".getBytes());
        try {
            server.clearRequests();
            opened.clear();
            shadowOf(a).clickMenuItem(R.id.download_emulator);
            idleUntil(() -> server.requests().stream().anyMatch(r -> r.path().equals("/sega.json")));
            // The sleep lets the fetch finish off the main thread, and idling then runs any posted
            // result before the check that no market intent opened.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(opened(a).stream().noneMatch(i -> i.getDataString().startsWith("market:")));
        } finally {
            Files.write(sega, old);
        }
    }

    @Test
    public void storageNotMountedShowsDialogRetryPreparesAgainExitFinishes() throws Exception {
        // Launching with storage unmounted shows a dialog and creates no folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        EmuActivity a = launch().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(new File(ext, "Genesis/states").exists());
        // Retrying while storage is still unmounted creates nothing and shows a new dialog, which
        // is fetched next.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(ext, "Genesis/states").exists());
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Retrying after mounting creates the folders and keeps the activity running.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(ext, "Genesis/states").isDirectory());
        assertFalse(a.isFinishing());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // Read-only storage counts as unusable too, and the neutral button finishes the activity.
        a.prepareStorage();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void pauseResumeDestroyDriveAudioSaveSettingsAndRelease() throws Exception {
        ActivityController<EmuActivity> c = launch();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track().getPlayState());
        // Setting the static field and then pausing shows that pause writes the settings to
        // preferences.
        com.calvotor.ultimate.mortal.kombat.el.preferences.EmulatorPreferences.useGameGenie = true;
        c.pause();
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track().getPlayState());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(c.get()).getBoolean("useGameGenie", false));
        c.resume();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track().getPlayState());
        File temp = new File(ext, "Genesis/temp/scratch");
        assertTrue(temp.createNewFile());
        c.pause().stop().destroy();
        // After destroy, files in the temp folder are gone, the audio track is released, saveState
        // returns -1, and VideoAdsManager.show throws IllegalStateException.
        assertFalse(temp.exists());
        assertNull(track());
        assertEquals(-1, Emulator.saveState(0));
        assertThrows(IllegalStateException.class, () -> VideoAdsManager.getInstance().show());
    }

    @Test
    public void aFileThatIsNotARomGivesNoEmulatorViewAndNoCrash() throws Exception {
        rom.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(rom)) {
            // Writes 512 zero bytes at the ROM path before launch, so the activity finds a file
            // that is not a ROM.
            out.write(new byte[0x200]);
        }
        ActivityController<EmuActivity> c = launch();
        assertNull(find(c.get().findViewById(android.R.id.content), EmulatorView.class));
        // Lifecycle calls must not crash when there is no emulator view.
        c.pause().resume().pause().stop().destroy();
    }
}
