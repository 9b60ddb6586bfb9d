/*
 * Asserts nothing; it feeds each step through RunningApp and has show print the screen. show also
 * does what Android would do with the app's trailer intents, building TrailerActivity from the
 * first one and handing later ones to that same instance.
 */
package com.fenvozo.livestore.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import tmdbstub.TmdbStub;

/**
 * Starts the app under Robolectric, its host on these machines, with the TMDB stand-in serving the
 * catalogue -Dcatalogue (stubs/catalogue.json), and prints its screen after each step of -Dsteps:
 * left, right, center, enter, click (the trailer button), touch, release, wait (4 s).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private RunningApp app;
    private ActivityController<TrailerActivity> trailer;
    /**
     * The last toast printed, so a toast that stays the latest, or comes again with the same text,
     * is not printed twice in a row.
     */
    private String lastToast;

    @Test
    public void start() throws Exception {
        TmdbStub tmdb = new TmdbStub(Path.of(System.getProperty("catalogue", "stubs/catalogue.json")));
        System.out.println("TMDB stand-in at " + tmdb.url());
        app = new RunningApp(tmdb.url());
        // Waits up to 10 s for either an adapter or any toast; on time-out the start screen is
        // printed anyway.
        RunningApp.waitFor(() -> app.pager.getAdapter() != null || ShadowToast.getTextOfLatestToast() != null);
        show("start");
        // An empty -Dsteps splits to one empty string; it and any unknown name hit default, which
        // skips both the pause and the print.
        for (String step : System.getProperty("steps", "").split(",")) {
            switch (step.trim()) {
                case "left": app.key(KeyEvent.KEYCODE_DPAD_LEFT); break;
                case "right": app.key(KeyEvent.KEYCODE_DPAD_RIGHT); break;
                case "center": app.key(KeyEvent.KEYCODE_DPAD_CENTER); break;
                case "enter": app.key(KeyEvent.KEYCODE_ENTER); break;
                case "click": app.trailerButton.performClick(); break;
                case "touch": app.touch(MotionEvent.ACTION_DOWN); break;
                case "release": app.touch(MotionEvent.ACTION_UP); break;
                case "wait": RunningApp.idleFor(4000); break;
                default: continue;
            }
            RunningApp.waitFor(() -> false, 500);
            show(step.trim());
        }
        tmdb.stop();
    }

    private void show(String step) {
        System.out.println("== " + step);
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) System.out.println("toast: " + (lastToast = toast));
        // Taking the intent off the queue means each start is handled once.
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        if (started != null) {
            // SINGLE_TOP | CLEAR_TOP: an open TrailerActivity gets the new intent.
            if (trailer == null) {
                trailer = Robolectric.buildActivity(TrailerActivity.class, started).setup();
            } else {
                trailer.newIntent(started);
            }
            WebView web = (WebView) ((ViewGroup) trailer.get().findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("TrailerActivity plays " + shadowOf(web).getLastLoadedUrl());
        }
        // No adapter means the load failed or is still running, so only the toast and trailer
        // lines are printed.
        if (app.pager.getAdapter() == null) return;
        int count = app.pager.getAdapter().getCount();
        int selected = app.selectedDot();
        StringBuilder dots = new StringBuilder();
        // For film 2 of 5 this gives ○●○○○; a selectedDot of -1 leaves every dot hollow.
        for (int i = 0; i < app.dots.getChildCount(); i++) dots.append(i == selected ? "●" : "○");
        // The zero-based current item is shown counting from 1, and the button's text appears in
        // the brackets only while the button is visible.
        System.out.println("film " + (app.pager.getCurrentItem() + 1) + " of " + count + "  " + dots
                + "  [" + (app.trailerButton.getVisibility() == View.VISIBLE ? app.trailerButton.getText() : "") + "]");
        System.out.println(app.page(app.pager.getCurrentItem()));
    }
}
