/*
 * Passes control straight on: when created it starts SplashScreenActivity with
 * FLAG_ACTIVITY_CLEAR_TOP, then finishes itself so it does not remain open.
 */
package com.prinotec.road.activity;

import android.content.Intent;
import android.os.Bundle;

public class RoadBrowsablActivity extends BaseActivity {

    @Override
    protected String getTag() {
        return "RoadBrowsable";
    }

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        Intent i = new Intent(this, SplashScreenActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }
}
