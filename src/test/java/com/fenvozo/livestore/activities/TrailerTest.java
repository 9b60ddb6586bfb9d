/*
 * Each test starts a fresh TmdbStub and app and waits for the carousel. It then checks the intent
 * that the trailer button or the D-pad starts, the toasts for a missing or unreachable trailer,
 * and how TrailerActivity loads the embed address for its first and later intents.
 */
package com.fenvozo.livestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tmdbstub.TmdbStub;

@RunWith(RobolectricTestRunner.class)
public class TrailerTest {
    private TmdbStub tmdb;
    private RunningApp app;

    @Before
    public void startApp() throws Exception {
        tmdb = new TmdbStub(Path.of("stubs/catalogue.json"));
        app = new RunningApp(tmdb.url());
        assertTrue(app.waitForCarousel());
    }

    @After
    public void stopTmdb() {
        tmdb.stop();
    }

    @Test
    public void buttonAndDpadCentreOpenTheFirstYouTubeTrailer() {
        // The first film lists a YouTube teaser and a Vimeo trailer before its YouTube trailer.
        app.trailerButton.performClick();
        // Two clicks back to back; only one intent may come of them.
        app.trailerButton.performClick();
        Intent intent = app.waitForStartedActivity();
        assertEquals(TrailerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("trailer101", intent.getStringExtra("youtube_key"));
        // Flags are compared whole, so any extra flag also fails.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
        // The second click, within 300 ms, asked for nothing.
        RunningApp.waitFor(() -> false, 500);
        assertNull(shadowOf(app.activity).getNextStartedActivity());

        // Two rights move from item 0 to item 2, the third film.
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("trailer103", app.waitForStartedActivity().getStringExtra("youtube_key"));
    }

    @Test
    public void missingOrFailedTrailerShowsToasts() {
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_ENTER);
        assertTrue(app.waitForToast("Trailer não disponível"));
        // Closing the server leaves the next trailer request unable to connect, and the second
        // ENTER on the same film shows this as an error.
        tmdb.stop();
        app.key(KeyEvent.KEYCODE_ENTER);
        assertTrue(app.waitForToast("Erro ao carregar trailer"));
    }

    @Test
    public void trailerScreenPlaysTheKeysVideoAndANewIntentsOne() {
        // Built directly from an intent, since Robolectric records startActivity calls instead of
        // launching them.
        ActivityController<TrailerActivity> trailer = Robolectric.buildActivity(TrailerActivity.class,
                new Intent(app.activity, TrailerActivity.class).putExtra("youtube_key", "trailer101")).setup();
        WebView web = (WebView) ((ViewGroup) trailer.get().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("https://www.youtube.com/embed/trailer101", shadowOf(web).getLastLoadedUrl());
        // newIntent reaches onNewIntent on the same instance, so the WebView already held in web
        // loads the second address.
        trailer.newIntent(new Intent(app.activity, TrailerActivity.class).putExtra("youtube_key", "trailer103"));
        assertEquals("https://www.youtube.com/embed/trailer103", shadowOf(web).getLastLoadedUrl());
    }
}
