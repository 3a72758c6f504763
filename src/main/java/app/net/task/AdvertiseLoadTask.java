/*
 * Fetches one advertisement from the advertise endpoint named by path and hands it to an
 * AdItemCallback. onStart fires on the UI thread before the request. doInBackground fetches and
 * parses on a worker thread and stores the parsed item in the result field. onPostExecute reads
 * that field back on the UI thread and calls onItemSelected on success or onDone otherwise.
 */
package app.net.task;

import android.os.AsyncTask;
import android.util.Log;

import app.callback.AdItemCallback;
import app.model.AdvertiseItem;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.music.utils.AppConfig;
import com.music.utils.HttpHelper;

import java.lang.reflect.Type;

import org.json.JSONObject;

public class AdvertiseLoadTask extends AsyncTask<String, String, String> {

    /**
     * Starts as an empty AdvertiseItem and is replaced by the parsed one only on success; the
     * listener receives it only when the status is "1".
     */
    private AdvertiseItem result;
    private final AdItemCallback listener;
    private String path;
    private final Gson gson = new Gson();

    public AdvertiseLoadTask(final AdItemCallback listener, final String path) {
        this.result = new AdvertiseItem();
        this.listener = listener;
        this.path = path;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        // Any failure leaves status at "0", so the listener gets onDone instead of an item; this
        // covers the request, the JSON parse or Gson.
        String status = "0";
        try {
            String url = AppConfig.apiBaseUrl + "/advertise/" + this.path;
            Log.i("LoadAdvertisingOn", "Url: " + url);
            String response = HttpHelper.get(url);
            JSONObject respObject = new JSONObject(response);

            // A missing "error" flag is not treated as an error
            try {
                boolean error = respObject.getBoolean("error");
                if (error) {
                    return "0";
                }
            } catch (Exception ignored) {}
            Type type = new TypeToken<AdvertiseItem>() {}.getType();
            // The whole response object, error flag included, is mapped onto AdvertiseItem.
            result = gson.fromJson(respObject.toString(), type);
            status = "1";
        } catch (Exception ignored) {}
        return status;
    }

    @Override
    protected void onPostExecute(String result) {

        if (result.equals("1")) {
            listener.onItemSelected(this.result);
        } else {
            listener.onDone();
        }

        super.onPostExecute(result);
    }
}
