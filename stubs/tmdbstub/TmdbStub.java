/*
 * Answers genre/movie/list, movie/now_playing and movie/{id} with its credits and videos from the
 * catalogue, and gives 404 with a fixed status_message for any other path or failed lookup.
 */
package tmdbstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for TMDB's API, which these machines can't reach: an HTTP server on 127.0.0.1 (any free
 * port) that answers the calls TmdbFilmes makes from a catalogue JSON such as stubs/catalogue.json:
 * {"genres": [{"id", "name"}], "films": [{list fields, "runtime", "cast": [...], "videos": [...]}]}.
 * Point the app at it with the system property tmdb.api.url set to {@link #url()}.
 */
public class TmdbStub {
    private static final String[] LIST_FIELDS = {"id", "title", "overview", "vote_average",
            "release_date", "poster_path", "backdrop_path", "genre_ids"};

    private final JSONObject catalogue;
    private final HttpServer server;

    public TmdbStub(String catalogueJson) throws Exception {
        catalogue = new JSONObject(catalogueJson);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/3/", this::handle);
        server.start();
    }

    public TmdbStub(Path catalogueFile) throws Exception {
        this(Files.readString(catalogueFile));
    }

    /** The API's base address, for tmdb.api.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/3";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Only the path is read; the query and headers, where TMDB expects the API key, are never
        // checked, whereas TMDB answers 401 without a valid key.
        String[] path = exchange.getRequestURI().getPath().substring("/3/".length()).split("/");
        JSONObject answer = null;
        try {
            if (path.length == 3 && path[0].equals("genre") && path[1].equals("movie") && path[2].equals("list")) {
                answer = new JSONObject().put("genres", catalogue.getJSONArray("genres"));
            } else if (path.length == 2 && path[0].equals("movie") && path[1].equals("now_playing")) {
                JSONArray results = new JSONArray();
                JSONArray films = catalogue.getJSONArray("films");
                for (int i = 0; i < films.length(); i++) {
                    results.put(listFields(films.getJSONObject(i)));
                }
                // Only results is sent, unlike TMDB, which also sends page, total_pages and
                // total_results.
                answer = new JSONObject().put("results", results);
            } else if ((path.length == 2 || path.length == 3) && path[0].equals("movie")) {
                JSONObject film = film(path[1]);
                if (film != null && path.length == 2) {
                    answer = listFields(film).put("runtime", film.opt("runtime"));
                } else if (film != null && path[2].equals("credits")) {
                    answer = new JSONObject().put("id", film.get("id")).put("cast", array(film, "cast"));
                } else if (film != null && path[2].equals("videos")) {
                    answer = new JSONObject().put("id", film.get("id")).put("results", array(film, "videos"));
                }
            }
        } catch (Exception e) {
            answer = null;
        }
        byte[] body = (answer == null ? "{\"status_message\":\"The resource you requested could not be found.\"}"
                : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject film(String id) throws Exception {
        JSONArray films = catalogue.getJSONArray("films");
        for (int i = 0; i < films.length(); i++) {
            if (String.valueOf(films.getJSONObject(i).opt("id")).equals(id)) {
                return films.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONArray array(JSONObject film, String name) {
        JSONArray array = film.optJSONArray(name);
        return array == null ? new JSONArray() : array;
    }

    private static JSONObject listFields(JSONObject film) throws Exception {
        JSONObject fields = new JSONObject();
        for (String name : LIST_FIELDS) {
            if (film.has(name)) {
                fields.put(name, film.get(name));
            }
        }
        return fields;
    }
}
