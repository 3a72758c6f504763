/*
 * Remembers in the "khmermusic-welcome" preferences file whether the app has been launched before.
 */
package com.music.sdab;

import android.content.Context;
import android.content.SharedPreferences;

public class WelcomePrefs {

    Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    int counter = 0;

    public WelcomePrefs(Context context){
        this.context = context;
        prefs = context.getSharedPreferences("khmermusic-welcome", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }


    public boolean isFirstTimeLaunch(){
        // Returns true until setFirstTimeLaunch stores a value, because true is the default for a
        // missing key.
        return prefs.getBoolean("IsFirstTimeLaunch", true);
    }



    public void setFirstTimeLaunch(boolean isFirstTimeLaunch){
        prefsEditor.putBoolean("IsFirstTimeLaunch", isFirstTimeLaunch);
        // Reuses the constructor's single editor; commit() writes synchronously and its result is
        // ignored.
        prefsEditor.commit();
    }

}
