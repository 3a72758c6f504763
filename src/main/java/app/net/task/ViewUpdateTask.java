/*
 * Records a view of a song by sending a GET to the music view endpoint with the song id in the
 * query, logging once a response arrives. The outcome reaches no caller, since onPostExecute only
 * calls super.
 */
package app.net.task;

import android.os.AsyncTask;
import android.util.Log;

import com.music.utils.AppConfig;
import com.music.utils.HttpHelper;

public class ViewUpdateTask extends AsyncTask<String, String, String> {

    private String songId;
    private static final String TAG = ViewUpdateTask.class.getSimpleName();

    public ViewUpdateTask(String id) {
        this.songId = id;
    }

    @Override
    protected void onPreExecute() {


        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {

        try {
            // The id is appended without encoding, so it must already be URL-safe.
            String resp = HttpHelper.get(AppConfig.apiBaseUrl + "/music/view?id=" + songId);
            if (resp != null) {
                Log.i(TAG, "Update view finished ");
            }


            // Returns "1" whenever no exception is thrown, even when the response is null.
            return "1";

        } catch (Exception ex) {
            ex.printStackTrace();
            return "0";
        }
    }

    @Override
    protected void onPostExecute(String s) {

        super.onPostExecute(s);
    }
}
