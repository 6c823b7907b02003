/*
 * Hosts one chat messenger fragment for a chat ID and sender user passed in the launch intent.
 * getIntent packs both into a nested bundle, which onCreate unpacks on a fresh start; after
 * recreation the fragment is restored from saved state instead. Back presses and activity results
 * go to the current fragment, and the action bar back button finishes the activity.
 */
package com.prinotec.road.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.s2b.roadsdk.model.User;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.fragment.BaseFragment;
import com.prinotec.road.fragment.chat.MainChatMessengerFragment;
import com.prinotec.road.view.ActionBarHybrid;

public class MainChatMessengerActivity extends BaseActivity {
    public static final String TAG = "MainChatMessengerActivity";

    /**
     * The current content fragment; switchContent replaces it, and it is saved under a fixed key
     * so it survives recreation.
     */
    private BaseFragment mContent;

    //=================================================
    // static methods
    //=================================================

    public static Intent getIntent(Context context, String chatId, User fromUser) {
        Intent intent = new Intent(context, MainChatMessengerActivity.class);

        Bundle dataBundle = new Bundle();
        dataBundle.putString("CHAT_ID", chatId);
        dataBundle.putParcelable("FROM_USER", fromUser);

        intent.putExtra("DATA", dataBundle);
        return intent;
    }

    //=================================================
    // override methods
    //=================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__main_chat_messeger);

        // On recreation the fragment manager supplies the saved fragment, so the intent is not
        // read again and no second chat fragment is created.
        if (savedInstanceState != null) {
            mContent = (BaseFragment) getSupportFragmentManager().getFragment(
                    savedInstanceState, "MainChatMessengerActivitymContent");
        } else {
            Bundle dataBundle = getIntent().getBundleExtra("DATA");
            String chatId = dataBundle.getString("CHAT_ID");
            User user = dataBundle.getParcelable("FROM_USER");

            L.d(TAG + " onCreate() chatId: " + chatId);
            L.d(TAG + " onCreate() user.username: " + user.username);
            mContent = MainChatMessengerFragment.newInstance(chatId, user);
        }

        switchContent(mContent);

        setupActionBar();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only an attached fragment is stored, because putFragment needs a fragment that the
        // manager currently holds.
        if (mContent != null && mContent.isAdded()) {
            getSupportFragmentManager().putFragment(outState, "MainChatMessengerActivitymContent", mContent);
        }
    }

    @Override
    public void onBackPressed() {
        // A true return from the fragment finishes the activity and false keeps it open; with no
        // fragment the activity finishes at once.
        if (mContent == null || mContent.onBackPressed()) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets the fragment receive results of activities that were started through
        // this activity.
        if (mContent != null) {
            mContent.onActivityResult(requestCode, resultCode, data);
        }
    }

    //=================================================
    // Base methods
    //=================================================

    public void switchContent(BaseFragment fragment) {
        if (fragment != null) {
            mContent = fragment;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            ft.replace(R.id.content_frame, mContent);
            ft.commit();
        }
    }

    /**
     * Gives the chat screen a fixed title, a shadowed bar, and a back icon that finishes the
     * activity instead of going through onBackPressed.
     */
    private void setupActionBar() {
        ActionBarHybrid abh = getActionBarHybrid();
        abh.setVisibility(1);
        abh.setBgSecondResId(R.drawable.abh__main_bg_no_line);
        abh.setStatusBarBgColor(getResources().getColor(R.color.main_menu__bg));

        abh.setTitle("Test chat");
        abh.setTitleColor(getResources().getColor(R.color.main__actionbar_bg_bottom_line));
        abh.setSubTitleColor(getResources().getColor(R.color.main__actionbar_bg_bottom_line));
        abh.setShowShadowBottom(true);

        // action button
        abh.setActionBtnVisibility(false);

        // back button
        abh.setBackBtnArrowVisible(false);
        abh.setBackBtnVisible(true);
        abh.setBackBtnIconResId(R.drawable.drawer_back_red);
        abh.setOnBackBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        abh.setLoadingTitle(getString(R.string.updating_vs_dots));
        abh.setLoadingBgColor(getResources().getColor(R.color.main__actionbar_bg_bottom_line));
        abh.setOnLoadingStateListener(new ActionBarHybrid.OnLoadingStateListener() {
            @Override
            public void onLoadingStateChange(TextView title, boolean isLoading) {
                if (isLoading) {
                    title.setText(getString(R.string.updating_vs_dots));
                } else {
                    title.setText(getString(R.string.slide_to_start_update));
                }
            }
        });
    }

    //=================================================
    // Override methods
    //=================================================

    @Override
    protected String getTag() {
        return TAG;
    }


}
