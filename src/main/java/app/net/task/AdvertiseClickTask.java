/*
 * Reports a click on an advertisement by sending a GET to the click endpoint for the id given at
 * construction, on a worker thread. No caller learns the outcome, because onPostExecute only calls
 * super.
 */
package app.net.task;

import android.os.AsyncTask;

import com.music.utils.AppConfig;
import com.music.utils.HttpHelper;

public class AdvertiseClickTask extends AsyncTask<String, String, String> {

    private int adId;

    public AdvertiseClickTask(int id) {
        this.adId = id;
    }

    @Override
    protected void onPreExecute() {


        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {

        try {
            String url = AppConfig.apiBaseUrl + "/advertise/click/" + adId;
            HttpHelper.get(url);
            // "1" means only that the GET did not throw; any exception gives "0", and
            // onPostExecute ignores both.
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
