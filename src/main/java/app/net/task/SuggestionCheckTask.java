/*
 * Submits a music suggestion by POSTing the caller's request body to the suggestion endpoint and
 * tells a StringListCallback whether the server answered with an id. onStart fires before the
 * post. onResult receives only the status code: "1" when the response is a JSON object with an
 * "id" key, and "0" otherwise.
 */
package app.net.task;

import android.os.AsyncTask;

import app.callback.StringListCallback;

import com.music.utils.AppConfig;
import com.music.utils.HttpHelper;

import okhttp3.RequestBody;

import org.json.JSONObject;

public class SuggestionCheckTask extends AsyncTask<String, String, String> {

    private StringListCallback listener;
    /**
     * Supplied by the caller and handed to HttpHelper.post as the request body.
     */
    private RequestBody body;

    public SuggestionCheckTask(StringListCallback listener, RequestBody body) {
        this.listener = listener;
        this.body = body;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {

        try {
            String url = AppConfig.apiBaseUrl + "/music/suggestion?app_id=" + AppConfig.configVersion;
            String response = HttpHelper.post(url, body);
            JSONObject object = new JSONObject(response);
            // JSONObject.get throws when "id" is absent, so a response without it reaches the
            // catch and falls through to "0".
            Object id = object.get("id");
            if (id != null) {
                return "1";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "0";
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onResult(result);
        super.onPostExecute(result);
    }
}
