package com.calvotor.ultimate.mortal.kombat.el.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;
import android.widget.Toast;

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
import org.robolectric.shadows.ShadowDialog;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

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
        String storage = Environment.MEDIA_MOUNTED;
        Class<? extends Activity> first = null;
        List<String> actions = new ArrayList<>();
        for (Iterator<String> it = args.iterator(); it.hasNext(); ) {
            String arg = it.next();
            if (arg.equals("--data")) {
                data = Paths.get(it.next());
            } else if (arg.equals("--png")) {
                png = it.next();
            } else if (arg.equals("--storage")) {
                storage = it.next();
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
            ShadowEnvironment.setExternalStorageState(storage);
            if (first == null) {
                launch();
            } else {
                push(Robolectric.buildActivity(first).create().start().resume().visible());
            }
            settle(1500);
            report("start");
            for (int i = 0; i < actions.size(); i++) {
                String action = actions.get(i);
                if (action.equals("launch")) {
                    launch();
                } else if (action.equals("storage")) {
                    action += " " + actions.get(++i);
                    ShadowEnvironment.setExternalStorageState(actions.get(i));
                } else if (action.equals("back")) {
                    back();
                } else if (action.equals("wait")) {
                    action += " " + actions.get(++i);
                    settle(Long.parseLong(actions.get(i)));
                } else if (action.equals("click")) {
                    action += " " + actions.get(++i);
                    click(actions.get(i));
                } else if (action.equals("link")) {
                    action += " " + actions.get(++i);
                    link(actions.get(i));
                } else {
                    Activity top = top();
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

    /**
     * A tap on the app's icon: the activities still open are finished, then the manifest's launcher activity starts.
     * Preferences and files stay, as the app's data does between launches.
     */
    private void launch() throws ClassNotFoundException {
        boolean wasTop = true;
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> controller = stack.pop();
            controller.get().finish();
            end(controller, wasTop);
            wasTop = false;
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        push(Robolectric.buildActivity(cls, intent).create().start().resume().visible());
    }

    /** The back key, on the window on top: a dialog is cancelled, the options panel closed, else the activity's. */
    private void back() {
        View window = topWindow();
        Dialog dialog = dialogOf(window);
        if (dialog != null) {
            dialog.cancel();
        } else if (window != top().getWindow().getDecorView()) {
            top().closeOptionsMenu();
        } else {
            top().onBackPressed();
        }
    }

    /** A tap on a view of the window on top: by id name or number, else class name, else text. */
    private void click(String key) {
        View root = topWindow();
        View view = find(root, v -> v.getId() != View.NO_ID && (idName(v).equals(key) || String.valueOf(v.getId()).equals(key)));
        view = view != null ? view : find(root, v -> v.getClass().getSimpleName().equals(key));
        view = view != null ? view : find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(key));
        if (view == null) {
            throw new IllegalArgumentException("no view " + key);
        }
        // The tap goes to the first clickable view from there up, or to the item of a list or grid it is in.
        while (true) {
            ViewParent parent = view.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            if (view.isClickable() || !(parent instanceof View)) {
                view.performClick();
                return;
            }
            view = (View) parent;
        }
    }

    /**
     * A tapped link in the first shown WebView of the window on top, as the engine hands it on: the client may take
     * it, else the page loads; a page that loads is started and finished.
     */
    private void link(final String url) {
        WebView web = (WebView) find(topWindow(), v -> v instanceof WebView);
        if (web == null) {
            throw new IllegalArgumentException("no web view");
        }
        WebViewClient client = web.getWebViewClient();
        String before = shadowOf(web).getLastLoadedUrl();
        String loaded = url;
        if (client.shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        })) {
            loaded = shadowOf(web).getLastLoadedUrl();
            // By reference, so that loading the same address again still counts as a load.
            loaded = loaded != before ? loaded : null;
        }
        if (loaded != null) {
            client.onPageStarted(web, loaded, null);
            client.onPageFinished(web, loaded);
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

    /** Runs the main looper for that long in steps of real time, so timers and background threads go on too. */
    private void settle(long millis) throws InterruptedException {
        for (long step = 0; step < millis; step += 20) {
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
            System.out.println("intent started: Intent { " + intent.toShortString(false, true, false, false) + " }"
                    + (intent.getExtras() != null ? " extras " + intent.getExtras() : ""));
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
                boolean wasTop = stack.peek() == controller;
                it.remove();
                end(controller, wasTop);
                if (wasTop && !stack.isEmpty()) {
                    stack.peek().restart().resume();
                }
            }
        }
    }

    /** Ends a finished activity. Only the top one is still resumed; the ones under it were stopped when covered. */
    private static void end(ActivityController<? extends Activity> controller, boolean wasTop) {
        System.out.println("activity finished: " + controller.get().getClass().getSimpleName());
        (wasTop ? controller.pause().stop() : controller).destroy();
    }

    private void report(String action) {
        System.out.println("=== after " + action);
        System.out.println(stack.isEmpty() ? "no activity on top (the app is closed)"
                : "activity on top: " + top().getClass().getName() + " title=\"" + top().getTitle() + "\"");
        for (View window : stack.isEmpty() ? Collections.<View>emptyList() : windowsInOrder()) {
            System.out.println("window (" + new String[] {"activity", "panel", "dialog"}[layer(window)] + ") "
                    + ((WindowManager.LayoutParams) window.getLayoutParams()).getTitle() + ":");
            printView(window, "  ");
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
        if (view instanceof Checkable) {
            line.append(((Checkable) view).isChecked() ? " checked" : " unchecked");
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

    /** The window on top: the top activity's shown dialog, else its options panel, else its own. */
    private View topWindow() {
        List<View> windows = windowsInOrder();
        return windows.isEmpty() ? top().getWindow().getDecorView() : windows.get(windows.size() - 1);
    }

    /** The windows on screen, bottom to top: the top activity's own, then its panels, then its dialogs. */
    private List<View> windowsInOrder() {
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        List<View> ordered = new ArrayList<>();
        View decor = top().getWindow().getDecorView();
        for (View window : windows) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            // Dialogs share the activity's token, its panels are attached to its window.
            if ((params.token == ((WindowManager.LayoutParams) decor.getLayoutParams()).token
                    || params.token == decor.getWindowToken()) && window.isShown()) {
                ordered.add(window);
            }
        }
        // Stable: windows of one layer stay in the order they were added.
        ordered.sort(Comparator.comparingInt(LauncherRun::layer));
        return ordered;
    }

    /** 0 for an activity's own window, 1 for a panel attached to it, 2 for a dialog. */
    private static int layer(View window) {
        int type = ((WindowManager.LayoutParams) window.getLayoutParams()).type;
        return type == WindowManager.LayoutParams.TYPE_APPLICATION ? 2 : type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW ? 1 : 0;
    }

    private static Dialog dialogOf(View window) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow().getDecorView() == window) {
                return dialog;
            }
        }
        return null;
    }

    /** The first shown view that matches. */
    private static View find(View view, Predicate<View> matches) {
        if (!view.isShown()) {
            return null;
        }
        if (matches.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void writePng(String path) throws Exception {
        View root = stack.isEmpty() ? null : topWindow();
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
