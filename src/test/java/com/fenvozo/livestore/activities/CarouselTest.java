/*
 * Launches the app through RunningApp against a TmdbStub serving stubs/catalogue.json, then checks
 * the loaded pages and dots, the toasts of failed loads, D-pad moves and the auto-scroll timer.
 * Loading runs on real threads, so each test first waits with waitForCarousel or waitForToast. The
 * timing test then moves only the main looper's clock with idleFor.
 */
package com.fenvozo.livestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tmdbstub.TmdbStub;

@RunWith(RobolectricTestRunner.class)
public class CarouselTest {
    /**
     * Replaced before each test and stopped after it, so no test shares a server or a port.
     */
    private TmdbStub tmdb;

    @Before
    public void startTmdb() throws Exception {
        tmdb = new TmdbStub(Path.of("stubs/catalogue.json"));
    }

    @After
    public void stopTmdb() {
        tmdb.stop();
    }

    @Test
    public void launcherShowsTheCarousel() {
        RunningApp app = new RunningApp(tmdb.url());
        assertEquals(View.VISIBLE, app.carousel.getVisibility());
        assertTrue(app.carousel.isAttachedToWindow());
    }

    @Test
    public void loadsOnePageAndDotPerFilmUpToFive() {
        RunningApp app = new RunningApp(tmdb.url());
        // False after 10 s with no adapter, so a failed load fails here rather than as a
        // NullPointerException below.
        assertTrue(app.waitForCarousel());
        assertEquals(5, app.pager.getAdapter().getCount());
        assertEquals(5, app.dots.getChildCount());
        assertEquals(0, app.selectedDot());
        assertEquals(View.VISIBLE, app.trailerButton.getVisibility());
        // A long title and overview are cut, the unknown genre 9999 is dropped, and of the first
        // four cast members the three with a profile get a photo.
        assertEquals("A Longa Viagem ao Ce... | 2025 • 128 min • 7.5 | Ação, Ficção científica | "
                + "Uma geóloga e seu irmão descem por uma fenda recém-aberta na serra e encontram um rio "
                + "subterrâneo qu... | 3 photos", app.page(0));
        // A null runtime and a runtime of 0 both show "N/A"; a cast without profiles shows no photo.
        assertEquals("Maré Baixa | 2024 • N/A • 6.0 | Drama | Um pescador aposentado volta ao mar. | 0 photos",
                app.page(1));
        assertEquals("Órbita | 2025 • N/A • 5.5 | Ficção científica, Drama | "
                + "Uma estação espacial perde contato com a Terra. | 0 photos", app.page(3));
    }

    @Test
    public void loadErrorsShowToasts() throws Exception {
        // Binding port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there, so the app's requests are refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The film list is still asked for once the genre request has failed, and fails here too.
        assertTrue(new RunningApp("http://127.0.0.1:" + closedPort + "/3").waitForToast("Erro ao carregar filmes"));
        // showedToast searches every toast shown, not only the latest, so the genre toast that
        // came before the film toast is still found.
        assertTrue(ShadowToast.showedToast("Erro ao carregar gêneros"));

        // An empty genre list still gives the carousel, with no genre chips.
        TmdbStub noGenres = new TmdbStub(Files.readString(Path.of("stubs/catalogue.json")).replaceFirst("(?s)\\[.*?\\]", "[]"));
        try {
            RunningApp app = new RunningApp(noGenres.url());
            assertTrue(app.waitForCarousel());
            assertEquals("Maré Baixa | 2024 • N/A • 6.0 |  | Um pescador aposentado volta ao mar. | 0 photos", app.page(1));
        } finally {
            noGenres.stop();
        }

        // A listed film without the backdrop_path that the code reads fails the whole list. The
        // closed port's toasts are cleared first, as they end with the same text.
        ShadowToast.reset();
        // The text, spacing included, must appear in the file; if it does not, replace changes
        // nothing, the list loads and waitForToast times out after 10 s.
        String catalogue = Files.readString(Path.of("stubs/catalogue.json")).replace("\"backdrop_path\": \"/b103.jpg\",", "");
        TmdbStub broken = new TmdbStub(catalogue);
        try {
            assertTrue(new RunningApp(broken.url()).waitForToast("Erro ao carregar filmes"));
        } finally {
            broken.stop();
        }
    }

    @Test
    public void dpadMovesOneFilmWithWrapAroundAndTheDotsFollow() {
        RunningApp app = new RunningApp(tmdb.url());
        assertTrue(app.waitForCarousel());
        // Left from item 0 wraps to the last item, 4, and right from 4 wraps to 0; each key is
        // sent as a down and an up.
        app.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(4, app.pager.getCurrentItem());
        assertEquals(4, app.selectedDot());
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(0, app.pager.getCurrentItem());
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, app.pager.getCurrentItem());
        assertEquals(1, app.selectedDot());
    }

    @Test
    public void autoScrollWrapsAroundPausesOnTouchAndStopsWhenDetached() {
        RunningApp app = new RunningApp(tmdb.url());
        assertTrue(app.waitForCarousel());
        // Each idleFor moves the looper clock by one 4 s interval, so the pager steps 1, 2, 3, 4
        // and wraps to 0 after 20 s.
        for (int expected : new int[] {1, 2, 3, 4, 0}) {
            RunningApp.idleFor(4000);
            assertEquals(expected, app.pager.getCurrentItem());
        }
        assertEquals(0, app.selectedDot());

        app.touch(MotionEvent.ACTION_DOWN);
        RunningApp.idleFor(12000);
        assertEquals(0, app.pager.getCurrentItem());
        // Released, it waits 4 s to re-arm and 4 s more to move.
        app.touch(MotionEvent.ACTION_UP);
        RunningApp.idleFor(7000);
        assertEquals(0, app.pager.getCurrentItem());
        RunningApp.idleFor(1000);
        assertEquals(1, app.pager.getCurrentItem());

        ((ViewGroup) app.carousel.getParent()).removeView(app.carousel);
        RunningApp.idleFor(12000);
        assertEquals(1, app.pager.getCurrentItem());
    }
}
