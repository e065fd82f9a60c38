/*
 * Stand-in for the host app's home screen, only its part here: each resume calls UgHome.onResume,
 * and its Sports button opens the sports screen, as the host's menu does.
 */
package com.haxapps.xciptv7;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

public class HomeActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Button sports = new Button(this);
        sports.setText("Sports");
        sports.setOnClickListener(v -> startActivity(
                new Intent(this, com.bratetec.sports.UgSportsActivity.class)));
        setContentView(sports);
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.bratetec.fix.UgHome.onResume(this);
    }
}
