/*
 * Loads one page of categories matching a search keyword and delivers them to a
 * PlaylistListCallback as Playlist objects. onStart fires before the request. doInBackground
 * fetches a JSON array and parses it with Gson into the categories field. onPostExecute then
 * passes a status code and that field to onResult. The codes are "1" for a non-empty page, "-1"
 * for an empty array and "0" for any exception, with the list null in the last two cases.
 */
package app.net.task;

import android.os.AsyncTask;

import app.callback.PlaylistListCallback;
import app.model.Playlist;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.music.utils.AppConfig;
import com.music.utils.HttpHelper;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CategoryFetchTask extends AsyncTask<String, String, String> {

    private final String keyword;
    private ArrayList<Playlist> categories;
    private final Gson gson = new Gson();
    private PlaylistListCallback listener;
    private final int page;

    public CategoryFetchTask(PlaylistListCallback listener, int page, String keyword) {
        this.listener = listener;
        this.page = page;
        this.keyword = keyword;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {

        try {
            // The keyword is URL-encoded, so spaces, '&' and the like stay part of the search.
            String url = AppConfig.apiBaseUrl + "/category?app_id=" + AppConfig.configVersion + "&search=" + URLEncoder.encode(keyword, "UTF-8") + "&page=" + page;
            String response = HttpHelper.get(url);
            JSONArray respArray = new JSONArray(response);
            if (respArray.length() > 0) {
                this.categories = new ArrayList<>();
                Type type = new TypeToken<List<Playlist>>() {
                }.getType();
                categories = gson.fromJson(respArray.toString(), type);
                return "1";
            } else {

                // An empty array is reported as "-1", apart from failure, so the end of paging is
                // visible to the listener; categories stays null.
                return "-1";
            }

        } catch (Exception ex) {
            // A null keyword makes URLEncoder.encode throw, which also lands here as "0".
            ex.printStackTrace();
            return "0";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onResult(result, categories);
        super.onPostExecute(result);
    }
}
