/*
 * Loads one page of albums matching a search keyword within a production and delivers them to a
 * CategoryListCallback as Category objects. onStart fires before the request. doInBackground
 * builds the URL, fetches a JSON array and parses it with Gson into the albums field.
 * onPostExecute then passes a status code and that field to onResult. The codes are "1" for a
 * non-empty page, "-1" for an empty array and "0" for any exception; in the last two cases the
 * list is null.
 */
package app.net.task;

import android.os.AsyncTask;
import android.util.Log;

import app.callback.CategoryListCallback;
import app.model.Category;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.music.utils.AppConfig;
import com.music.utils.HttpHelper;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AlbumFetchTask extends AsyncTask<String, String, String> {

    private ArrayList<Category> albums;
    private final Gson gson = new Gson();
    private CategoryListCallback listener;
    private String keyword;
    private String productionId;
    private int page;

    public AlbumFetchTask(CategoryListCallback listener, String keyword, String productionId, int page) {
        this.listener = listener;
        this.keyword = keyword;
        this.productionId = productionId;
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
            String url = AppConfig.apiBaseUrl + "/album?app_id=" + AppConfig.configVersion + "&search=" + URLEncoder.encode(keyword, "UTF-8") + "&page=" + page + "&production_id=" + productionId;
            Log.i("Fetch Album: ", url + "");
            String response = HttpHelper.get(url);
            JSONArray respArray = new JSONArray(response);
            if (respArray.length() > 0) {
                // Gson builds its own list in the next step, and that list is the one delivered to
                // onResult.
                this.albums = new ArrayList<>();
                Type type = new TypeToken<List<Category>>() {
                }.getType();
                albums = gson.fromJson(respArray.toString(), type);
                return "1";
            } else {

                // An empty array gives "-1" rather than "0", keeping the end of the results
                // distinct from a failure; albums stays null.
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
        listener.onResult(result, albums);
        super.onPostExecute(result);
    }
}
