/*
 * Shows a title and a message passed as intent extras in the two text views of its layout.
 */
package com.music.sdab;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ReceiveNotificationActivity extends AppCompatActivity {

    TextView titleView;
    TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_receive_notification);
        titleView = (TextView) findViewById(R.id.title);
        messageView = (TextView) findViewById(R.id.message);
        // Both views are filled only when a title extra exists; message is read without its own
        // check, so a missing message extra gives null.
        if (getIntent().hasExtra("title"))
        {
            String title = getIntent().getStringExtra("title");
            String message = getIntent().getStringExtra("message");
            titleView.setText(title);
            messageView.setText(message);
        }
    }
}
