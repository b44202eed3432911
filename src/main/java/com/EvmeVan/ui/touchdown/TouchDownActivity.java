package com.EvmeVan.ui.touchdown;

import android.os.Bundle;

import com.EvmeVan.R;

/**
 * The MBA consulting contact form of TouchDown (name, phone, WeChat, QQ) with its QR code.
 */
public class TouchDownActivity extends TouchDownFormActivity {

    private static final int TYPE_MBA_CONSULTING = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_touch_down);
        setInputActivity(true);
        initUserForm();
    }

    @Override
    protected int getType() {
        return TYPE_MBA_CONSULTING;
    }
}
