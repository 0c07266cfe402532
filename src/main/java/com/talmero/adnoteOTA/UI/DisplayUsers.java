/*
 * Lists the active contacts with their unread counts and opens ChatActivity when a row is tapped.
 * A user not marked as registered is sent to RegisterActivity first. Success there starts
 * LongPollingService; any other result closes this screen. loadUsers rebuilds rows from GCMUsers
 * on each resume, each search edit and each "please.refresh.users.list" broadcast, adding counts
 * from ChatHistory. rows is shared by loadUsers and the tap handlers, so a tapped position maps
 * straight to its entry. resumed mirrors the resume and pause state.
 */
package com.talmero.adnoteOTA.UI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import com.talmero.adnoteOTA.ChatActivity;
import com.talmero.adnoteOTA.LongPollingService;
import com.talmero.adnoteOTA.R;
import com.talmero.adnoteOTA.RegisterActivity;
import com.talmero.adnoteOTA.Services.TalmeroListView;
import com.talmero.adnoteOTA.Tables.ChatHistory;
import com.talmero.adnoteOTA.Tables.GCMUsers;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.PreferenceHelper;

/**
 * Contacts screen: the active contacts with their unread counts; a tap opens the chat.
 */
public class DisplayUsers extends AdnoteActivity implements TalmeroListView.OnItemDoubleTapListener {

    public static boolean resumed = false;
    /**
     * Request code for RegisterActivity, matched in onActivityResult.
     */
    static final int REQUEST_REGISTER = 1;
    TalmeroListView listView;
    GCMUsers users;
    ChatHistory chatHistory;
    ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_users);
        titleText.setText(getString(R.string.app_name));
        users = new GCMUsers(this);
        chatHistory = new ChatHistory(this);
        listView = (TalmeroListView) findViewById(R.id.lv_users);
        listView.setOnItemDoubleClickListener(this);
        headerSearchEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                loadUsers();
            }
        });
        registerReceiver(refreshReceiver, new IntentFilter("please.refresh.users.list"));

        // getRegistered defaults to "N", so a fresh install goes to registration first.
        if ("Y".equals(new PreferenceHelper(this).getRegistered())) {
            showUsers();
        } else {
            startActivityForResult(new Intent(this, RegisterActivity.class), REQUEST_REGISTER);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_REGISTER) {
            if (resultCode == RESULT_OK) {
                showUsers();
            } else {
                // Any result other than RESULT_OK, including a back press, closes this screen.
                finish();
            }
        }
    }

    /** The list itself loads in onResume, which follows both onCreate and onActivityResult. */
    void showUsers() {
        startService(new Intent(this, LongPollingService.class));
    }

    void loadUsers() {
        String query = headerSearchEdit.getText().toString().trim();
        // The default cursor is sorted by display name, ascending. When a query is present it is
        // closed and replaced, so results follow searchByName's order.
        Cursor cursor = users.getActiveUsers(GCMUsers.COLUMN_DISPLAY_NAME, "ASC");
        if (query.length() > 0) {
            cursor.close();
            cursor = users.searchByName(query);
        }
        rows.clear();
        while (cursor.moveToNext()) {
            HashMap<String, Object> row = new HashMap<String, Object>();
            String regId = cursor.getString(cursor.getColumnIndex(GCMUsers.COLUMN_REG_ID));
            int unread = chatHistory.getUnreadCount(regId);
            row.put(GCMUsers.COLUMN_DISPLAY_NAME, cursor.getString(cursor.getColumnIndex(GCMUsers.COLUMN_DISPLAY_NAME)));
            row.put(GCMUsers.COLUMN_MOBILE, cursor.getString(cursor.getColumnIndex(GCMUsers.COLUMN_MOBILE)));
            row.put(GCMUsers.COLUMN_REG_ID, regId);
            // A zero count shows as empty text rather than "0"; a count of 4 shows "4".
            row.put("unread", unread > 0 ? String.valueOf(unread) : "");
            rows.add(row);
        }
        cursor.close();
        // Only the name and the unread count reach views. Mobile and reg id stay in the map for
        // onSingleTap.
        listView.setAdapter(new SimpleAdapter(this, rows, R.layout.users_row,
                new String[]{GCMUsers.COLUMN_DISPLAY_NAME, "unread"}, new int[]{R.id.tv_userName, R.id.tv_unreadCount}));
    }

    @Override
    public void onSingleTap(AdapterView<?> adapterView, View view, int position, long id) {
        HashMap<String, Object> row = rows.get(position);
        Intent chat = new Intent(this, ChatActivity.class);
        chat.putExtra(GCMUsers.COLUMN_MOBILE, (String) row.get(GCMUsers.COLUMN_MOBILE));
        chat.putExtra(GCMUsers.COLUMN_DISPLAY_NAME, (String) row.get(GCMUsers.COLUMN_DISPLAY_NAME));
        // The sender is this device's own token from preferences, which is "" when none is stored.
        chat.putExtra(ChatActivity.EXTRA_FROM_REG_ID, new PreferenceHelper(this).getRegId());
        chat.putExtra(ChatActivity.EXTRA_TO_REG_ID, (String) row.get(GCMUsers.COLUMN_REG_ID));
        startActivity(chat);
    }

    @Override
    public void onDoubleTap(AdapterView<?> adapterView, View view, int position, long id) {
        // A double tap opens the chat just like a single tap.
        onSingleTap(adapterView, view, position, id);
    }

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadUsers();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Reloading on every resume also covers the first display after registration.
        loadUsers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }
}
