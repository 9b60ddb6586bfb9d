/*
 * Launches the app the way the launcher does and hands tests the carousel's parts. waitFor polls
 * in real time, idling the main looper between 10 ms sleeps so work posted by the app's threads
 * runs, while idleFor only advances the looper's clock. page and selectedDot read the screen back
 * from the view tree.
 */
package com.fenvozo.livestore.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The app started as Android starts it, by its launcher activity, and what its screen shows. */
class RunningApp {
    final MainActivity activity;
    final TmdbFilmes carousel;
    final ViewPager pager;
    final LinearLayout dots;
    final Button trailerButton;

    /** Starts the manifest's launcher activity, which must be MainActivity, with TMDB's API at apiUrl. */
    RunningApp(String apiUrl) {
        // System properties are JVM-wide, so each RunningApp replaces the address the previous one
        // set; it is set before setup, so it is already in place at onCreate.
        System.setProperty("tmdb.api.url", apiUrl);
        // This returns null when the manifest names no launcher activity, and
        // launch.getComponent() below then throws.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.fenvozo.livestore");
        try {
            // setup() takes the activity through create, start, resume and visible; the cast fails
            // with ClassCastException if the launcher is not MainActivity.
            activity = (MainActivity) Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        carousel = (TmdbFilmes) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        pager = (ViewPager) carousel.getChildAt(0);
        dots = (LinearLayout) carousel.getChildAt(1);
        trailerButton = (Button) carousel.getChildAt(2);
    }

    /** Runs the main looper while the app's threads work, for at most 10 s; false on time-out. */
    static boolean waitFor(BooleanSupplier done) {
        return waitFor(done, 10_000);
    }

    static boolean waitFor(BooleanSupplier done, long millis) {
        long end = System.nanoTime() + millis * 1_000_000;
        while (System.nanoTime() < end) {
            // idle() runs only tasks already due on the looper's clock, which it does not move, so
            // delayed tasks stay pending.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }

    boolean waitForCarousel() {
        return waitFor(() -> pager.getAdapter() != null);
    }

    boolean waitForToast(String text) {
        return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    Intent waitForStartedActivity() {
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent; getNextStartedActivity removes it
        // from the queue, and null comes back if none starts within 10 s.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** A finger down (or up) in the middle of the screen. */
    void touch(int action) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                carousel.getWidth() / 2f, carousel.getHeight() / 2f, 0));
    }

    static void idleFor(long millis) {
        // Advances the paused looper's clock by millis and runs each task due in that span, with
        // no real waiting, so the app's worker threads are not awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    int selectedDot() {
        for (int i = 0; i < dots.getChildCount(); i++) {
            // Each dot's background is cast to GradientDrawable; the first white one wins, and -1
            // means no dot is white.
            GradientDrawable dot = (GradientDrawable) dots.getChildAt(i).getBackground();
            if (dot.getColor().getDefaultColor() == Color.WHITE) return i;
        }
        return -1;
    }

    /**
     * The page the app builds for a film, as "title | info | genres | overview | N photos". Its
     * TextViews are read in order; the photos are the ImageViews beside backdrop and poster.
     */
    String page(int position) {
        View page = (View) pager.getAdapter().instantiateItem(new FrameLayout(activity), position);
        List<String> texts = new ArrayList<>();
        int[] images = new int[1];
        collect(page, texts, images);
        // Texts come in layout order: title, info, any genre chips, then the overview last. For
        // Órbita that is five texts and the genres "Ficção científica, Drama"; with no genres,
        // subList(2, 2) joins to an empty string.
        String genres = String.join(", ", texts.subList(2, texts.size() - 1));
        return texts.get(0) + " | " + texts.get(1) + " | " + genres + " | " + texts.get(texts.size() - 1)
                + " | " + (images[0] - 2) + " photos";
    }

    private static void collect(View view, List<String> texts, int[] images) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ImageView) images[0]++;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, images);
            }
        }
    }
}
