/*
 * Fetches a silent message's content. download posts app_id and the message's content_id to
 * contentUrl, reads "message" and "files" from the JSON reply, and tries to save each file URL
 * with saveFile. Call download before getMessage and getFiles; until then they give "" and a
 * single empty entry. ChatActivity uses saveFile on its own, with a null messageObject.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the content of a silent message from the backend: its text and its files, which are
 * saved under AppConstants.SD_CARD_PATH.
 */
public class MediaDownloader {

    static String contentUrl = "https://www.host.example/adnote/101/fbase/get_msg_content.php";
    Context context;
    JSONObject messageObject;
    String message = "";
    /**
     * When no files arrive this stays as one "" entry, not an empty array.
     */
    String[] files = {""};

    public MediaDownloader(Context context, JSONObject messageObject) {
        this.context = context;
        this.messageObject = messageObject;
    }

    public void download() throws IOException {
        OkHttpClient client = new OkHttpClient();
        FormBody body = new FormBody.Builder()
                .add("app_id", String.valueOf(10001))
                .add("content_id", messageObject.optString("content_id"))
                .build();
        // Runs the call on the current thread, so download must not run on the main thread.
        Response response = client.newCall(new Request.Builder().url(contentUrl).post(body).build()).execute();
        try {
            // A missing "message" or "files" key raises JSONException, which is rethrown as
            // IOException so callers handle only one type.
            JSONObject content = new JSONObject(response.body().string());
            message = content.getString("message");
            JSONArray fileList = content.getJSONArray("files");
            if (fileList.length() > 0) {
                files = new String[fileList.length()];
                for (int i = 0; i < fileList.length(); i++) {
                    // A file that can't be saved now keeps its address, to be fetched when tapped.
                    files[i] = fileList.getJSONObject(i).getString("url");
                    try {
                        // A save replaces the URL with the local path; ".../a.jpg" becomes
                        // SD_CARD_PATH + "a.jpg".
                        files[i] = saveFile(files[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Saves the file at url under AppConstants.SD_CARD_PATH and gives its path. */
    public String saveFile(String url) throws IOException {
        File folder = new File(AppConstants.SD_CARD_PATH);
        // Returns false when the folder already exists, so its result is not checked.
        folder.mkdirs();
        // The file is named after the URL's last path segment, so an existing file with that name
        // is overwritten.
        File target = new File(folder, Uri.parse(url).getLastPathSegment());
        Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
        // A non-success status throws before the output file is opened.
        if (!response.isSuccessful()) {
            throw new IOException("HTTP " + response.code() + " for " + url);
        }
        FileOutputStream out = new FileOutputStream(target);
        out.write(response.body().bytes());
        out.close();
        return target.getAbsolutePath();
    }

    public String[] getFiles() {
        return files;
    }

    public String getMessage() {
        return message;
    }
}
