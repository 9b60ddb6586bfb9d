/*
 * Builds a self-contained Android carousel of up to five now-playing films from TMDB, with a dot
 * indicator, timed auto-advance, D-pad navigation and a trailer button. The constructor runs init,
 * which starts a genre request and a film request on separate background threads. The film thread
 * waits for genresDone, starts one runtime thread and one cast thread per film, waits on two
 * latches for up to 5 s each, then posts the list to the UI thread, where setupCarousel attaches
 * MoviePagerAdapter. A single Handler drives auto-scroll; touches and key presses clear its queue
 * and a delayed callback turns scrolling back on. The trailer button and Enter key look up the
 * current film's YouTube trailer and open TrailerActivity.
 */
package com.fenvozo.livestore.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A RelativeLayout with three children built in code: the pager fills it, the dots bar sits at the
 * top and the trailer button at the bottom. They are added in that order, so the dots and the
 * button draw over the pager.
 */
public class TmdbFilmes extends RelativeLayout {
    private ViewPager viewPager;
    private LinearLayout dotsLayout;
    private Button trailerButton;
    /**
     * The no-argument Handler binds to the Looper of the thread that runs the constructor. The
     * auto-advance runnable and the delayed resume callback share this queue, so
     * removeCallbacksAndMessages(null) cancels both at once.
     */
    private final Handler handler = new Handler();
    /**
     * Serves both as the gap between automatic advances and as the pause before auto-scroll
     * resumes after user input.
     */
    private static final int DELAY_MS = 4000;
    /**
     * Written only on the UI thread, in the callback that fetchMovies posts. The same instance is
     * handed to the adapter, so its size is the page count.
     */
    private final List<Movie> movies = new ArrayList<>();
    private final String apiKey = "YOUR_TMDB_API_KEY";
    /** TMDB's API address; the system property tmdb.api.url points it elsewhere. */
    private final String apiUrl = System.getProperty("tmdb.api.url", "https://api.themoviedb.org/3");
    /**
     * Updated in onPageSelected. Until the first page change it stays 0, which matches the first
     * page after loading.
     */
    private int currentPosition = 0;
    /**
     * Stays false from pauseAutoScroll until the delayed resume callback runs. While it is false,
     * an idle pager does not restart the timer.
     */
    private boolean autoScrollEnabled = true;
    /**
     * Holds the time of the last click that was accepted. It is not updated by rejected clicks, so
     * the 300 ms window counts from the last click that opened a trailer.
     */
    private long lastTrailerClickTime = 0;
    /**
     * Filled by the fetchGenres thread. fetchMovies reads it once genresDone is set.
     */
    private Map<Integer, String> genreMap = new HashMap<>();
    /** Set when the genre request has ended, whether it filled genreMap or failed. */
    private volatile boolean genresDone = false;

    public TmdbFilmes(Context context) {
        super(context);
        init(context);
    }
    public TmdbFilmes(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * fetchGenres runs first, so the genre thread is already running when the film thread starts
     * polling genresDone. fetchMovies runs last, after the views its posted callback will touch
     * have been created and added.
     */
    private void init(Context context) {
        fetchGenres();
        // Because onInterceptTouchEvent always returns true, every touch goes to this pager's own
        // onTouchEvent and never to the page views. onTouchEvent pauses auto-scroll on press and
        // schedules a resume on release or cancel, then lets the pager handle the swipe as usual.
        viewPager = new ViewPager(context) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return true;
            }

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // pauseAutoScroll clears the whole handler queue, including a resume
                        // scheduled by an earlier touch, so quick repeated taps do not stack
                        // restarts.
                        pauseAutoScroll();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        resumeAutoScrollAfterDelay();
                        break;
                }
                return super.onTouchEvent(ev);
            }
        };
        viewPager.setId(View.generateViewId());
        LayoutParams pagerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        viewPager.setLayoutParams(pagerParams);

        // Layout para os pontinhos
        dotsLayout = new LinearLayout(context);
        dotsLayout.setId(View.generateViewId());
        dotsLayout.setOrientation(LinearLayout.HORIZONTAL);
        dotsLayout.setGravity(Gravity.CENTER);
        LayoutParams dotsParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, dpToPx(24));
        dotsParams.addRule(ALIGN_PARENT_TOP);
        dotsParams.topMargin = dpToPx(16);
        dotsLayout.setLayoutParams(dotsParams);

        // Botão para ver trailer
        trailerButton = new Button(context);
        trailerButton.setText("Ver trailer");
        trailerButton.setTextColor(Color.WHITE);
        // Starts GONE and is first shown by setupCarousel, and only when at least one film loaded.
        trailerButton.setVisibility(View.GONE);
        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setShape(GradientDrawable.RECTANGLE);
        buttonBackground.setCornerRadius(dpToPx(18));
        buttonBackground.setColor(Color.parseColor("#E50914"));
        trailerButton.setBackground(buttonBackground);
        trailerButton.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
        LayoutParams buttonParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, dpToPx(36));
        buttonParams.addRule(CENTER_HORIZONTAL);
        buttonParams.addRule(ALIGN_PARENT_BOTTOM);
        buttonParams.bottomMargin = dpToPx(16);
        trailerButton.setLayoutParams(buttonParams);
        trailerButton.setOnClickListener(v -> {
            // For example, a click at t=1000 ms opens the trailer and sets the stamp to 1000. A
            // click at 1200 (200 ms later) is ignored, and a click at 1400 (400 ms later) opens
            // the trailer again.
            if (System.currentTimeMillis() - lastTrailerClickTime > 300) {
                lastTrailerClickTime = System.currentTimeMillis();
                // Guards against clicks before loading finishes, when movies is empty and
                // currentPosition is 0.
                if (movies.size() > currentPosition) {
                    openMovieTrailer(movies.get(currentPosition).movieId);
                }
            }
        });

        addView(viewPager);
        addView(dotsLayout);
        addView(trailerButton);

        // Carregar dados da API
        fetchMovies();
    }

    /**
     * Only ACTION_DOWN events for left, right, centre and Enter are handled. They are consumed, so
     * the pager and focus search never see them. Up events and all other keys go to super. Centre
     * and Enter are consumed even when no film is loaded.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    moveToPreviousMovie();
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    moveToNextMovie();
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if (movies.size() > currentPosition) {
                        openMovieTrailer(movies.get(currentPosition).movieId);
                    }
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Steps back one page and wraps around: with five films, page 0 becomes -1, which becomes 4.
     * While paused, the idle callback cannot restart scrolling, so automatic advancing waits for
     * the resume that follows.
     */
    private void moveToPreviousMovie() {
        if (movies.isEmpty()) return;
        pauseAutoScroll();
        int newPosition = viewPager.getCurrentItem() - 1;
        if (newPosition < 0) {
            newPosition = movies.size() - 1;
        }
        viewPager.setCurrentItem(newPosition, true);
        resumeAutoScrollAfterDelay();
    }

    /**
     * Steps forward with wrap-around: with five films, page 4 becomes 5, which is at least the
     * size, so it goes to 0.
     */
    private void moveToNextMovie() {
        if (movies.isEmpty()) return;
        pauseAutoScroll();
        int newPosition = viewPager.getCurrentItem() + 1;
        if (newPosition >= movies.size()) {
            newPosition = 0;
        }
        viewPager.setCurrentItem(newPosition, true);
        resumeAutoScrollAfterDelay();
    }

    /**
     * Clears every pending runnable and message on the handler, both the auto-advance chain and
     * any scheduled resume, and blocks restarts until resume runs.
     */
    private void pauseAutoScroll() {
        autoScrollEnabled = false;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * After DELAY_MS this turns scrolling back on and calls startAutoScroll, which waits another
     * DELAY_MS before moving. The first automatic move therefore comes about 8000 ms after the
     * input.
     */
    private void resumeAutoScrollAfterDelay() {
        handler.postDelayed(() -> {
            autoScrollEnabled = true;
            startAutoScroll();
        }, DELAY_MS);
    }

    /**
     * Runs on its own thread and fills genreMap with id-to-name pairs. An HTTP error status makes
     * getInputStream throw, which lands in the catch. The finally block sets genresDone whether or
     * not the request worked, because fetchMovies polls that flag and would otherwise wait
     * forever. Under the Java memory model, the volatile write after the puts makes them visible
     * to any thread that then reads genresDone as true.
     */
    private void fetchGenres() {
        new Thread(() -> {
            try {
                URL url = new URL(apiUrl + "/genre/movie/list?api_key=" + apiKey + "&language=pt-BR");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");

                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String json = readJsonFromReader(in);
                JSONObject data = new JSONObject(json);
                JSONArray genresArray = data.getJSONArray("genres");

                for (int i = 0; i < genresArray.length(); i++) {
                    JSONObject genre = genresArray.getJSONObject(i);
                    genreMap.put(genre.getInt("id"), genre.getString("name"));
                }
            } catch (Exception e) {
                Log.e("TmdbFilmes", "Erro ao carregar gêneros", e);
                // Toasts need the UI thread, so the message is posted from the worker thread
                // instead of shown directly.
                post(() -> Toast.makeText(getContext(), "Erro ao carregar gêneros", Toast.LENGTH_SHORT).show());
            } finally {
                genresDone = true;
            }
        }).start();
    }


    /**
     * Runs on a worker thread: it waits for genres, requests the now-playing list, builds at most
     * five Movie objects, starts a runtime thread and a cast thread for each, and waits on both
     * latches. It then posts the finished list to the UI thread. Any exception before the post
     * ends the load with an error toast and leaves the carousel unbuilt.
     */
    private void fetchMovies() {
        new Thread(() -> {
            try {
                // Polls every 500 ms until the genre request has ended. If it failed or listed no
                // genres, the films are loaded without genre chips.
                while (!genresDone) {
                    Log.d("TmdbFilmes", "Aguardando gêneros...");
                    Thread.sleep(500); // espera 500ms até que os gêneros estejam prontos
                }

                URL url = new URL(apiUrl + "/movie/now_playing?api_key=" + apiKey + "&language=pt-BR&region=BR");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");

                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String json = readJsonFromReader(in);
                JSONObject data = new JSONObject(json);
                JSONArray results = data.getJSONArray("results");

                // Filled here and copied into movies on the UI thread, which reads movies for keys
                // and the trailer button while this thread works.
                List<Movie> loaded = new ArrayList<>();

                // Both latches start at the number of films the loop will process. With 20 results
                // the count is 5, with 3 results it is 3, and with none it is 0, so await returns
                // at once and an empty list is posted.
                int maxMovies = 5;
                CountDownLatch runtimeLatch = new CountDownLatch(Math.min(maxMovies, results.length()));
                CountDownLatch castLatch = new CountDownLatch(Math.min(maxMovies, results.length()));

                for (int i = 0; i < Math.min(maxMovies, results.length()); i++) {
                    JSONObject movie = results.getJSONObject(i);
                    Movie mov = new Movie();
                    // A missing key makes get, getString or getJSONArray throw. That aborts the
                    // whole load into the outer catch, not just this movie. A null image path
                    // leaves the image address null.
                    mov.posterUrl = movie.get("poster_path") == JSONObject.NULL ? null : "https://image.tmdb.org/t/p/w500" + movie.getString("poster_path");
                    mov.backdropUrl = movie.get("backdrop_path") == JSONObject.NULL ? null : "https://image.tmdb.org/t/p/w500" + movie.getString("backdrop_path");
                    mov.title = movie.getString("title");
                    mov.overview = movie.getString("overview");
                    // String.format uses the default locale, so a vote average of 7.46 becomes
                    // "7.5" or "7,5" depending on the device's decimal separator.
                    mov.rating = String.format("%.1f", movie.getDouble("vote_average"));
                    mov.movieId = movie.getInt("id");
                    mov.releaseDate = movie.getString("release_date");

                    // Mapear gêneros
                    List<String> genres = new ArrayList<>();
                    JSONArray genreIds = movie.getJSONArray("genre_ids");
                    for (int j = 0; j < genreIds.length(); j++) {
                        int genreId = genreIds.getInt(j);
                        // Genre ids missing from genreMap are skipped. If the genre request
                        // failed, every list is empty and no chips are drawn.
                        if (genreMap.containsKey(genreId)) {
                            genres.add(genreMap.get(genreId));
                        }
                    }
                    mov.genres = genres;

                    // Buscar runtime específico do filme
                    fetchMovieRuntime(mov, runtimeLatch);

                    // Buscar elenco do filme
                    fetchMovieCast(mov, castLatch);

                    loaded.add(mov);
                }

                try {
                    // The two waits run one after the other, for up to about 10 s in total. A
                    // timeout is not checked: the load goes on, and a film whose lookups have not
                    // finished shows "N/A" for runtime and no cast row at that point.
                    runtimeLatch.await(5, TimeUnit.SECONDS);
                    castLatch.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Sets the interrupt flag again for code further up, then goes on to post the
                    // films collected so far.
                    Thread.currentThread().interrupt();
                    Log.e("TmdbFilmes", "Interrompido enquanto esperava pelos runtimes ou elenco", e);
                }

                // Adapter and views must be touched on the UI thread, so the carousel is built
                // through post rather than on this worker thread. The movies instance is handed to
                // the adapter as is, so later changes to it change what the pager shows.
                post(() -> {
                    // Clearing first makes the posted list replace any earlier contents instead of
                    // being appended to them.
                    movies.clear();
                    movies.addAll(loaded);
                    setupCarousel();
                });

            } catch (Exception e) {
                // Covers the listing request, the JSON parsing and missing keys. Since nothing is
                // posted to setupCarousel, the pager has no adapter and the trailer button stays
                // hidden.
                Log.e("TmdbFilmes", "Erro ao carregar filmes", e);
                post(() -> Toast.makeText(getContext(), "Erro ao carregar filmes", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * Gets the film's length in minutes from the details endpoint. A missing or null runtime, or
     * any failure, sets 0, which the page shows as "N/A". countDown runs in finally, so each call
     * releases the latch exactly once, even on failure.
     */
    private void fetchMovieRuntime(Movie movie, CountDownLatch latch) {
        new Thread(() -> {
            try {
                URL url = new URL(apiUrl + "/movie/" + movie.movieId + "?api_key=" + apiKey);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String json = readJsonFromReader(in);
                JSONObject data = new JSONObject(json);
                if (data.has("runtime") && !data.isNull("runtime")) {
                    movie.runtime = data.getInt("runtime");
                } else {
                    movie.runtime = 0; // Defina como 0 se runtime for null
                }
            } catch (Exception e) {
                Log.e("TmdbFilmes", "Erro ao buscar runtime do filme " + movie.movieId, e);
                movie.runtime = 0;
            } finally {
                latch.countDown();
            }
        }).start();
    }


    /**
     * Keeps the first four cast entries, turning each profile path into a w185 image address or
     * null. On any failure castInfo becomes an empty list, so the page draws no photo row.
     * countDown in finally releases the latch exactly once.
     */
    private void fetchMovieCast(Movie movie, CountDownLatch latch) {
        new Thread(() -> {
            try {
                URL url = new URL(apiUrl + "/movie/" + movie.movieId + "/credits?api_key=" + apiKey);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String json = readJsonFromReader(in);
                JSONObject data = new JSONObject(json);
                JSONArray cast = data.getJSONArray("cast");
                List<ActorInfo> actors = new ArrayList<>();
                // With 30 cast members only indices 0 to 3 are read; with 2, only 0 and 1.
                for (int i = 0; i < Math.min(cast.length(), 4); i++) {
                    JSONObject actor = cast.getJSONObject(i);
                    ActorInfo actorInfo = new ActorInfo();
                    actorInfo.name = actor.getString("name");
                    if (actor.has("profile_path") && !actor.isNull("profile_path")) {
                        actorInfo.profilePath = "https://image.tmdb.org/t/p/w185" + actor.getString("profile_path");
                    } else {
                        actorInfo.profilePath = null;
                    }
                    actors.add(actorInfo);
                }
                movie.castInfo = actors;
            } catch (Exception e) {
                Log.e("TmdbFilmes", "Erro ao buscar elenco do filme " + movie.movieId, e);
                movie.castInfo = new ArrayList<>();
            } finally {
                latch.countDown();
            }
        }).start();
    }


    /**
     * Runs on the UI thread once the films are posted. It sets the adapter over the shared movies
     * list, builds one dot per film, adds the page listener, shows the button and zoom for the
     * first page when there are films, and starts the auto-scroll timer.
     */
    private void setupCarousel() {
        viewPager.setAdapter(new MoviePagerAdapter(getContext(), movies));
        setupDots(movies.size());

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Pages the ViewPager has not created yet have no registered view and are skipped.
                // With the default offscreen limit of one, only the selected page and its
                // neighbours are rescaled: the selected page to 1.05 and the rest to 1.0.
                currentPosition = position;
                updateDots(position);
                showTrailerButton();

                // Aplicar zoom suave
                if (viewPager.getAdapter() != null) {
                    for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
                        View view = ((MoviePagerAdapter) viewPager.getAdapter()).getRegisteredView(i);
                        if (view != null) {
                            applyZoomAnimation(view, i == position);
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // startAutoScroll clears the handler before posting. So after an automatic
                // advance, whose runnable has already posted itself again, reaching idle replaces
                // that pending runnable and only one chain stays active.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    showTrailerButton();
                    if (autoScrollEnabled) startAutoScroll();
                } else {
                    // Any drag or settling fades the button out. It returns when the pager is idle
                    // again or a page is selected.
                    hideTrailerButton();
                }
            }
        });

        // The first-page zoom is posted so it runs after the pager has had a chance to create page
        // 0. If that view still does not exist, no zoom is applied.
        if (!movies.isEmpty()) {
            showTrailerButton();
            // Aplicar zoom inicial
            viewPager.post(() -> {
                if (viewPager.getAdapter() != null) {
                    View firstView = ((MoviePagerAdapter) viewPager.getAdapter()).getRegisteredView(0);
                    if (firstView != null) {
                        applyZoomAnimation(firstView, true);
                    }
                }
            });
        }
        // Called even with zero or one film. The runnable then does nothing and does not post
        // itself again, so nothing moves.
        startAutoScroll();
    }

    /**
     * Setting VISIBLE alone would not show the button after a hide, because the hide left alpha at
     * 0. The fade back to 1 is needed as well.
     */
    private void showTrailerButton() {
        trailerButton.setVisibility(View.VISIBLE);
        trailerButton.animate()
            .alpha(1f)
            .setDuration(300)
            .start();
    }

    /**
     * Fades to alpha 0 over 300 ms and only then sets GONE, so the button stops taking clicks once
     * it has faded.
     */
    private void hideTrailerButton() {
        trailerButton.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction(() -> trailerButton.setVisibility(View.GONE))
            .start();
    }

    /**
     * ScaleAnimation changes only how the view is drawn, not its scaleX or scaleY properties. Each
     * animation therefore starts from the view's property scale, not from where the last animation
     * ended. setFillAfter keeps the end scale drawn after the 300 ms run.
     */
    private void applyZoomAnimation(View view, boolean zoomIn) {
        float scale = zoomIn ? 1.05f : 1.0f;
        ScaleAnimation scaleAnimation = new ScaleAnimation(
            view.getScaleX(), scale,
            view.getScaleY(), scale,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        );
        scaleAnimation.setDuration(300);
        scaleAnimation.setFillAfter(true);
        view.startAnimation(scaleAnimation);
    }

    /**
     * Removes old dots, then adds count 8 dp circles with 4 dp side margins. The first is solid
     * white and the rest white at alpha 100 of 255. Each dot gets its own GradientDrawable, which
     * updateDots later casts and recolours.
     */
    private void setupDots(int count) {
        dotsLayout.removeAllViews();
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setSize(dpToPx(8), dpToPx(8));
            shape.setColor(i == 0 ? Color.WHITE : Color.argb(100, 255, 255, 255));
            dot.setBackground(shape);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(8), dpToPx(8));
            params.setMargins(dpToPx(4), 0, dpToPx(4), 0);
            dotsLayout.addView(dot, params);
        }
    }

    /**
     * Depends on every child of dotsLayout having the GradientDrawable background from setupDots.
     * A position beyond the dot count leaves every dot dimmed.
     */
    private void updateDots(int selectedPosition) {
        for (int i = 0; i < dotsLayout.getChildCount(); i++) {
            View dot = dotsLayout.getChildAt(i);
            GradientDrawable shape = (GradientDrawable) dot.getBackground();
            shape.setColor(i == selectedPosition ? Color.WHITE : Color.argb(100, 255, 255, 255));
        }
    }

    /**
     * Clears the handler first, so at most one advance chain is pending. The runnable moves one
     * page, wraps with modulo (with five films, 4 becomes 0) and posts itself again. It stops when
     * scrolling is disabled or fewer than two films are loaded.
     */
    private void startAutoScroll() {
        if (!autoScrollEnabled) return;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (autoScrollEnabled && movies.size() > 1) {
                    int next = (viewPager.getCurrentItem() + 1) % movies.size();
                    viewPager.setCurrentItem(next, true);
                    handler.postDelayed(this, DELAY_MS);
                }
            }
        }, DELAY_MS);
    }

    /**
     * Requests the film's video list on a worker thread and takes the first entry whose site is
     * YouTube and whose type is Trailer. It posts the start of TrailerActivity with that key as
     * the "youtube_key" extra, or posts a toast if no match is found. With SINGLE_TOP plus
     * CLEAR_TOP, an existing TrailerActivity is brought to the top and reused instead of stacking
     * a new one.
     */
    private void openMovieTrailer(int movieId) {
        new Thread(() -> {
            try {
                URL url = new URL(apiUrl + "/movie/" + movieId + "/videos?api_key=" + apiKey + "&language=pt-BR");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String json = readJsonFromReader(in);
                JSONObject data = new JSONObject(json);
                JSONArray videos = data.getJSONArray("results");
                
                String youtubeKey = null;
                for (int i = 0; i < videos.length(); i++) {
                    JSONObject video = videos.getJSONObject(i);
                    // An entry without a site, type or key field makes getString throw, which ends
                    // in the error toast instead of checking later entries.
                    if (video.getString("site").equals("YouTube") && video.getString("type").equals("Trailer")) {
                        youtubeKey = video.getString("key");
                        break;
                    }
                }
                
                final String finalYoutubeKey = youtubeKey;
                if (youtubeKey != null) {
                    post(() -> {
                        Context context = getContext();
                        Intent intent = new Intent(context, TrailerActivity.class);
                        intent.putExtra("youtube_key", finalYoutubeKey);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                    });
                } else {
                    post(() -> Toast.makeText(getContext(), "Trailer não disponível", Toast.LENGTH_SHORT).show());
                }
                
            } catch (Exception e) {
                Log.e("TmdbFilmes", "Erro ao buscar trailer", e);
                post(() -> Toast.makeText(getContext(), "Erro ao carregar trailer", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * The result is truncated toward zero, not rounded. At density 1.5, 3 dp gives 4.5, which
     * becomes 4 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Joins every line with its line break removed. Raw line breaks cannot appear inside JSON
     * strings, so the joined text parses the same.
     */
    private String readJsonFromReader(BufferedReader reader) throws Exception {
        StringBuilder result = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) result.append(line);
        return result.toString();
    }

    /**
     * Holds the actor name and the w185 photo address, or null when the credits entry has no
     * profile path.
     */
    private static class ActorInfo {
        String name;
        String profilePath;
    }

    /**
     * Filled in by three threads: fetchMovies sets the listing fields and genres,
     * fetchMovieRuntime sets runtime, and fetchMovieCast sets castInfo. rating is already
     * formatted text. castInfo stays null until its lookup finishes.
     */
    private static class Movie {
        String posterUrl;
        String backdropUrl;
        String title;
        String overview;
        String rating;
        int movieId;
        List<String> genres;
        int runtime;
        String releaseDate;
        List<ActorInfo> castInfo;
    }

    /**
     * Builds each page entirely in code from a Movie. It keeps a position-to-view map, so the host
     * can rescale live pages when the selection changes.
     */
    private static class MoviePagerAdapter extends PagerAdapter {
        private final Context context;
        private final List<Movie> movies;
        /**
         * Entries are added in instantiateItem and removed in destroyItem, so the map holds only
         * pages currently attached to the pager.
         */
        private final Map<Integer, View> registeredViews = new HashMap<>();

        public MoviePagerAdapter(Context context, List<Movie> movies) {
            this.context = context;
            this.movies = movies;
        }

        @Override
        public int getCount() {
            return movies.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key object, so an identity check
            // is enough.
            return view == object;
        }

        /**
         * Stacks a dimmed backdrop, a bottom gradient and a content block. The block holds the
         * poster on the right and, on the left, the title, info line, genre chips, overview and
         * cast photos. The page is added to the container, as PagerAdapter requires, and recorded
         * in registeredViews.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Container principal
            FrameLayout mainContainer = new FrameLayout(context);
            mainContainer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ));

            // Imagem de fundo (backdrop)
            Movie movie = movies.get(position);
            ImageView backdropImage = new ImageView(context);
            backdropImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            backdropImage.setAlpha(0.3f);
            
            FrameLayout.LayoutParams backdropParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            );
            // The backdrop is drawn at 30% opacity across the whole page, under the gradient and
            // the text.
            mainContainer.addView(backdropImage, backdropParams);

            // Carregar imagem de fundo
            Glide.with(context)
                .load(movie.backdropUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(backdropImage);

            // Adicionar gradiente sobre a imagem
            View gradientView = new View(context);
            // Runs from black at the bottom to transparent at the top, over the lowest 300 dp, so
            // the text has a dark background.
            GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] {Color.BLACK, Color.TRANSPARENT}
            );
            gradientView.setBackground(gradient);
            
            FrameLayout.LayoutParams gradientParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(300)
            );
            gradientParams.gravity = Gravity.BOTTOM;
            mainContainer.addView(gradientView, gradientParams);

            // Container para o conteúdo
            RelativeLayout contentContainer = new RelativeLayout(context);
            FrameLayout.LayoutParams contentContainerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // Anchored to the bottom-left with a 60 dp bottom margin. That is more than the 52 dp
            // the host's trailer button takes up (36 dp tall plus a 16 dp margin).
            contentContainerParams.gravity = Gravity.BOTTOM | Gravity.START;
            contentContainerParams.setMargins(dpToPx(24), dpToPx(24), dpToPx(24), dpToPx(60));
            contentContainer.setLayoutParams(contentContainerParams);

            // Poster do filme à direita
            ImageView movieImage = new ImageView(context);
            movieImage.setId(View.generateViewId());
            movieImage.setScaleType(ImageView.ScaleType.FIT_XY);
            int posterWidth = dpToPx(120);
            int posterHeight = dpToPx(180);
            RelativeLayout.LayoutParams posterParams = new RelativeLayout.LayoutParams(posterWidth, posterHeight);
            // The poster is fixed at 120 by 180 dp, on the right edge and centred vertically in
            // the content block.
            posterParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            posterParams.addRule(RelativeLayout.CENTER_VERTICAL);
            posterParams.leftMargin = dpToPx(16);
            contentContainer.addView(movieImage, posterParams);

            // Carregar imagem do poster
            Glide.with(context)
                .load(movie.posterUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(movieImage);

            // Container para textos (à esquerda)
            LinearLayout textContainer = new LinearLayout(context);
            textContainer.setOrientation(LinearLayout.VERTICAL);
            textContainer.setId(View.generateViewId());
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // Together with ALIGN_PARENT_LEFT and a MATCH_PARENT width, LEFT_OF makes the text
            // column fill the space from the left edge to the poster.
            textParams.addRule(RelativeLayout.LEFT_OF, movieImage.getId());
            textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            contentContainer.addView(textContainer, textParams);

            // Título (com limitação de caracteres)
            TextView titleView = new TextView(context);
            String title = movie.title;
            // A 25-character title keeps its first 20 characters plus "...", 23 in all. The
            // two-line limit with end ellipsis still applies.
            if (title != null && title.length() > 20) {
                title = title.substring(0, 20) + "...";
            }
            titleView.setText(title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            titleView.setTextColor(Color.WHITE);
            titleView.setTypeface(null, android.graphics.Typeface.BOLD);
            titleView.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
            titleView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            titleView.setMaxLines(2);  // Limitar a 2 linhas
            titleView.setEllipsize(TextUtils.TruncateAt.END);  // Adicionar "..." no final
            textContainer.addView(titleView);

            // Ano, duração e avaliação
            TextView infoView = new TextView(context);
            // Takes the first four characters of release_date, so "2024-05-01" gives "2024". A
            // shorter or null date gives an empty year.
            String year = movie.releaseDate != null && movie.releaseDate.length() >= 4 
                ? movie.releaseDate.substring(0, 4) 
                : "";
            // Produces text such as "2024 • 128 min • 7.5". A runtime of 0 from a failed, missing
            // or unfinished lookup shows "N/A".
            String duration = movie.runtime > 0 ? movie.runtime + " min" : "N/A";
            infoView.setText(year + " • " + duration + " • " + movie.rating);
            infoView.setTextColor(Color.WHITE);
            infoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            infoView.setAlpha(0.7f);
            LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            infoParams.topMargin = dpToPx(4);
            textContainer.addView(infoView, infoParams);

            // Container para os gêneros
            LinearLayout genresContainer = new LinearLayout(context);
            genresContainer.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams genresContainerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            genresContainerParams.topMargin = dpToPx(8);
            textContainer.addView(genresContainer, genresContainerParams);

            // Adicionar gêneros
            if (movie.genres != null) {
                for (String genre : movie.genres) {
                    TextView genreView = new TextView(context);
                    genreView.setText(genre);
                    genreView.setTextColor(Color.WHITE);
                    genreView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                    genreView.setPadding(dpToPx(6), dpToPx(3), dpToPx(6), dpToPx(3));
                    
                    GradientDrawable genreBackground = new GradientDrawable();
                    genreBackground.setShape(GradientDrawable.RECTANGLE);
                    genreBackground.setCornerRadius(dpToPx(3));
                    genreBackground.setColor(Color.argb(50, 255, 255, 255));
                    genreView.setBackground(genreBackground);
                    
                    LinearLayout.LayoutParams genreParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    genreParams.setMargins(0, 0, dpToPx(6), 0);
                    genresContainer.addView(genreView, genreParams);
                }
            }

            // Descrição (overview)
            TextView overviewView = new TextView(context);
            String overview = movie.overview;
            // A 150-character overview keeps its first 100 characters plus "...". The four-line
            // limit can shorten it further.
            if (overview != null && overview.length() > 100) {
                overview = overview.substring(0, 100) + "...";
            }
            overviewView.setText(overview);
            overviewView.setTextColor(Color.WHITE);
            overviewView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            overviewView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            overviewView.setMaxLines(4);
            overviewView.setEllipsize(TextUtils.TruncateAt.END);
            overviewView.setLineSpacing(0, 1.2f);
            overviewView.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
            LinearLayout.LayoutParams overviewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            overviewParams.topMargin = dpToPx(8);
            textContainer.addView(overviewView, overviewParams);

            // Se houver elenco, adicionar um pequeno container com fotos circulares
            if (movie.castInfo != null && !movie.castInfo.isEmpty()) {
                LinearLayout actorPhotosContainer = new LinearLayout(context);
                actorPhotosContainer.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams actorPhotosParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                );
                actorPhotosParams.topMargin = dpToPx(8);
                textContainer.addView(actorPhotosContainer, actorPhotosParams);

                // Criar placeholder drawable
                ColorDrawable placeholder = new ColorDrawable(Color.parseColor("#CCCCCC"));
                ColorDrawable error = new ColorDrawable(Color.parseColor("#666666"));

                for (ActorInfo actor : movie.castInfo) {
                    if (actor.profilePath != null && !actor.profilePath.isEmpty()) {
                        // Imagem circular do ator
                        ImageView actorImage = new ImageView(context);
                        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
                            dpToPx(36), dpToPx(36)
                        );
                        imgParams.setMargins(0, 0, dpToPx(8), 0);
                        actorImage.setLayoutParams(imgParams);

                        // Carregar imagem com Glide usando CircleCrop, placeholder e error
                        Glide.with(context)
                            .load(actor.profilePath)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .transform(new CircleCrop())
                            .placeholder(placeholder)
                            .error(error)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(actorImage);

                        actorPhotosContainer.addView(actorImage);
                    }
                }
            }

            // Adicionar o container de conteúdo ao container principal
            mainContainer.addView(contentContainer);

            // Adicionar o container principal ao ViewPager
            mainContainer.setFocusable(true);
            mainContainer.setFocusableInTouchMode(true);
            // PagerAdapter requires instantiateItem to add the page to the container itself.
            container.addView(mainContainer);

            // Salvar referência da view
            registeredViews.put(position, mainContainer);

            // The returned view is the key that isViewFromObject compares by identity.
            return mainContainer;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches the page and drops its map entry, so getRegisteredView returns null for
            // that position afterwards.
            container.removeView((View) object);
            registeredViews.remove(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes any notifyDataSetChanged treat every page as removed, so all
            // pages are destroyed and rebuilt instead of reused.
            return POSITION_NONE;
        }

        /**
         * Returns null for any position whose page is not currently instantiated.
         */
        public View getRegisteredView(int position) {
            return registeredViews.get(position);
        }

        /**
         * A static nested class cannot reach the outer view's resources, so this copy converts
         * using the adapter's own context.
         */
        private int dpToPx(int dp) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        }
    }

    /**
     * Clears the handler when the view leaves the window, so no auto-advance or resume callback
     * runs afterwards. Background request threads are not stopped here.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacksAndMessages(null);
    }
}
