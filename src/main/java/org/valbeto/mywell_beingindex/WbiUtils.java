/*
 * Static helpers for the sign-in screens: pairing a button with a progress bar to show loading,
 * greying out and disabling a button, and running a callback after a delay given in seconds.
 */
package org.valbeto.mywell_beingindex;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

public class WbiUtils
{
    public static void setButtonLoading(Button button, ProgressBar progressBar, boolean is_loading)
    {
        // Ending the loading state always re-enables the button, whatever its state was before
        // loading began.
        if(is_loading) {
            progressBar.setVisibility(View.VISIBLE);
            setButtonEnabled(button, false);
        }
        else {
            progressBar.setVisibility(View.GONE);
            setButtonEnabled(button, true);
        }
    }

    public static void setButtonEnabled(Button button, boolean enabled)
    {
        if(enabled) {
            // Removing the filter and restoring full opacity undoes the disabled look. Disabling
            // multiplies the background by gray and sets 75% opacity.
            button.getBackground().setColorFilter(null);
            button.setAlpha(1.0f);
        }
        else {
            button.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            button.setAlpha(0.75f);
        }
        button.setEnabled(enabled);
    }

    public interface DelayCallback
    {
        void afterDelay();
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one, such as the main thread, and the callback runs there. Seconds become milliseconds,
     * so 3 becomes 3000 ms.
     */
    public static void delay(int secs, final DelayCallback delayCallback)
    {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                delayCallback.afterDelay();
            }
        }, secs*1000);
    }
}
