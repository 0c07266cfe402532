/*
 * Holds one chat row's values, copied in from a Bundle and written back out by toBundle under the
 * same keys, which is how ChatAdapter reads each row. unread_txt is read and written only when
 * showUnread is true. Only the file path and order status can be changed after construction.
 */
package unnamed;

import android.os.Bundle;

import com.talmero.adnoteOTA.Tables.ChatHistory;

public class ChatMessage
{
    String tag=this.getClass().getSimpleName();
    String date;
    String incoming;
    String outgoing;
    String incomingTime;
    String outgoingTime;
    boolean showDate;
    boolean showUnread;
    String unreadText;
    String filePath;
    String fileType="";
    long localId=0;
    long serverMsgId=0;
    String serverMsgTime="";
    String orderStatus="";

    /**
     * Missing keys give 0 for the longs, false for the booleans and null for the strings, so they
     * overwrite the field defaults above, including those of fileType and orderStatus.
     */
    public ChatMessage(Bundle data)
    {
        showDate=false;
        localId=0;
        serverMsgId=0;
        orderStatus="";

        localId= data.getLong(ChatHistory.COLUMN_ID);
        date = data.getString("DATE");
        incoming = data.getString("incoming");
        outgoing = data.getString("outgoing");
        incomingTime = data.getString("incomingTime");
        outgoingTime = data.getString("outgoingTime");
        showDate = data.getBoolean("show_date");
        showUnread = data.getBoolean("show_unread");
        filePath = data.getString("file_path");
        fileType = data.getString("file_type");
        serverMsgId=data.getLong("server_msg_id");
        serverMsgTime=data.getString("server_msg_time");
        orderStatus=data.getString("order_status");

        // Without the flag, unreadText stays null.
        if(showUnread)
        {
            unreadText = data.getString("unread_txt");

        }

    }

    /**
     * Builds a new Bundle on each call, so changes to the returned Bundle do not reach this
     * message.
     */
    public Bundle toBundle()
    {
        Bundle data=new Bundle();
        data.putLong(ChatHistory.COLUMN_ID,localId);
        data.putString("DATE",date);
        data.putString("incoming", incoming);
        data.putString("outgoing",outgoing);
        data.putString("incomingTime",incomingTime);
        data.putString("outgoingTime",outgoingTime);
        data.putBoolean("show_date",showDate);
        data.putBoolean("show_unread",showUnread);
        data.putString("file_path",filePath);
        data.putString("file_type", fileType);
        data.putLong("server_msg_id",serverMsgId);
        data.putString("server_msg_time",serverMsgTime);
        data.putString("order_status",orderStatus);

        if(showUnread)
        {
            data.putString("unread_txt", unreadText);

        }

        return  data;



    }

    public void setFilePath(String s)
    {
        filePath=s;
    }

    public long getLocalId()
    {
        return localId;
    }

    public void setOrderStatus(String s)
    {
        orderStatus=s;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public String getIncoming()
    {
        return incoming;
    }

    public long getServerMsgId()
    {
        return serverMsgId;
    }

    public String getServerMsgTime()
    {
        return serverMsgTime;
    }

    public String getIncomingTime()
    {
        return incomingTime;
    }

    public String getOrderStatus()
    {
        return orderStatus;
    }
}
