package app.view.alert;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.music.sdab.R;

/**
 * A coloured message bar (green for success, red for error) laid over the activity's content,
 * which removes itself after the given time.
 */
public class AlertBar {
    public static final int SUCCESS = 1;
    public static final int ERROR = 2;

    public static final int POSITION_TOP = Gravity.TOP;
    public static final int POSITION_BOTTOM = Gravity.BOTTOM;
    public static final int DEFAULT_POSITION = POSITION_TOP;

    private final FrameLayout container;
    private final TextView bar;
    private final int position;
    private final int durationMs;

    private AlertBar(FrameLayout container, TextView bar, int position, int durationMs) {
        this.container = container;
        this.bar = bar;
        this.position = position;
        this.durationMs = durationMs;
    }

    /**
     * Builds a bar for the activity. It goes into root when root is a FrameLayout (such as
     * android.R.id.content), otherwise into the activity's content frame.
     */
    public static AlertBar make(View root, Activity activity, int type, String message, int position, int durationMs) {
        FrameLayout container = root instanceof FrameLayout
                ? (FrameLayout) root
                : (FrameLayout) activity.findViewById(android.R.id.content);
        TextView bar = new TextView(activity);
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, activity.getResources().getDisplayMetrics()));
        bar.setPadding(padding, padding, padding, padding);
        bar.setGravity(Gravity.CENTER);
        bar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        bar.setTextColor(ContextCompat.getColor(activity, R.color.alert_bar_text));
        bar.setBackgroundColor(ContextCompat.getColor(activity, type == ERROR ? R.color.alert_bar_error : R.color.alert_bar_success));
        bar.setText(message);
        return new AlertBar(container, bar, position, durationMs);
    }

    /** Adds the bar on top of the content and removes it after the duration. */
    public void show() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, position);
        container.addView(bar, params);
        bar.bringToFront();
        new Handler(Looper.getMainLooper()).postDelayed(() -> container.removeView(bar), durationMs);
    }
}
