package com.calvotor.ultimate.mortal.kombat.el.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: does the host's part for the app under Robolectric, outside the test suite.
 * Usage: Launcher [--data DIR] [--png FILE] [--storage STATE] [--example] [action ...]
 * Actions: a menu item id name (menuState3, menuSaveState ...), click VIEW, back, wait MS, launch, storage STATE,
 * link URL.
 */
public class Launcher {

    public static void main(String[] args) {
        System.setProperty("launcher.args", String.join("\u0000", args));
        Result result = new JUnitCore().run(Request.method(LauncherRun.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
