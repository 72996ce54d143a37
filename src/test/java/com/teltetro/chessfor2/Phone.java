package com.teltetro.chessfor2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The start of the app, and the phone's part for the tests. Under Robolectric nothing plays the
 * system: this class starts activities from their intents, creates ServiceGameBT when an activity
 * binds to it or starts it and hands its binder over, runs each started ServiceIO request (its
 * broadcast is then delivered), and runs what the app posts to its main thread.
 * <p>
 * main() starts ActivityFirst, the launcher activity, and prints what the screen shows. It is not
 * one of the tests: the test run only takes classes whose names end in "Test".
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ServiceGameBT> m_gameBT;

    /** A phone whose app process is new: Globals holds no options read earlier. */
    public Phone() {
        try {
            java.lang.reflect.Field options = Globals.class.getDeclaredField("m_gp");
            options.setAccessible(true);
            options.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        org.junit.runner.Result result = JUnitCore.runClasses(Phone.class);
        for (org.junit.runner.notification.Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // Robolectric leaves threads behind that would keep the process alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        Activity first = start(ActivityFirst.class, null);
        System.out.println(first.getTitle());
        for (View v : views(first)) {
            if (v instanceof Button && v.getVisibility() == View.VISIBLE) {
                System.out.println("[" + ((Button) v).getText() + "] "
                        + (v.isEnabled() ? "enabled" : "disabled"));
            }
        }
    }

    /** The running ServiceGameBT; it is created on the first bind or start. */
    ServiceGameBT gameBT() {
        if (m_gameBT == null) {
            m_gameBT = Robolectric.buildService(ServiceGameBT.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, ServiceGameBT.class), m_gameBT.get().onBind(null));
        }
        return m_gameBT.get();
    }

    /** Starts an activity as the system does, and runs what it asks for. */
    <T extends Activity> T start(Class<T> cls, Intent intent) {
        return launch(cls, intent).get();
    }

    /** Starts an activity, and keeps its controller for the rest of its life. */
    <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        gameBT();
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        settle();
        return controller;
    }

    /** Starts the activity the app asked for last. */
    Activity follow() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                    intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs posted work, and started and stopped services, until nothing is pending. */
    void settle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                if (ServiceIO.class.getName().equals(i.getComponent().getClassName())) {
                    Robolectric.buildIntentService(ServiceIO.class, i).create().handleIntent();
                } else if (i.getAction() != null) { // Robolectric also lists the binds here
                    gameBT().onStartCommand(i, 0, 1);
                }
            }
            while (shadowOf(app).getNextStoppedService() != null) {
                busy = true;
                if (m_gameBT != null) {
                    m_gameBT.destroy();
                    m_gameBT = null;
                    gameBT();
                }
            }
        }
    }

    /** Settles until the condition holds, for work that other threads hand to the main thread. */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        settle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            settle();
        }
    }

    /** All views of the activity's window, in layout order. */
    static List<View> views(Activity activity) {
        List<View> all = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), all);
        return all;
    }

    private static void collect(View v, List<View> all) {
        all.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), all);
            }
        }
    }

    /** The view that shows the given text. */
    static TextView withText(Activity activity, CharSequence text) {
        for (View v : views(activity)) {
            if (v instanceof TextView && text.toString().equals(((TextView) v).getText().toString())) {
                return (TextView) v;
            }
        }
        throw new AssertionError("no view shows " + text);
    }
}
