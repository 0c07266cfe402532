/*
 * Base activity that supplies a shared header, a slide-out drawer menu and a content container for
 * subclasses to fill. onCreate inflates the activity's own layout through super.setContentView,
 * looks up the header and drawer views, builds six label maps and binds them to the drawer list
 * through SettingsAdapter. The overridden setContentView inflates a subclass layout into
 * baseLayout, so subclasses must call it after super.onCreate has found that container. A drawer
 * tap flows through DrawerItemClickListener to onMenuItemSelected, which dispatches on the label
 * text to another activity, a share chooser, the store page or the help PDF. The header icon opens
 * the drawer unless the title reads "Menu", and the co-brand icon opens a web page.
 */
package com.talmero.adnoteOTA.UI;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.talmero.adnoteOTA.PdfActivity;
import com.talmero.adnoteOTA.R;
import com.talmero.adnoteOTA.Services.TalmeroListTextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.Logger;
import unnamed.NetworkUtils;

public class AdnoteActivity extends Activity implements View.OnClickListener {

    private static final String TAG = AdnoteActivity.class.getSimpleName();
    LayoutInflater inflater;
    ListView drawerList;
    SettingsAdapter settingsAdapter;
    private Context context;
    /**
     * Single map key for every drawer row; it serves as the SimpleAdapter from-key and is also
     * read back to get the label in onMenuItemSelected and getView.
     */
    private static String settingNameKey = "setting_name";
    public static String playStoreUrl = "https://play.google.com/store/apps/details?id=com.talmero.adnoteOTA";
    /**
     * Concatenated once when the class initialises, so a later reassignment of playStoreUrl does
     * not change this text.
     */
    public static String shareText = " Hey, I am using Ignite Messenger to receive market trading tips as part of the one-year IGNITE trader mentoring program from ExampleBroker. Enroll for the program to benefit from the markets. Download the free app from Play Store now!\n" + playStoreUrl;
    protected DrawerLayout drawerLayout;
    protected LinearLayout slideDrawer;
    protected LinearLayout searchChatLayout;
    protected LinearLayout headerImageLayout;
    protected TalmeroListTextView titleText;
    protected EditText headerSearchEdit;
    ImageView headerIcon;
    ImageView coBrandIcon;
    ImageView searchChatIcon;
    /**
     * Set to true in onCreate only when the screen size class is normal; it stays false for every
     * other size.
     */
    boolean normalScreen = false;
    /**
     * Captured in onCreate from the default display and only logged in the size fallback branch.
     */
    int densityDpi;
    /**
     * Container that the overridden setContentView inflates into; it is null until onCreate has
     * run findViewById.
     */
    LinearLayout baseLayout;
    /**
     * Drawer rows in display order; a list position is used directly as an index here, so
     * onMenuItemSelected and getView must both read this same list.
     */
    private ArrayList<HashMap<String, Object>> menuItems;
    private String[] fromKeys;
    private int[] toViewIds;

    /**
     * Rebuilds the list with six single-entry maps; their insertion order fixes drawer positions,
     * e.g. position 2 is "Share" and position 5 is "Help".
     */
    private void populateMenuItems() {

        menuItems = new ArrayList<HashMap<String, Object>>();

        HashMap map1 = new HashMap();
        map1.put(settingNameKey, "Profile");
        menuItems.add(map1);

        HashMap map2 = new HashMap();
        map2.put(settingNameKey, "Settings");
        menuItems.add(map2);

        HashMap map3 = new HashMap();
        map3.put(settingNameKey, "Share");
        menuItems.add(map3);

        HashMap map4 = new HashMap();
        map4.put(settingNameKey, "Rate");
        menuItems.add(map4);

        HashMap map5 = new HashMap();
        map5.put(settingNameKey, "About");
        menuItems.add(map5);

        HashMap map6 = new HashMap();
        map6.put(settingNameKey, "Help");
        menuItems.add(map6);

    }


    /**
     * The label text is the dispatch key and is compared case-insensitively, while getView picks
     * icons with case-sensitive equals, so renaming an entry means changing all three places. A
     * label that matches no branch does nothing apart from the redraw at the end.
     */
    private void onMenuItemSelected(int position) {

        HashMap selectedHashMap = menuItems.get(position);
        Logger.log(TAG, "Selected hashmap: " + selectedHashMap.toString());
        String selectedSetting = selectedHashMap.get(settingNameKey).toString();
        if (selectedSetting.equalsIgnoreCase("Settings")) {
            Intent downLoadSelectionIntent = new Intent(AdnoteActivity.this, DownloadSelection.class);
            startActivity(downLoadSelectionIntent);
        } else if (selectedSetting.equalsIgnoreCase("About")) {
            Intent aboutAdnote = new Intent(AdnoteActivity.this, AboutAdnote.class);
            startActivity(aboutAdnote);
        } else if (selectedSetting.equalsIgnoreCase("Profile")) {

            // Profile opens only when NetworkUtils reports a connection; otherwise a short toast
            // appears and no activity starts.
            if (NetworkUtils.isConnected(context)) {
                Intent profileIntent = new Intent(AdnoteActivity.this, Profile.class);
                startActivity(profileIntent);
            } else {
                Toast.makeText(AdnoteActivity.this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
            }
        } else if (selectedSetting.equalsIgnoreCase("Share")) {
            shareApp();
        } else if (selectedSetting.equalsIgnoreCase("Rate")) {
            rateApp();
        } else if (selectedSetting.equalsIgnoreCase("Help")) {
            openHelp();
        }

        // Forces the visible rows to rebind from menuItems after the selection.
        drawerList.invalidateViews();
    }

    /**
     * Copies in 1 KB chunks and writes only the bytes read on each pass, so the last chunk is not
     * padded; e.g. 2500 input bytes are written as 1024, 1024 and 452. The streams are left open
     * for the caller to close.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = is.read(buffer)) != -1) {
            os.write(buffer, 0, bytesRead);
        }
    }

    private void openHelp() {

        // API 21 and later show the help through the in-app PdfActivity; older versions copy the
        // asset out and hand it to an external viewer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(this, PdfActivity.class);
            startActivity(intent);
        } else {

            openHelpPdfFromAssets();
        }

    }


    // Copies the help PDF from assets to internal storage and opens it in an external viewer.
    private void openHelpPdfFromAssets() {

        Log.v(TAG, "PdfReadFromAssets");

        AssetManager assetManager = getAssets();

        // Only the name is taken from outFile; openFileOutput writes into getFilesDir, so the file
        // URI built below points at this same copy. Each call overwrites the previous copy.
        File outFile = new File(getFilesDir(), "Ignite_Messenger_Push_Notification_Settings.pdf");
        InputStream in;
        OutputStream out;
        try {
            in = assetManager.open("Ignite_Messenger_Push_Notification_Settings.pdf");
            // World-readable mode lets the external viewer app open the file through a plain file
            // URI.
            out = openFileOutput(outFile.getName(), Context.MODE_WORLD_READABLE);
            copyStream(in, out);
            in.close();
            out.flush();
            out.close();

            // The explicit application/pdf type lets the system offer only apps that declare they
            // can view PDFs.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + getFilesDir() + "/Ignite_Messenger_Push_Notification_Settings.pdf"), "application/pdf");
            startActivity(intent);
        } catch (Exception e) {
            Log.v(TAG, e.getMessage());
        }
    }


    /**
     * Wraps ACTION_SEND in a chooser so the user picks the target app on every share.
     */
    public void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Ignite Messenger mobile app");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(Intent.createChooser(sendIntent, "Share Ignite Messenger via"));
    }

    public void rateApp() {
        // The literal is the same URL as playStoreUrl, so the two must be kept in step if the
        // listing changes.
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.talmero.adnoteOTA"));
        startActivity(rateIntent);
    }

    /**
     * On API 21 and later the system-bar background flag must be set and translucent status
     * cleared for setStatusBarColor to take effect; older versions keep their default bar.
     */
    @SuppressLint("NewApi")
    public void applyStatusBarColor() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.status_bar));

        }
    }

    @Override
    public void onClick(View v) {
        // Routes clicks by view id; the search-chat icon is registered in onCreate but falls to
        // default and does nothing here.
        switch (v.getId()) {
            case R.id.iv_headerIcon:

                // AdnoteSettings sets the title to "Menu", so on that screen the header icon does
                // not open the drawer.
                if (!(titleText.getText().toString().equals("Menu"))) {
                    drawerLayout.openDrawer(slideDrawer);
                }
                break;

            case R.id.iv_co_brand:

                Uri uri = Uri.parse("http://www.examplebroker.example/ignite/");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature has to be requested before any content is set, so this call comes
        // first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Calls the superclass directly because the override below would inflate into baseLayout,
        // which is still null at this point.
        super.setContentView(R.layout.adnote_activity);
        context = AdnoteActivity.this;
        applyStatusBarColor();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        densityDpi = displayMetrics.densityDpi;

        // Must be found before any subclass calls setContentView, or the subclass layout has no
        // parent to attach to.
        baseLayout = (LinearLayout) findViewById(R.id.ll_linBase);

        titleText = (TalmeroListTextView) findViewById(R.id.tv_screenTitle);

        headerImageLayout = (LinearLayout) findViewById(R.id.ll_headerImage);
        searchChatLayout = (LinearLayout) findViewById(R.id.ll_searchChat);

        headerSearchEdit = (EditText) findViewById(R.id.et_headersearch);
        headerIcon = (ImageView) findViewById(R.id.iv_headerIcon);
        headerIcon.setOnClickListener(this);
        searchChatIcon = (ImageView) findViewById(R.id.iv_searchChat);
        searchChatIcon.setOnClickListener(this);
        coBrandIcon = (ImageView) findViewById(R.id.iv_co_brand);
        coBrandIcon.setOnClickListener(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        slideDrawer = (LinearLayout) findViewById(R.id.slide_drawer);

        // Only the normal size sets normalScreen; an undefined size falls to the last branch.
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            Logger.log(TAG, "Alex Large screen");

        } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {

            normalScreen = true;

            Logger.log(TAG, "Alex Normal sized screen");

        } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {

            Logger.log(TAG, "Alex Small sized screen");
        } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {

            Logger.log(TAG, "Alex X-large sized screen");
        } else {

            Logger.log(TAG, "Screen size is neither large, normal or small " + densityDpi);
        }

        // The list must exist before the adapter is built, because the adapter and the click
        // handling share this exact list reference.
        populateMenuItems();
        // Stored for SettingsAdapter.getView, which inflates rows through this field.
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Maps the label key to tv_setting for SimpleAdapter, though getView below sets the text
        // itself.
        fromKeys = new String[]{settingNameKey};
        toViewIds = new int[]{R.id.tv_setting};

        settingsAdapter = new SettingsAdapter(context, menuItems, R.layout.settings_main_row, fromKeys, toViewIds);


        drawerList = (ListView) findViewById(R.id.left_drawer);
        drawerList.setAdapter(settingsAdapter);
        drawerList.setOnItemClickListener(new DrawerItemClickListener());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // Subclass layouts are inflated into the base container below the shared header.
    @Override
    public void setContentView(int layoutResID) {

        LayoutInflater cinflater = (LayoutInflater) getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing baseLayout as the root attaches the inflated hierarchy as its child, below the
        // header views from adnote_activity.
        cinflater.inflate(layoutResID, baseLayout);
    }

    /**
     * Runs the selection first, then closes the drawer and redraws the list.
     */
    class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onMenuItemSelected(position);
            drawerLayout.closeDrawer(slideDrawer);
            drawerList.invalidate();
        }
    }


    /**
     * Adds an icon to each row chosen by its label; the six drawables are loaded once per adapter
     * instance from the enclosing activity's resources.
     */
    class SettingsAdapter extends SimpleAdapter {

        SettingRowHolder holder;
        Drawable profileIcon = getResources().getDrawable(R.drawable.profile);
        Drawable shareIcon = getResources().getDrawable(R.drawable.shareapp);
        Drawable rateIcon = getResources().getDrawable(R.drawable.rate);
        Drawable settingsIcon = getResources().getDrawable(R.drawable.settings);
        Drawable aboutIcon = getResources().getDrawable(R.drawable.about);
        Drawable helpIcon = getResources().getDrawable(R.drawable.help);

        public SettingsAdapter(Context context,
                               List<? extends Map<String, ?>> data, int resource, String[] from,
                               int[] to) {
            super(context, data, resource, from, to);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row inflates its layout and caches child lookups in a holder, while a recycled
            // row takes its holder back from the tag set at the end of an earlier call.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.settings_main_row, null);
                holder = new SettingRowHolder();
                holder.titleText = (TalmeroListTextView) convertView.findViewById(R.id.tv_setting);
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_setting);
                holder.row = (LinearLayout) convertView.findViewById(R.id.ll_row);

            } else {
                holder = (SettingRowHolder) convertView.getTag();
            }

            HashMap selectedHashMap = menuItems.get(position);
            Logger.log(TAG, "___HASHMAP::::" + selectedHashMap.toString());

            // Case-sensitive match on the label; a label that matches none of these keeps whatever
            // icon the recycled row already showed.
            if (selectedHashMap.get(settingNameKey).toString().equals("Profile")) {
                holder.icon.setImageDrawable(profileIcon);
            } else if (selectedHashMap.get(settingNameKey).toString().equals("Settings")) {
                holder.icon.setImageDrawable(settingsIcon);
            } else if (selectedHashMap.get(settingNameKey).toString().equals("Share")) {
                holder.icon.setImageDrawable(shareIcon);
            } else if (selectedHashMap.get(settingNameKey).toString().equals("Rate")) {
                holder.icon.setImageDrawable(rateIcon);
            } else if (selectedHashMap.get(settingNameKey).toString().equals("About")) {
                holder.icon.setImageDrawable(aboutIcon);
            } else if (selectedHashMap.get(settingNameKey).toString().equals("Help")) {
                holder.icon.setImageDrawable(helpIcon);
            }

            holder.titleText.setText(selectedHashMap.get(settingNameKey).toString());

            // Re-storing the holder on every call means any view handed back for recycling carries
            // one.
            convertView.setTag(holder);
            return convertView;
        }

    }


    /**
     * Caches the child views of one drawer row so recycled rows skip findViewById.
     */
    class SettingRowHolder {

        LinearLayout row;
        public TalmeroListTextView titleText;
        ImageView icon;
    }
}
