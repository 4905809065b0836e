/*
 * Draws the emulator on an OpenGL ES surface that renders continuously, so the emulator advances
 * one frame each time the GL thread draws. Each draw fills a frame of 16-bit 5-6-5 pixels and a
 * block of sound, sends the sound to AudioController, and copies the pixels into the corner of a
 * fixed texture. The texture is cropped to the frame and drawn letterboxed at the size worked out
 * on each surface change.
 */
package com.calvotor.ultimate.mortal.kombat.el.emulator;

import android.app.Activity;
import android.app.Application;
import android.opengl.GLSurfaceView;

import com.calvotor.ultimate.mortal.kombat.el.utils.AudioController;
import com.droidhits.genesisdroid.Emulator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * Shows the emulator: its renderer runs one emulator frame per draw, uploads it to a texture scaled to the view
 * keeping the aspect, and passes the frame's sound to AudioController.
 */
public class EmulatorView extends GLSurfaceView {

    public EmulatorView(Activity activity, Application application) {
        super(activity);
        setRenderer(new FrameRenderer());
        setRenderMode(RENDERMODE_CONTINUOUSLY);
    }

    /**
     * Runs on the GL thread; its arrays and buffer are reused for every frame.
     */
    private static final class FrameRenderer implements Renderer {
        /** Power-of-two texture holding the WIDTH x HEIGHT frame in its corner. */
        private static final int TEXTURE_SIZE = 512;
        private final short[] video = new short[Emulator.WIDTH * Emulator.HEIGHT];
        private final short[] sound = new short[Emulator.SOUND_SAMPLES];
        /**
         * GL reads texture data from a direct buffer in native byte order, two bytes per pixel.
         */
        private final ShortBuffer pixels = ByteBuffer.allocateDirect(video.length * 2)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        private int x, y, width, height;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            int[] texture = new int[1];
            gl.glGenTextures(1, texture, 0);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            // Null data only allocates the texture; WIDTH and HEIGHT must fit within 512 for the
            // later sub-image upload to succeed.
            gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, TEXTURE_SIZE, TEXTURE_SIZE, 0, GL10.GL_RGB,
                    GL10.GL_UNSIGNED_SHORT_5_6_5, null);
            // Crop to the frame, flipped so its first row shows at the top.
            ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES,
                    new int[] {0, Emulator.HEIGHT, Emulator.WIDTH, -Emulator.HEIGHT}, 0);
            gl.glEnable(GL10.GL_TEXTURE_2D);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int w, int h) {
            gl.glViewport(0, 0, w, h);
            // Largest size that keeps the frame's aspect: on a 1000x400 surface with a frame twice
            // as wide as tall, width = min(1000, 800) = 800 and height = 400, giving x = 100 and y
            // = 0. Integer division rounds down.
            width = Math.min(w, h * Emulator.WIDTH / Emulator.HEIGHT);
            height = width * Emulator.HEIGHT / Emulator.WIDTH;
            x = (w - width) / 2;
            y = (h - height) / 2;
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // runFrame fills video and sound and returns how many samples are valid; the write
            // drops them unless the track is playing.
            int samples = Emulator.runFrame(video, sound);
            AudioController.write(sound, samples);
            // clear resets the position so put starts at 0, and the position is set back to 0
            // after put so GL reads from the first pixel.
            pixels.clear();
            pixels.put(video).position(0);
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, Emulator.WIDTH, Emulator.HEIGHT, GL10.GL_RGB,
                    GL10.GL_UNSIGNED_SHORT_5_6_5, pixels);
            ((GL11Ext) gl).glDrawTexiOES(x, y, 0, width, height);
        }
    }
}
