package com.calvotor.ultimate.mortal.kombat.el.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calvotor.ultimate.mortal.kombat.el.activities.EmuActivity;
import com.telveza.adserver.AdServer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The launcher's Robolectric run: starts the ad server stand-in, builds the app's activity from the real manifest,
 * performs the given actions and prints what a person would see after each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherRun {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private AdServer server;
    private int requestsSeen;
    private int toastsSeen;

    @Test
    public void run() throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(System.getProperty("launcher.args", "").split("\u0000")));
        args.removeIf(String::isEmpty);
        Path data = AdServer.DEFAULT_DATA;
        String png = "target/screen.png";
        Class<? extends Activity> first = EmuActivity.class;
        List<String> actions = new ArrayList<>();
        for (Iterator<String> it = args.iterator(); it.hasNext(); ) {
            String arg = it.next();
            if (arg.equals("--data")) {
                data = Paths.get(it.next());
            } else if (arg.equals("--png")) {
                png = it.next();
            } else if (arg.equals("--example")) {
                first = Class.forName(getClass().getPackage().getName() + ".ExampleActivity").asSubclass(Activity.class);
            } else {
                actions.add(arg);
            }
        }
        Security.addProvider(new BouncyCastleProvider());
        // Frames advance with the clock, so a repeating animation cannot hold the looper.
        ShadowChoreographer.setPaused(true);
        server = AdServer.start(data);
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            push(Robolectric.buildActivity(first).create().start().resume().visible());
            settle(1500);
            report("start");
            for (int i = 0; i < actions.size(); i++) {
                String action = actions.get(i);
                Activity top = top();
                if (action.equals("back")) {
                    top.onBackPressed();
                } else if (action.equals("wait")) {
                    action += " " + actions.get(++i);
                    settle(Long.parseLong(actions.get(i)));
                } else if (action.equals("click")) {
                    action += " " + actions.get(++i);
                    View view = find(top.getWindow().getDecorView(), actions.get(i));
                    if (view == null) {
                        throw new IllegalArgumentException("no view " + actions.get(i));
                    }
                    view.performClick();
                } else {
                    int id = top.getResources().getIdentifier(action, "id", top.getPackageName());
                    if (id == 0) {
                        throw new IllegalArgumentException("no menu item " + action);
                    }
                    shadowOf(top).clickMenuItem(id);
                    top.closeOptionsMenu();
                }
                settle(1500);
                report(action);
            }
            writePng(png);
        } finally {
            server.stop();
        }
    }

    private void push(ActivityController<? extends Activity> controller) {
        stack.push(controller);
    }

    private Activity top() {
        if (stack.isEmpty()) {
            throw new IllegalStateException("no activity is running");
        }
        return stack.peek().get();
    }

    /** Runs the main looper in step with real time, so timers and background threads go on too. */
    private void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            hostStep();
        }
    }

    /** The host's part between steps: start the activities asked for, end the finished ones. */
    private void hostStep() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("intent started: " + intent + (intent.getExtras() != null ? " extras " + intent.getExtras() : ""));
            ComponentName component = intent.getComponent();
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                try {
                    Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
                    if (!stack.isEmpty()) {
                        stack.peek().pause().stop();
                    }
                    push(Robolectric.buildActivity(cls, intent).create().start().resume().visible());
                } catch (ClassNotFoundException e) {
                    System.out.println("  no such activity: " + component.getClassName());
                }
            }
        }
        for (Iterator<ActivityController<? extends Activity>> it = stack.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> controller = it.next();
            if (controller.get().isFinishing()) {
                System.out.println("activity finished: " + controller.get().getClass().getSimpleName());
                boolean wasTop = stack.peek() == controller;
                it.remove();
                // Only the top one is still resumed; the ones under it were stopped when they were covered.
                (wasTop ? controller.pause().stop() : controller).destroy();
                if (wasTop && !stack.isEmpty()) {
                    stack.peek().restart().resume();
                }
            }
        }
    }

    private void report(String action) {
        System.out.println("=== after " + action);
        System.out.println(stack.isEmpty() ? "no activity on top (the app is closed)"
                : "activity on top: " + top().getClass().getName() + " title=\"" + top().getTitle() + "\"");
        // Every window on screen, bottom to top: activities, dialogs, the options menu panel.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View window : windows) {
            if (window.isShown()) {
                System.out.println("window " + ((WindowManager.LayoutParams) window.getLayoutParams()).getTitle() + ":");
                printView(window, "  ");
            }
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<AdServer.Request> requests = server.requests();
        for (; requestsSeen < requests.size(); requestsSeen++) {
            System.out.println("ad server received: " + requests.get(requestsSeen));
        }
    }

    private static void printView(View view, String indent) {
        if (view.getVisibility() == View.GONE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            line.append(" id=").append(idName(view));
        }
        line.append(" ").append(view.getWidth()).append("x").append(view.getHeight());
        if (view.getVisibility() != View.VISIBLE) {
            line.append(" INVISIBLE");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append("\"");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printView(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String idName(View view) {
        int packageId = view.getId() >>> 24;
        return packageId == 0x7f || packageId == 0x01
                ? view.getResources().getResourceEntryName(view.getId()) : String.valueOf(view.getId());
    }

    /** A view by its id name or number, or else the first of that class name. */
    private static View find(View view, String key) {
        if (view.getId() != View.NO_ID && (idName(view).equals(key) || String.valueOf(view.getId()).equals(key))) {
            return view;
        }
        if (view.getClass().getSimpleName().equals(key) && view.getVisibility() == View.VISIBLE) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void writePng(String path) throws Exception {
        View root = stack.isEmpty() ? null : top().getWindow().getDecorView().getRootView();
        if (root == null || root.getWidth() == 0) {
            System.out.println("no window to write");
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(path).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window written to " + file);
    }
}
