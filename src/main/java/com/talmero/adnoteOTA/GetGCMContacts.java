/*
 * Holds static JSON key names used when reading contact responses, plus the URL for the all-users
 * request; extending Application adds no behavior here.
 */
package com.talmero.adnoteOTA;

import android.app.Application;

public class GetGCMContacts extends Application
{

    // JSON Node names
    static String TAG_SUCCESS="success";
    static String TAG_MESSAGE="message";
    static String TAG_CONTACTS="contacts";
    static String TAG_NAME="name";
    static String TAG_MOB_NUM="mobile";
    static String TAG_REG_ID="reg_id";
    static String TAG_DESK="desktop";

  // url to make request
    static String contactsUrl="https://www.host.example/gcm/get_all_users.php";
}
