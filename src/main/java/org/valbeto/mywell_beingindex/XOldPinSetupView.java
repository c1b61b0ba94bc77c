/*
 * Shows the PIN setup layout and nothing else; no listeners, checks or preferences are wired up.
 */
package org.valbeto.mywell_beingindex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class XOldPinSetupView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_setup_view);
    }
}
