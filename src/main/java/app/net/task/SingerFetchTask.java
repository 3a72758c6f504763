/*
 * Loads one page of singers matching a search keyword and delivers them to an AlbumListCallback as
 * Album objects. onStart fires before the request. doInBackground fetches a JSON array and parses
 * it with Gson into the singers field, which onPostExecute passes to onResult with a status code.
 * The codes are "1" for a non-empty page, "-1" for an empty array and "0" for any exception, with
 * the list null in the last two cases.
 */
package app.net.task;

import android.os.AsyncTask;

import app.callback.AlbumListCallback;
import app.model.Album;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.music.utils.AppConfig;
import com.music.utils.HttpHelper;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SingerFetchTask extends AsyncTask<String, String, String> {

    private String keyword;
    private ArrayList<Album> singers;
    private final Gson gson = new Gson();
    private final AlbumListCallback listener;
    private int page;

    public SingerFetchTask(AlbumListCallback listener, String keyword, int page) {
        this.listener = listener;
        this.keyword = keyword;
        this.page = page;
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
            String url = AppConfig.apiBaseUrl + "/singer?app_id=" + AppConfig.configVersion + "&search=" + URLEncoder.encode(keyword, "UTF-8") + "&page=" + page;
            String response = HttpHelper.get(url);
            JSONArray respArray = new JSONArray(response);
            if (respArray.length() > 0) {
                this.singers = new ArrayList<>();
                Type type = new TypeToken<List<Album>>() {
                }.getType();
                singers = gson.fromJson(respArray.toString(), type);
                return "1";
            } else {

                // An empty array is reported as "-1", apart from failure, marking the end of the
                // results; singers stays null.
                return "-1";
            }

        } catch (Exception ex) {
            // A null keyword makes URLEncoder.encode throw, so it also ends here as "0".
            ex.printStackTrace();
            return "0";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onResult(result, singers);
        super.onPostExecute(result);
    }


}
