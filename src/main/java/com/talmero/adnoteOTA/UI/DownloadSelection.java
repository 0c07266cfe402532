/*
 * Lets the user turn ringing for new messages on or off. Each checkbox change stores "Y" or "N"
 * through PreferenceHelper.setRingMe.
 */
package com.talmero.adnoteOTA.UI;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.talmero.adnoteOTA.R;

import unnamed.PreferenceHelper;

/**
 * Settings screen: whether new messages ring ("Y") or stay silent ("N").
 */
public class DownloadSelection extends AdnoteActivity {

    CheckBox ringMeBox;
    PreferenceHelper preferenceHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_selection);
        titleText.setText("Settings");
        // The shared search header is hidden because this screen has nothing to search.
        searchChatLayout.setVisibility(View.GONE);

        preferenceHelper = new PreferenceHelper(this);
        ringMeBox = (CheckBox) findViewById(R.id.cb_ringMe);
        // The box starts checked only when the stored value is exactly "Y". An unset (null) value
        // counts as off.
        ringMeBox.setChecked("Y".equals(preferenceHelper.getRingMe()));
        ringMeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferenceHelper.setRingMe(isChecked ? "Y" : "N");
            }
        });
    }
}
