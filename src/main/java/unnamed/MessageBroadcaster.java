package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * Sends a message to activities listening to the intent
 */
public final class MessageBroadcaster {

	public static void sendDisplayMessage(Context context, String message) 
	{
		// Receivers must register for this exact action and read the text from the "message"
		// extra.
		Intent intent = new Intent("com.talmero.adnoteOTA.DISPLAY_MESSAGE");
		intent.putExtra("message", message);
		context.sendBroadcast(intent);
	}

}
