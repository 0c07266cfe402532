/*
 * Shows the message history of one contact and keeps it current. openChat reads the contact's reg
 * id and display name from the current intent. loadMessages then rebuilds the whole list from
 * ChatHistory. It runs on start, on a new intent, on every edit of the header search box and on
 * each "com.talmero.refresh_list" broadcast. Each cursor row becomes a Bundle, wrapped in a
 * ChatMessage, with flags for the date header, the unread banner and the file kind. A tap
 * broadcast either opens the rating dialog, opens a local file in a viewer, or starts
 * FileDownloadTask, which saves the file, records its path and reloads.
 */
package com.talmero.adnoteOTA;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import com.talmero.adnoteOTA.Tables.ChatHistory;
import com.talmero.adnoteOTA.Tables.GCMUsers;
import com.talmero.adnoteOTA.UI.AdnoteActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppConstants;
import unnamed.ChatAdapter;
import unnamed.ChatMessage;
import unnamed.MediaDownloader;
import unnamed.ProgressHelper;

/**
 * Chat screen: the messages of one contact with date headers, times and the unread banner.
 */
public class ChatActivity extends AdnoteActivity {

    /**
     * Intent extra keys. DisplayUsers.onSingleTap fills both, but this class reads only
     * EXTRA_TO_REG_ID.
     */
    public static final String EXTRA_FROM_REG_ID = "from_reg_id";
    public static final String EXTRA_TO_REG_ID = "to_reg_id";
    /**
     * True only between onResume and onPause. AppTest resets it to false before each test.
     */
    public static boolean activityRunning = false;

    ListView listView;
    ChatHistory chatHistory;
    ChatAdapter adapter;
    /**
     * Cleared and refilled by each loadMessages call. clickReceiver looks up rows here by the
     * clicked position, so the list must stay in the adapter's order.
     */
    List<ChatMessage> messages = new ArrayList<ChatMessage>();
    String toRegId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity);
        listView = (ListView) findViewById(R.id.lv_chat);
        chatHistory = new ChatHistory(this);
        // Every edit reloads the list, using the trimmed text as the filter.
        headerSearchEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                loadMessages();
            }
        });
        // Both receivers are registered in onCreate and unregistered in onDestroy, so they also
        // fire while the screen is paused.
        registerReceiver(refreshReceiver, new IntentFilter("com.talmero.refresh_list"));
        registerReceiver(clickReceiver, new IntentFilter("list.image.was.clicked"));
        openChat();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent must be set before openChat, because openChat reads getIntent(); without
        // this the previous contact would reload.
        setIntent(intent);
        openChat();
    }

    void openChat() {
        toRegId = getIntent().getStringExtra(EXTRA_TO_REG_ID);
        titleText.setText(getIntent().getStringExtra(GCMUsers.COLUMN_DISPLAY_NAME));
        loadMessages();
    }

    void loadMessages() {
        String search = headerSearchEdit.getText().toString().trim();
        // The unread count and the first unread id are read before markAllRead runs at the end, so
        // the banner reflects the state before this load.
        int unreadCount = chatHistory.getUnreadCount(toRegId);
        int firstUnreadId = chatHistory.getFirstUnreadId(toRegId);
        // A trimmed, non-empty query uses searchMessages. A blank or spaces-only box shows the
        // full history.
        Cursor cursor = search.length() > 0 ? chatHistory.searchMessages(toRegId, search)
                : chatHistory.getMessagesForRegId(toRegId);
        messages.clear();
        String lastDate = null;
        while (cursor.moveToNext()) {
            Bundle data = new Bundle();
            long id = cursor.getLong(cursor.getColumnIndex(ChatHistory.COLUMN_ID));
            String date = cursor.getString(cursor.getColumnIndex("server_date"));
            String file = cursor.getString(cursor.getColumnIndex(ChatHistory.COLUMN_FILE_LOCATION));
            data.putLong(ChatHistory.COLUMN_ID, id);
            data.putString("DATE", date);
            // The date header shows on the first row and on each row whose date differs from the
            // row before it. For example, dates A, A, B give true, false, true.
            data.putBoolean("show_date", !date.equals(lastDate));
            lastDate = date;
            for (String key : new String[]{"incoming", "outgoing", "incomingTime", "outgoingTime", "server_msg_time", "order_status"}) {
                data.putString(key, cursor.getString(cursor.getColumnIndex(key)));
            }
            data.putLong("server_msg_id", cursor.getLong(cursor.getColumnIndex("server_msg_id")));
            // The banner goes on the row whose id equals the first unread id. A count of 1 gives
            // "1 UNREAD MESSAGE" and a count of 3 gives "3 UNREAD MESSAGES".
            if (unreadCount > 0 && id == firstUnreadId) {
                data.putBoolean("show_unread", true);
                data.putString("unread_txt", unreadCount + (unreadCount == 1 ? " UNREAD MESSAGE" : " UNREAD MESSAGES"));
            }
            data.putString("file_path", file);
            // The type is "" with no file, "I" for an image and "O" for any other file. For
            // example, "pic.JPG" is lowercased to the extension "jpg", maps to image/jpeg and
            // gives "I"; "doc.pdf" gives "O".
            data.putString("file_type", file == null || file.isEmpty() ? "" : isImage(file) ? "I" : "O");
            messages.add(new ChatMessage(data));
        }
        cursor.close();
        // Each load builds a new adapter over the refilled list and then scrolls to the last,
        // newest row.
        adapter = new ChatAdapter(this, R.layout.chat_row_new, messages, 0, null);
        listView.setAdapter(adapter);
        listView.setSelection(messages.size() - 1);
        chatHistory.markAllRead(toRegId);
    }

    static String mimeType(String path) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path).toLowerCase());
        return type == null ? "*/*" : type;
    }

    static boolean isImage(String path) {
        return mimeType(path).startsWith("image/");
    }

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadMessages();
        }
    };

    private final BroadcastReceiver clickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A double click takes priority. Otherwise a path containing SD_CARD_PATH is on the
            // device and opens in a viewer, and any other non-empty value is downloaded. An empty
            // location does nothing.
            int position = intent.getIntExtra("clicked_position", -1);
            String location = intent.getStringExtra("file_location");
            if (intent.getBooleanExtra("double clicked", false)) {
                adapter.showRatingDialog(position);
            } else if (location.contains(AppConstants.SD_CARD_PATH)) {
                Intent view = new Intent(Intent.ACTION_VIEW);
                view.setDataAndType(Uri.fromFile(new File(location)), mimeType(location));
                startActivity(view);
            } else if (location.length() > 0) {
                // The clicked row's local id becomes the message whose file location is updated
                // once the download finishes.
                new FileDownloadTask(messages.get(position).getLocalId(), location).execute();
            }
        }
    };

    /** Stores a file that is not on the device yet and shows the row again. */
    final class FileDownloadTask extends AsyncTask<Void, Void, String> {
        /**
         * Id of the chat row whose file path is replaced on success.
         */
        long messageId;
        String url;

        FileDownloadTask(long messageId, String url) {
            this.messageId = messageId;
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the background work starts. onPostExecute dismisses it
            // whether or not the download succeeded.
            ProgressHelper.show(ChatActivity.this);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Any exception turns into null, so onPostExecute leaves the row as it was.
                return new MediaDownloader(ChatActivity.this, null).saveFile(url);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String path) {
            ProgressHelper.dismiss();
            // On success the path is stored and the list reloads, so the row now holds a local
            // path and the next tap opens it directly.
            if (path != null) {
                chatHistory.updateFileLocation(messageId, path);
                loadMessages();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityRunning = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityRunning = false;
    }

    @Override
    protected void onDestroy() {
        // Matches the two registerReceiver calls made in onCreate.
        unregisterReceiver(refreshReceiver);
        unregisterReceiver(clickReceiver);
        super.onDestroy();
    }
}
