/*
 * Renders a list of ChatMessage rows for a chat screen and handles taps and ratings on them.
 * getView turns each message into a Bundle via toBundle and uses its keys to show or hide the date
 * header, the unread banner, the incoming and outgoing bubbles, and an attachment icon. Image
 * clicks and double taps broadcast a "list.image.was.clicked" intent with the row position, which
 * the listeners read from view tags that getView moves on every reuse. The like button opens a
 * bottom sheet, and PostRatingTask posts the choice to a server behind a progress dialog, then
 * shows a toast. The per-row text fields and clickedPosition are adapter-wide and are rewritten on
 * each call.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talmero.adnoteOTA.R;
import com.talmero.adnoteOTA.RegisterActivity;
import com.talmero.adnoteOTA.Services.TalmeroListTextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;


public class ChatAdapter extends ArrayAdapter<ChatMessage>
{

    private static String TAG = "ChatAdapter";
    private Activity activity;
    /**
     * The same list is passed to the ArrayAdapter superclass, and positions from getView and from
     * view tags index into it.
     */
    private List<ChatMessage> messages;
    private int layoutResId;
    private int startIndex;
    /**
     * These are scratch values for the row being drawn. Each getView call overwrites them from the
     * message's Bundle, so they hold no per-row state between calls.
     */
    String date;
    String incomingText;
    String filePath;
    String outgoingText;
    String incomingTime;
    String outgoingTime;
    boolean showDate = false;
    boolean highlighted = false;
    boolean showUnread;
    boolean loaded = false;
    /**
     * Set only when a row with an image attachment is bound.
     */
    Uri fileUri = null;
    String fileType = "";
    ArrayList<String> fileNames;
    /**
     * When non-null, getView shows this text in every incoming bubble instead of the message's own
     * text.
     */
    String searchText = null;
    /**
     * Both are built in the constructor as full width, zero height and weight 1, and getView
     * applies imageLayoutParams to each row's message layout.
     */
    LinearLayout.LayoutParams imageLayoutParams;
    LinearLayout.LayoutParams textLayoutParams;
    Typeface typeface;
    ArrayList<String> selectedIds;
    /**
     * Display density in dpi, read once in the constructor.
     */
    int screenDensity = 0;
    /**
     * True only when the screen size class is NORMAL.
     */
    boolean isNormalScreen = false;
    /**
     * Holds -1 until the first image click or double tap, then the position of the latest one,
     * which is also sent as the broadcast's clicked_position.
     */
    int clickedPosition = -1;
    /**
     * The last rating picked in the bottom sheet, as a string from "1" to "6".
     */
    String rating = "";



    /**
     * Opens the rating sheet for messages[position]. The server message id comes from the Bundle,
     * where getLong gives 0 if the key is absent. The user id comes from the private preferences
     * file named after RegisterActivity and defaults to "". Both are captured as finals when the
     * sheet opens.
     */
    public void showRatingDialog(final int position)
    {
        Log.v("", " showBottomSheetLike list " + messages.toString());
        final String serverMsgId = String.valueOf(messages.get(position).toBundle().getLong("server_msg_id"));
        SharedPreferences sharedPreferences = activity.getSharedPreferences(RegisterActivity.class.getSimpleName(), Context.MODE_PRIVATE);

        final String userId = sharedPreferences.getString("user_id", "");

        // The switch treats which as a menu item id from R.menu.menu_like, and ids outside the six
        // cases do nothing.
        new BottomSheet.Builder(activity).sheet(R.menu.menu_like).listener(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

                switch(which)
                {
                    // Each case maps one item to a rating string: average 1, poor 2, bad 3, good
                    // 4, very_good 5, excellent 6. With no connection only a toast is shown and
                    // nothing is posted.
                    case R.id.average:

                        if(NetworkUtils.isConnected(activity))
                        {
                            rating = "1";
                            new PostRatingTask(serverMsgId, userId, rating).execute(new String[0]);
                        }
                        else
                        {
                            Toast.makeText(activity, "No internet connection", Toast.LENGTH_SHORT).show();
                        }

                        break;
                    case R.id.poor:

                        if(NetworkUtils.isConnected(activity))
                        {
                            rating = "2";
                            new PostRatingTask(serverMsgId, userId, rating).execute(new String[0]);
                        }
                        else
                        {
                            Toast.makeText(activity, "No internet connection", Toast.LENGTH_SHORT).show();
                        }

                        break;
                    case R.id.bad:

                        if(NetworkUtils.isConnected(activity))
                        {
                            rating = "3";
                            new PostRatingTask(serverMsgId, userId, rating).execute(new String[0]);
                        }
                        else
                        {
                            Toast.makeText(activity, "No internet connection", Toast.LENGTH_SHORT).show();
                        }

                        break;
                    case R.id.good:

                        if(NetworkUtils.isConnected(activity))
                        {
                            rating = "4";
                            new PostRatingTask(serverMsgId, userId, rating).execute(new String[0]);
                        }
                        else
                        {
                            Toast.makeText(activity, "No internet connection", Toast.LENGTH_SHORT).show();
                        }

                        break;
                    case R.id.very_good:

                        if(NetworkUtils.isConnected(activity))
                        {
                            rating = "5";
                            new PostRatingTask(serverMsgId, userId, rating).execute(new String[0]);
                        }
                        else
                        {
                            Toast.makeText(activity, "No internet connection", Toast.LENGTH_SHORT).show();
                        }

                        break;
                    case R.id.excellent:

                        if(NetworkUtils.isConnected(activity))
                        {
                            rating = "6";
                            new PostRatingTask(serverMsgId, userId, rating).execute(new String[0]);
                        }
                        else
                        {
                            Toast.makeText(activity, "No internet connection", Toast.LENGTH_SHORT).show();
                        }

                        break;
                }

            }
        }).show();


    }

    /**
     * resourceId is stored, but rows are always inflated from R.layout.chat_row_new. text becomes
     * searchText.
     */
    public ChatAdapter(Activity activity, int resourceId, List<ChatMessage> objects, int startIndex, String text)
    {
        super(activity, resourceId, objects);

        this.activity = activity;
        this.layoutResId = resourceId;
        messages = objects;
        this.startIndex = startIndex;
        this.searchText = text;
        fileNames = new ArrayList<>();

        selectedIds = new ArrayList<String>();

        // Density is read from the default display's metrics at construction, so it reflects the
        // screen as it was when the adapter was built.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenDensity = dm.densityDpi;

        // Loaded once here and applied to every row's date view.
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/AvenirLTStd-Light.otf");
        imageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);

        // The size bits are masked out of screenLayout and compared with each size class. Only
        // NORMAL changes state (isNormalScreen). The other branches only call Logger.log, whose
        // body is empty.
        if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
        {
            Logger.log(TAG, "Alex Large screen");
        }
        else if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
        {
            isNormalScreen = true;
            Logger.log(TAG, "Alex Normal sized screen");
        }
        else if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
        {
            Logger.log(TAG, "Alex Small sized screen");
        }
        else if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
        {
            Logger.log(TAG, "Alex X-large sized screen");
        }
        else
        {
            Logger.log(TAG, "Screen size is neither large, normal or small");
        }

    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // For a new row, this inflates the layout, looks up the children into a ViewHolder and
        // attaches listeners once. The listeners read the position from view tags when an event
        // fires rather than capturing position, so they stay correct after the row is recycled.
        if (convertView == null)
        {
            final ViewHolder holder = new ViewHolder();

            LayoutInflater layoutInflater = activity.getLayoutInflater();
            // Inflated with a null parent, so the root's layout attributes in the XML are not
            // resolved against the list.
            convertView = layoutInflater.inflate(R.layout.chat_row_new, null);

            holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.ll_mainRow);
            holder.incomingTimeLayout = (LinearLayout) convertView.findViewById(R.id.ll_icTime);
            holder.messageLayout = (LinearLayout) convertView.findViewById(R.id.ll_icMsg);
            holder.incomingMsg = (TalmeroListTextView) convertView.findViewById(R.id.tv_incomingMsg);
            holder.outgoingMsg = (TalmeroListTextView) convertView.findViewById(R.id.tv_outgoingMsg);

            holder.incomingTimeView = (TextView) convertView.findViewById(R.id.tv_icTime);
            holder.outgoingTimeView = (TextView) convertView.findViewById(R.id.tv_outTime);
            holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
            holder.unreadView = (TextView) convertView.findViewById(R.id.tv_unreadTxt);

            // Each tag holds the row position as an Integer, and the listeners below cast it back
            // with (Integer).
            holder.rowLayout.setTag(position);
            holder.outgoingTimeView.setTag(position);
            holder.incomingTimeView.setTag(position);
            holder.dateView.setTag(position);
            holder.unreadView.setTag(position);
            holder.incomingMsg.setTag(position);
            holder.outgoingMsg.setTag(position);


            holder.incomingLayout = (LinearLayout) convertView.findViewById(R.id.ll_incoming);
            holder.outgoingLayout = (LinearLayout) convertView.findViewById(R.id.ll_outgoing);
            holder.dateLayout = (LinearLayout) convertView.findViewById(R.id.ll_date);
            holder.unreadLayout = (LinearLayout) convertView.findViewById(R.id.ll_unreadMsgs);

            holder.imageLayout = (LinearLayout) convertView.findViewById(R.id.ll_image);
            holder.image = (ImageView) convertView.findViewById(R.id.iv_image);

            holder.incomingMsg.setTag(position);
            holder.image.setTag(position);

            holder.image.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    // Read from the tag, not the captured position, because the same view may now
                    // show another row.
                    clickedPosition = (Integer) holder.image.getTag();
                    String loc = messages.get(clickedPosition).getFilePath();
                    // A message with no file path still broadcasts, with an empty file_location
                    // rather than null.
                    if (loc == null)
                    {
                        loc = "";
                    }

                    Intent clickIntent = new Intent("list.image.was.clicked");
                    clickIntent.putExtra("clicked_position", clickedPosition);
                    clickIntent.putExtra("file_location", loc);
                    activity.sendBroadcast(clickIntent);
                }
            });

            // Each view gets its own DoubleTapListener, so tap counts are not shared between the
            // text and the row, or between rows.
            holder.incomingMsg.setOnTouchListener(new DoubleTapListener());

            holder.rowLayout.setOnTouchListener(new DoubleTapListener());

            holder.likeButton = (ImageView) convertView.findViewById(R.id.iv_like);
            holder.likeButton.setTag(position);
            holder.likeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The tag on this button gives the row position passed to showRatingDialog.
                    showRatingDialog((Integer) view.getTag());
                }
            });

            // The holder is stored on the row so that the reuse branch and the binding code below
            // can fetch it.
            convertView.setTag(holder);

        }
        else
        {
            // get holder back...much faster than inflate
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // These are the tags that listeners read, so they are moved to the new position
            // on reuse.
            holder.image.setTag(position);
            holder.incomingMsg.setTag(position);
            holder.rowLayout.setTag(position);
            holder.likeButton.setTag(position);

        }

        //************Resetting all the values at starting, as list is re-cycled*************//

        ViewHolder holder = (ViewHolder) convertView.getTag();

        // Cleared before binding so a recycled row does not keep the previous row's image, padding
        // or layout params.
        holder.image.setImageResource(0);
        holder.incomingTimeLayout.setPadding(0, 0, 0, 0);
        holder.image.setPadding(0, 0, 0, 0);
        holder.messageLayout.setLayoutParams(imageLayoutParams);

        ChatMessage chatMessage = messages.get(position);
        // Row values are read from a fresh Bundle rather than from ChatMessage getters. Missing
        // string keys give null and missing booleans give false.
        Bundle data = chatMessage.toBundle();


        filePath = "";
        fileType = "";
        date = data.getString("DATE");
        incomingText = data.getString("incoming");
        outgoingText = data.getString("outgoing");
        incomingTime = data.getString("incomingTime");
        outgoingTime = data.getString("outgoingTime");
        showDate = data.getBoolean("show_date");
        showUnread = data.getBoolean("show_unread");
        filePath = data.getString("file_path");
        fileType = data.getString("file_type");

        Logger.log(TAG, "Adapter pos " + position);
        Logger.log(TAG, "Adapter file path " + filePath);
        Logger.log(TAG, "Adapter file type " + fileType);
        Logger.log(TAG, "Is Search " + searchText);

        holder.incomingMsg.setText(incomingText);


        // A non-null searchText overrides the incoming text set just above, for every row.
        if (searchText != null)
        {
            holder.incomingMsg.setText(searchText);
        }
        else
        {
            holder.incomingMsg.setText(incomingText);
        }

        holder.outgoingMsg.setText(outgoingText);


        if (showDate)
        {
            holder.dateLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.dateLayout.setVisibility(View.GONE);
        }
        //***********************************************//


        //*******SET THE UNREAD COUNT*****************//
        if (showUnread)
        {
            // unread_txt is in the Bundle only when show_unread is true, because toBundle writes
            // it only then.
            String unreadTxt = data.getString("unread_txt");
            holder.unreadView.setText(unreadTxt);
            holder.unreadLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.unreadLayout.setVisibility(View.GONE);
        }

        // DATE is parsed as day/month/four-digit year in the default locale, and a ParseException
        // is only printed.
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        Date dt = null;
        try
        {
            dt = df.parse(date);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        // Reformatted in the US locale as short weekday, two-digit day, short month, a literal
        // apostrophe from the doubled quote, and two-digit year, then upper-cased.
        SimpleDateFormat fmt = new SimpleDateFormat("E, dd MMM''yy", Locale.US);
        String dateStr = fmt.format(dt);
        dateStr = dateStr.toUpperCase();


        holder.dateView.setText(dateStr);
        holder.dateView.setTypeface(typeface);

        //**********************setDate ends***********************//

        //*****************TIME FIELDS**************************//
        holder.incomingTimeView.setText(incomingTime);
        holder.outgoingTimeView.setText(outgoingTime);
        //*********************************************************//


        //************* RELATIVE LAYOUTS FOR  INCOMING MESSAGE*****************//

        if (holder.incomingMsg.getText().toString().equals("*NO_MSG"))
        {
            holder.incomingMsg.setVisibility(View.GONE);
            holder.incomingLayout.setVisibility(View.GONE);
        }
        else
        {
            holder.incomingMsg.setVisibility(View.VISIBLE);
            holder.incomingLayout.setVisibility(View.VISIBLE);
        }

        if (holder.outgoingMsg.getText().toString().equals("*NO_MSG"))
        {
            holder.outgoingMsg.setVisibility(View.GONE);
            holder.outgoingLayout.setVisibility(View.GONE);
        }
        else
        {
            holder.outgoingMsg.setVisibility(View.VISIBLE);
            holder.outgoingLayout.setVisibility(View.VISIBLE);
        }

        //*****************************************//

        holder.image.setImageResource(0);
        holder.incomingTimeLayout.setPadding(0, 0, 0, 0);
        holder.image.setPadding(0, 0, 0, 0);
        holder.messageLayout.setLayoutParams(imageLayoutParams);

        // With a null or empty path, the image stays cleared by the reset above, so no icon shows.
        if (filePath!=null && filePath.length() > 0)
        {

            // fileType is compared case-insensitively: "I" means image and "O" means other file.
            // Any other value gets the attachment icon.
            if (fileType.equalsIgnoreCase("I"))//if its an image
            {
                fileUri = Uri.parse(filePath);
                // A path containing AppConstants.SD_CARD_PATH counts as local and is drawn from
                // its URI. Otherwise the download icon shows.
                if (filePath.contains(AppConstants.SD_CARD_PATH))//if image is in the SD card
                {
                    holder.image.setImageURI(fileUri);
                }
                else //not on the SD card yet, show the download icon
                {
                    holder.image.setImageResource(R.drawable.download);
                }

            }

            else if (fileType.equalsIgnoreCase("O"))//If its a file
            {
                // Local non-image files show the attachment icon, and the rest show the download
                // icon.
                if (filePath.contains(AppConstants.SD_CARD_PATH))//if file is in the sd card
                {
                    holder.image.setImageResource(R.drawable.vertical_attachment);
                }
                else //else it needs to be downloaded
                {
                    holder.image.setImageResource(R.drawable.download);
                }
            }
            else
            {
                holder.image.setImageResource(R.drawable.vertical_attachment);
                Logger.log(TAG, " file not found ");
            }
        }


        return convertView;

    }

    /**
     * Caches a row's child views so findViewById runs only when the row is first inflated.
     */
    static class ViewHolder
    {
        protected TalmeroListTextView incomingMsg;
        protected TalmeroListTextView outgoingMsg;
        protected TextView incomingTimeView;
        protected TextView outgoingTimeView;
        protected TextView dateView;
        protected TextView unreadView;

        protected LinearLayout incomingLayout;
        protected LinearLayout outgoingLayout;
        protected LinearLayout dateLayout;
        protected LinearLayout unreadLayout;
        protected LinearLayout imageLayout;
        ImageView image;
        LinearLayout rowLayout;
        LinearLayout messageLayout;
        LinearLayout incomingTimeLayout;
        ImageView likeButton;
    }


    /**
     * Posts one rating. The constructor builds the form body and the dialog on the calling thread.
     * onPreExecute then shows the dialog, doInBackground runs postRating, and onPostExecute hands
     * off to showThanks. The parsed reply is kept in the response field, which showThanks checks.
     */
    final class PostRatingTask extends AsyncTask
    {
        /**
         * Stays null unless the server returns a non-empty body that parses as JSON.
         */
        JSONObject response = null;
        ProgressDialog progressDialog;
        RequestBody body;



        public PostRatingTask(String serverMsgId, String userId, String rating)
        {
            // Created here, shown in onPreExecute and dismissed in showThanks.
            progressDialog=new ProgressDialog(activity);
            // The form fields are a fixed app_id of 10001, the message's server id, the stored
            // user id and the rating string.
            body = new FormBody.Builder()
                    .add("app_id", String.valueOf(10001))
                    .add("server_msg_id", serverMsgId)
                    .add("user_id", userId)
                    .add("msg_rating", rating)
                    .build();
        }




        /**
         * Any network or JSON failure is caught and printed. The return value is always null; the
         * parsed response is logged, and showThanks reads whether there was one.
         */
        protected String postRating(String... params)
        {


            try
            {
                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url("https://www.app-backend.example/app/101/fbase/update_msg_rating.php")
                        .post(body)
                        .build();

                // A blocking call, made on the AsyncTask's background thread.
                Response response1 = client.newCall(request).execute();

                // An empty body leaves response null, so showThanks shows the error toast. A
                // non-JSON body throws, is caught below and gives the same result.
                String respStr = response1.body().string();

                if (!TextUtils.isEmpty(respStr))
                {
                    response = new JSONObject(respStr);

                }


            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if (response != null)
            {
                try
                {
                    Log.v(TAG, " AsyncPostRating jo_resp : " + response.toString());

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }


            return null;
        }

        /**
         * Runs on the main thread after the post. It dismisses the dialog and shows the thanks
         * toast when the server answered, else "Unexpected Error!".
         */
        protected void showThanks(String resp)
        {
            super.onPostExecute(resp);
            progressDialog.dismiss();

            Toast.makeText(activity,response != null ? "Thanks for rating!" : "Unexpected Error!",Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // The runtime array is the String[] given to execute, so this cast holds.
            return postRating((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o)
        {
            showThanks((String) o);
        }


        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Touches outside the dialog do not close it while the post runs.
            progressDialog.setMessage("Posting...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    // Broadcasts a double tap (two touches within a second) on a row
    class DoubleTapListener implements View.OnTouchListener
    {
        /**
         * Counts ACTION_DOWN events in pairs: the first down stores its time, and the second
         * compares times and always resets the count. For example, downs at 0 ms and 1500 ms give
         * no broadcast and a reset, so a third down at 1700 ms starts a new pair.
         */
        int tapCount = 0;
        int firstTapTime = 0;
        int secondTapTime = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                tapCount += 1;
                if (tapCount == 1)
                {
                    firstTapTime = (int) System.currentTimeMillis();
                }
                else if (tapCount == 2)
                {
                    secondTapTime = (int) System.currentTimeMillis();
                    // A gap under 1000 ms broadcasts the same action as an image click, with an
                    // empty file_location and the extra "double clicked" set to true.
                    if (secondTapTime - firstTapTime < 1000)
                    {

                        // The tag must be an Integer position, which holds for rowLayout and
                        // incomingMsg, the two views that get this listener.
                        clickedPosition = (Integer) v.getTag();
                        Intent clickIntent = new Intent("list.image.was.clicked");
                        clickIntent.putExtra("clicked_position", clickedPosition);
                        clickIntent.putExtra("file_location", "");
                        clickIntent.putExtra("double clicked", true);
                        activity.sendBroadcast(clickIntent);
                    }
                    tapCount = 0;
                    firstTapTime = 0;
                    secondTapTime = 0;
                }
            }
            // Returning true consumes every touch event, so the view's own touch handling does not
            // run for these views.
            return true;
        }
    }
}
