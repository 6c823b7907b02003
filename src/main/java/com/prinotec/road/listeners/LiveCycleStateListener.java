/*
 * Declares callbacks for Android lifecycle events: state saving, pause, resume, stop, view and
 * component destruction, back presses and activity results.
 */
package com.prinotec.road.listeners;

import android.content.Intent;
import android.os.Bundle;

public interface LiveCycleStateListener {
    void onSaveInstanceState(Bundle outState);

    void onDestroy();

    void onStop();

    void onResume();

    void onPause();

    boolean onBackPressed();

    void onDestroyView();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
