package com.garretix.cphone.user;

import android.os.Bundle;

import com.garretix.cphone.base.BaseActivity;
import com.garretix.cphonepro.R;

/**
 * Only shows the static guide layout and holds no state.
 */
public class UserGuideActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide);
    }
}
