/*
 * Controls a count badge inside a given view: increment raises the count and shows it with its
 * container, and reset sets the count to zero and hides both.
 */
package com.music.sdab;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

public class NotificationBadge {

    // Counter
    private TextView countText;
    private CardView countContainer;
    private int count = 0;

    public NotificationBadge(View rootView) {
        countText = rootView.findViewById(R.id.notificationNumber);
        countContainer = rootView.findViewById(R.id.notificationNumberContainer);

        ConstraintLayout notificationView = rootView.findViewById(R.id.bellIcon);

    }

    void increment() {
        count++;
        // Past 99 the count keeps rising, but the text is left as it was, so the 100th call only
        // logs and the badge stays at "99".
        if (count > 99) {
            Log.d("Counter", "Maximum Number Reached!");
        } else {
            countText.setText(String.valueOf(count));
            countText.setVisibility(View.VISIBLE);
            countContainer.setVisibility(View.VISIBLE);
        }
    }

    void reset() {
        count = 0;
        countText.setText(String.valueOf(count));
        countText.setVisibility(View.GONE);
        countContainer.setVisibility(View.GONE);
    }


}
