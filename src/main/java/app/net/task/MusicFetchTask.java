/*
 * Loads one page of songs for a RequestParams and delivers them to a SongListCallback. buildUrl
 * uses the request type to choose which filter it adds to the music endpoint. doInBackground
 * prefixes the API base URL, fetches a JSON array and parses it with Gson into the musics field;
 * onPostExecute passes that field to onResult with a status code. There is no "-1" case here: an
 * empty array still returns "1" with an empty list. Only an exception gives "0", leaving musics
 * null.
 */
package app.net.task;

import android.os.AsyncTask;

import app.callback.SongListCallback;
import app.model.RequestParams;
import app.model.Song;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.music.utils.AppConfig;
import com.music.utils.HttpHelper;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class MusicFetchTask extends AsyncTask<String, String, String> {

    /**
     * Read on the worker thread by buildUrl; its type, page and query decide the URL.
     */
    private final RequestParams request;
    private ArrayList<Song> musics;
    private final Gson gson = new Gson();
    private SongListCallback listener;

    public MusicFetchTask(SongListCallback listener, RequestParams request) {
        this.listener = listener;
        this.request = request;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }

    /**
     * Every variant shares app_id and page; only the filter parameter changes, for example page 2
     * of SINGER with query 5 gives "/music?app_id=...&page=2&singer=5". The query is URL-encoded,
     * so "Dara Kim" goes as "Dara+Kim" and an '&' stays part of the value.
     */
    private String buildUrl() throws UnsupportedEncodingException {
        String url;
        switch (request.getType()) {
            case LIST_MUSIC:
                // LIST_MUSIC is the only variant that never reads the query, so a null query is
                // harmless only here; the others throw in URLEncoder.encode and end as "0".
                url = "/music?app_id=" + AppConfig.configVersion + "&page=" + request.getPage();
                break;
            case SEARCH_MUSIC:
                url = "/music?app_id=" + AppConfig.configVersion + "&page=" + request.getPage() + "&search=" + URLEncoder.encode(request.getQuery(), "UTF-8");
                break;
            case ALBUM:
                url = "/music?app_id=" + AppConfig.configVersion + "&page=" + request.getPage() + "&album=" + URLEncoder.encode(request.getQuery(), "UTF-8");
                break;
            case SINGER:
                url = "/music?app_id=" + AppConfig.configVersion + "&page=" + request.getPage() + "&singer=" + URLEncoder.encode(request.getQuery(), "UTF-8");
                break;
            case CATEGORY:
                url = "/music?app_id=" + AppConfig.configVersion + "&page=" + request.getPage() + "&category=" + URLEncoder.encode(request.getQuery(), "UTF-8");
                break;
            case SORT:
                url = "/music?app_id=" + AppConfig.configVersion + "&page=" + request.getPage() + "&sort=" + URLEncoder.encode(request.getQuery(), "UTF-8");
                break;
            // An unhandled type throws here, and a null type throws at the switch itself;
            // doInBackground catches both and reports "0".
            default:
                throw new IllegalStateException("Unexpected value: " + request.getType());
        }
        return url;
    }

    @Override
    protected String doInBackground(String... strings) {

        try {
            // buildUrl returns only the path and query, so the base URL is added on the next line.
            String url = buildUrl();
            String response = HttpHelper.get(AppConfig.apiBaseUrl + url);
            // A response that is not a JSON array, such as an error object, throws here and yields
            // "0".
            JSONArray respArray = new JSONArray(response);
            this.musics = new ArrayList<>();
            Type type = new TypeToken<List<Song>>() {
            }.getType();
            musics = gson.fromJson(respArray.toString(), type);
            return "1";
        } catch (Exception ex) {
            ex.printStackTrace();
            return "0";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onResult(result, musics);
        super.onPostExecute(result);
    }
}
