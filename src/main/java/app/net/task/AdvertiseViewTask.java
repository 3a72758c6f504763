/*
 * Reports that an advertisement was viewed by sending a GET to the view endpoint for the id given
 * at construction and logging the response body. Nothing is passed back to a caller.
 */
package app.net.task;

import android.os.AsyncTask;
import android.util.Log;

import com.music.utils.AppConfig;
import com.music.utils.HttpHelper;

public class AdvertiseViewTask extends AsyncTask<String, String, String> {

    private int adId;

    public AdvertiseViewTask(int id) {
        this.adId = id;
    }

    @Override
    protected void onPreExecute() {


        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {

        try {
            String url = AppConfig.apiBaseUrl + "/advertise/view/" + adId;
            String response = HttpHelper.get(url);
            Log.i("ViewAdvertisedata:", response);
            // Success means only that the GET and the log call did not throw; the "0" from the
            // catch is likewise dropped by onPostExecute.
            return "1";
        } catch (Exception ex) {
            return "0";
        }
    }

    @Override
    protected void onPostExecute(String result) {

        super.onPostExecute(result);
    }
}
