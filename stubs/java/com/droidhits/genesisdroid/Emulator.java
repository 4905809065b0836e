// Stand-in for the native Genesis emulator core: checks the ROM header, keeps one state file per ROM and slot (slot 10 autosaved on destroy), emulates no CPU (frames stay black, sound silent).
package com.droidhits.genesisdroid;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class Emulator {
    public static final int WIDTH = 320;
    public static final int HEIGHT = 224;
    /** 44100 Hz stereo at 60 frames a second. */
    public static final int SOUND_SAMPLES = 1470;

    private static String statesPath;
    private static String romName;
    private static long frames;
    private static final Map<String, Boolean> options = new HashMap<String, Boolean>();

    private Emulator() {
    }

    public static synchronized void init(String apkPath) {
        romName = null;
        frames = 0;
    }

    public static synchronized void setPaths(String base, String roms, String states, String sram, String cheats) {
        statesPath = states;
    }

    /** 0 when the file is readable and carries "SEGA" at 0x100, -1 when unreadable, -2 when not a Genesis ROM. */
    public static synchronized int loadRom(String path) {
        byte[] header = new byte[0x104];
        try (InputStream in = new FileInputStream(path)) {
            int n = 0;
            for (int r; n < header.length && (r = in.read(header, n, header.length - n)) != -1; n += r) {
            }
            if (n < header.length || !"SEGA".equals(new String(header, 0x100, 4, "US-ASCII"))) {
                return -2;
            }
        } catch (IOException e) {
            return -1;
        }
        String name = new File(path).getName();
        romName = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        frames = 0;
        return 0;
    }

    /** 0 when read, -1 without a ROM or states path, -2 when the slot was never saved, -3 on a read error. */
    public static synchronized int loadState(int slot) {
        File f = stateFile(slot);
        if (f == null) {
            return -1;
        }
        if (!f.exists()) {
            return -2;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            frames = in.readLong();
            return 0;
        } catch (IOException e) {
            return -3;
        }
    }

    /** 0 when written, -1 without a ROM or states path, -3 on a write error. */
    public static synchronized int saveState(int slot) {
        File f = stateFile(slot);
        if (f == null) {
            return -1;
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            out.writeLong(frames);
            return 0;
        } catch (IOException e) {
            return -3;
        }
    }

    public static synchronized void resetGame() {
        frames = 0;
    }

    /** Saves the autosave slot 10 first when the enableAutosave option is on. */
    public static synchronized void destroy() {
        if (Boolean.TRUE.equals(options.get("enableAutosave"))) {
            saveState(10);
        }
        romName = null;
        frames = 0;
    }

    public static synchronized void setOption(String name, boolean value) {
        options.put(name, value);
    }

    /** Runs one frame into video (RGB565, WIDTH x HEIGHT) and returns the sound samples written to sound. */
    public static synchronized int runFrame(short[] video, short[] sound) {
        if (romName == null) {
            return 0;
        }
        frames++;
        Arrays.fill(video, (short) 0);
        if (Boolean.FALSE.equals(options.get("audio"))) {
            return 0;
        }
        Arrays.fill(sound, 0, SOUND_SAMPLES, (short) 0);
        return SOUND_SAMPLES;
    }

    private static File stateFile(int slot) {
        return romName == null || statesPath == null ? null : new File(statesPath, romName + ".gs" + slot);
    }
}
