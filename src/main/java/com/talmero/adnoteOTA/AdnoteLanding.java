/*
 * Splash-style entry activity that starts the background StickyService, hands any push-message
 * extras it was launched with to MyFcmListenerService, then immediately opens DisplayUsers and
 * finishes itself. Two fade animations are wired so that the end of the fade-in starts the
 * fade-out, and the end of the fade-out hides the landing layout. Extras are read from the
 * launching intent, so a message carried by a tapped notification is processed before the user
 * list appears.
 */
package com.talmero.adnoteOTA;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.talmero.adnoteOTA.UI.DisplayUsers;

import org.json.JSONObject;

import unnamed.Logger;

public class AdnoteLanding extends Activity {

    Context activityContext;

    String className = this.getClass().getSimpleName();

    /**
     * Static and never reset here, so once a launch carries a "msg" extra it stays true for the
     * rest of the process.
     */
    public static boolean messageHandled = false;

    LinearLayout landingLayout;
    Animation fadeInAnimation;
    Animation fadeOutAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.adnote_landing);

        landingLayout = (LinearLayout) findViewById(R.id.ll_adnoteLanding);
        fadeInAnimation = AnimationUtils.loadAnimation(activityContext, R.anim.fadein);
        fadeOutAnimation = AnimationUtils.loadAnimation(activityContext, R.anim.fadeout);

        // Chains the two animations: fade-in's end starts fade-out on the same layout.
        fadeInAnimation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    SystemClock.sleep(0);
                    landingLayout.startAnimation(fadeOutAnimation);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        fadeOutAnimation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // Hiding the layout after fade-out keeps it from reappearing once the animation's
            // transformation is cleared.
            @Override
            public void onAnimationEnd(Animation animation) {
                landingLayout.setVisibility(View.GONE);
                Logger.log(className, "IN anim_out");
            }
        });

        // Failure to start the service is only logged, so the message handling and navigation
        // below still run.
        try {
            Intent stickyServiceIntent = new Intent(activityContext, StickyService.class);
            activityContext.startService(stickyServiceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs before starting DisplayUsers and finishing, while getIntent() still holds the
        // launch extras.
        processIntentMessage(activityContext);

        Intent in = new Intent(activityContext, DisplayUsers.class);
        startActivity(in);
        AdnoteLanding.this.finish();
    }

    /**
     * Does nothing unless the intent has extras and a "msg" string; the message is parsed as JSON
     * and passed on with its id and server time.
     */
    public void processIntentMessage(Context context) {
        if (this.getIntent().getExtras() != null) {
            Bundle extras = this.getIntent().getExtras();
            String msgFromGcm = extras.getString("msg");
            // String.valueOf turns a missing key into the text "null" rather than a null
            // reference.
            String msgId = String.valueOf(extras.get("msg_id"));
            String serverMsgTime = String.valueOf(extras.get("server_msg_time"));

            JSONObject jo_message = new JSONObject();

            if (msgFromGcm != null) {
                try {
                    // Set before parsing, so it is true even if the JSON or the "reg_id_from"
                    // lookup throws.
                    AdnoteLanding.messageHandled = true;
                    jo_message = new JSONObject(msgFromGcm);
                    String senderRegistrationId = jo_message.getString("reg_id_from");

                    MyFcmListenerService gcmMS = new MyFcmListenerService();
                    // The last two arguments are passed as empty strings.
                    gcmMS.receiveMsg(jo_message, senderRegistrationId, context, msgId, serverMsgTime, "", "");
                    Log.v("", "jo_message FCM message : " + jo_message);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
