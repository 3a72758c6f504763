/*
 * Loads one page of productions matching a search keyword and delivers them to a
 * SingerListCallback as Singer objects. onStart fires before the request. doInBackground fetches a
 * JSON array and parses it with Gson into the productions field. onPostExecute passes a status
 * code and that field to onResult: "1" for a non-empty page, "-1" for an empty array and "0" for
 * any exception. The list is null in the last two cases.
 */
package app.net.task;

import android.os.AsyncTask;

import app.callback.SingerListCallback;
import app.model.Singer;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.music.utils.AppConfig;
import com.music.utils.HttpHelper;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ProductionFetchTask extends AsyncTask<String, String, String> {

    private final String keyword;
    private ArrayList<Singer> productions;
    private final Gson gson = new Gson();
    private SingerListCallback listener;
    private final int page;

    public ProductionFetchTask(SingerListCallback listener, int page, String keyword) {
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
            String url = AppConfig.apiBaseUrl + "/production?app_id=" + AppConfig.configVersion + "&search=" + URLEncoder.encode(keyword, "UTF-8") + "&page=" + this.page;
            String response = HttpHelper.get(url);
            JSONArray respArray = new JSONArray(response);
            if (respArray.length() > 0) {
                this.productions = new ArrayList<>();
                Type type = new TypeToken<List<Singer>>() {
                }.getType();
                productions = gson.fromJson(respArray.toString(), type);
                return "1";
            } else {
                // An empty array gives "-1" rather than "0", so the listener can tell the end of
                // the results from an error.
                return "-1";
            }

        } catch (Exception ignored) {
        }
        // Reached only after an exception, which is swallowed without a trace, including a null
        // keyword rejected by URLEncoder; productions is left null.
        return "0";
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onResult(result, productions);
        super.onPostExecute(result);
    }
}
