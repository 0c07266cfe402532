/*
 * Settings screen built on AdnoteActivity that shows a three-entry list inside the base layout's
 * content container. onCreate first runs the base setup for the header and drawer, then inflates
 * its own layout into the base container, sets the title to "Menu" (which stops the header icon
 * from opening the drawer) and hides the search-chat bar. It builds the label maps, binds them
 * with MenuAdapter and handles taps itself, sending Media to DownloadSelection, About to
 * AboutAdnote and Profile to Profile only when a connection is available.
 */
package com.talmero.adnoteOTA.UI;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.talmero.adnoteOTA.R;
import com.talmero.adnoteOTA.Services.TalmeroListTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.Logger;
import unnamed.NetworkUtils;

public class AdnoteSettings extends AdnoteActivity implements AdapterView.OnItemClickListener {

    private static final String SETTINGS_TAG = AdnoteSettings.class.getSimpleName();
    LayoutInflater settingsInflater;
    ListView listView;
    MenuAdapter adapter;
    boolean normalSizedScreen = false;
    int screenDensityDpi;
    private Context settingsContext;
    private ArrayList<HashMap<String, Object>> settingsItems;
    /**
     * Holds the same string as the base class's settingNameKey, which is private there and so
     * cannot be reached from here.
     */
    private static String settingKey = "setting_name";
    private String[] settingsFromKeys;
    private int[] settingsToViewIds;

    /**
     * Three single-entry maps; list order fixes the row positions, so position 0 is "Profile" and
     * 1 is "Media".
     */
    private void populateSettingsItems() {

        settingsItems = new ArrayList<HashMap<String, Object>>();


        HashMap map1 = new HashMap();
        map1.put(settingKey, "Profile");
        settingsItems.add(map1);

        HashMap map2 = new HashMap();
        map2.put(settingKey, "Media");
        settingsItems.add(map2);

        HashMap map3 = new HashMap();
        map3.put(settingKey, "About");
        settingsItems.add(map3);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first, because it sets baseLayout, titleText and searchChatLayout, which are
        // used right below.
        super.onCreate(savedInstanceState);

        settingsContext = AdnoteSettings.this;
        // Resolves to the base override, so this layout is inflated into the base container rather
        // than replacing the whole window content.
        setContentView(R.layout.adnote_settings);
        titleText.setText("Menu");
        searchChatLayout.setVisibility(View.GONE);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenDensityDpi = displayMetrics.densityDpi;

        // Same size-class check as the base class; only the normal size sets normalSizedScreen.
        if ((settingsContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            Logger.log(SETTINGS_TAG, "Alex Large screen");

        } else if ((settingsContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {

            normalSizedScreen = true;

            Logger.log(SETTINGS_TAG, "Alex Normal sized screen");

        } else if ((settingsContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {

            Logger.log(SETTINGS_TAG, "Alex Small sized screen");
        } else if ((settingsContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {

            Logger.log(SETTINGS_TAG, "Alex X-large sized screen");
        } else {

            Logger.log(SETTINGS_TAG, "Screen size is neither large, normal or small " + screenDensityDpi);
        }

        populateSettingsItems();

        // Kept in a field because MenuAdapter.getView inflates rows through it.
        settingsInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        settingsFromKeys = new String[]{settingKey};
        settingsToViewIds = new int[]{R.id.tv_setting};

        // The adapter and onItemClick share the settingsItems reference, so positions line up
        // between display and dispatch.
        adapter = new MenuAdapter(settingsContext, settingsItems, R.layout.settings_main_row, settingsFromKeys, settingsToViewIds);
        listView = (ListView) findViewById(R.id.lv_settings);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);


    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // SimpleAdapter reports each row's id as its position, so the id works as an index here;
        // e.g. a tap on the third row gives id 2, which is "About".
        HashMap selectedHashMap = settingsItems.get((int) id);
        Logger.log(SETTINGS_TAG, "Selected hashmap: " + selectedHashMap.toString());
        String selectedSetting = selectedHashMap.get(settingKey).toString();

        // Labels are compared case-insensitively; "Media" opens the same screen that the base
        // drawer's "Settings" entry does.
        if (selectedSetting.equalsIgnoreCase("Media")) {
            Intent downLoadSelectionIntent = new Intent(AdnoteSettings.this, DownloadSelection.class);
            startActivity(downLoadSelectionIntent);
        } else if (selectedSetting.equalsIgnoreCase("About")) {
            Intent aboutAdnote = new Intent(AdnoteSettings.this, AboutAdnote.class);
            startActivity(aboutAdnote);
        } else if (selectedSetting.equalsIgnoreCase("Profile")) {

            if (NetworkUtils.isConnected(settingsContext)) {
                Intent profileActivity = new Intent(AdnoteSettings.this, Profile.class);
                startActivity(profileActivity);
            } else {
                Toast.makeText(AdnoteSettings.this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
            }


        }

        // Forces the visible rows to rebind from settingsItems after a selection.
        listView.invalidateViews();

    }

    /**
     * Text-only rows, without the icons the base drawer adapter adds.
     */
    class MenuAdapter extends SimpleAdapter {

        MenuRowHolder holder;

        public MenuAdapter(Context context,
                           List<? extends Map<String, ?>> data, int resource, String[] from,
                           int[] to) {
            super(context, data, resource, from, to);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row inflates and caches its child views in a holder, while a recycled row
            // takes its holder back from the tag stored at the end of getView.
            if (convertView == null) {
                convertView = settingsInflater.inflate(R.layout.settings_main_row, null);
                holder = new MenuRowHolder();
                holder.titleText = (TalmeroListTextView) convertView.findViewById(R.id.tv_setting);
                holder.row = (LinearLayout) convertView.findViewById(R.id.ll_row);
            } else {
                holder = (MenuRowHolder) convertView.getTag();
            }

            HashMap selectedHashMap = settingsItems.get(position);
            Logger.log(SETTINGS_TAG, "___HASHMAP::::" + selectedHashMap.toString());

            holder.titleText.setText(selectedHashMap.get(settingKey).toString());
            convertView.setTag(holder);

            return convertView;
        }

    }

    /**
     * Caches the child views of one settings row for reuse when a row is recycled.
     */
    class MenuRowHolder {

        LinearLayout row;
        public TalmeroListTextView titleText;
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
