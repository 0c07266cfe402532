/*
 * Shows an About screen as an expandable list of five titled sections, each holding one HTML body
 * row, built from a list of maps that populateGroupData fills. The anonymous adapter binds those
 * maps by position and sets each header's margins from the display density and a normal-screen
 * flag that onCreate records before it attaches the adapter. Tapping a header does not expand it:
 * onGroupClick opens a web page for two titles, matched by their displayed text, and consumes
 * every click.
 */
package com.talmero.adnoteOTA.UI;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talmero.adnoteOTA.R;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.Logger;

public class AboutAdnote_old extends AdnoteActivity implements View.OnClickListener, ExpandableListView.OnGroupClickListener {
    private static final String TAG = AboutAdnote.class.getSimpleName();
    ExpandableListView listView;
    /**
     * One map per section in display order, holding only "group_name" and "child_text"; there is
     * no expand flag.
     */
    ArrayList<HashMap<String, Object>> groupData;
    LinearLayout.LayoutParams groupLayoutParams;
    int expandedGroup = -1;
    /**
     * Set in onCreate only when the screen size class is normal; getGroupView reads it on
     * extra-high-density displays.
     */
    boolean normalScreen3;
    int densityDpi3;
    Context context;
    LayoutInflater inflater3;

    /**
     * Builds the five sections; their positions in the list become the adapter's group positions.
     */
    private void populateGroupData(){

        groupData = new ArrayList<HashMap<String, Object>>();

        HashMap<String, Object> group1Map = new HashMap<String, Object>();
        group1Map.put("group_name", "For Enterprises");
        group1Map.put("child_text", "adnote is an impressive way of reaching out to your clients. It is a powerful yet cost-effective branding proposition built around an exclusive mobile messenger app of your enterprise. With an independent communication platform, that can be easily integrated with your existing enterprise software for auto-messaging, adnote is an incredibly simple and effortless way of grabbing undivided attention of your clients, and an amazingly delightful way for your clients to keep abreast with latest updates from you.");
        groupData.add(group1Map);

        HashMap<String, Object> group2Map = new HashMap<String, Object>();
        group2Map.put("group_name", "For Clients");
        group2Map.put("child_text", "adnote is the simplest and cheapest way to keep informed about the status of your orders, delivery, payments, market tips, latest prices, etc. even when on the move. With a light and dedicated mobile messenger app, it is simply the most handy way to keep abreast with latest updates from your principals, vendors and service providers.");
        groupData.add(group2Map);

        HashMap<String, Object> group3Map = new HashMap<String, Object>();
        group3Map.put("group_name", "Ignite");
        group3Map.put("child_text", "<a href=\"http://www.broker.example/ignite/\">Online Trading Academy</a>, the world's most trusted name in financial education, is a leader in investing and trading education for any market or asset class.");
        groupData.add(group3Map);

        HashMap<String, Object> group4Map = new HashMap<String, Object>();
        group4Map.put("group_name", "Samplesoft Inc.");
        group4Map.put("child_text", "adnote is developed by <a href=\"http://www.samplesoft.example\">Samplesoft Inc.</a>, the makers of <a href=\"https://play.google.com/store/apps/details?id=com.example.mAccountsFT\">mAccounts</a>, a complete, stand-alone, offline, Tally\ufffd compatible mobile financial accounting app. Samplesoft Inc. is a Mumbai, India based start-up providing off-the-shelf as well as customized mobility solutions to simplify things for individuals, enterprises and communities.");
        groupData.add(group4Map);

        HashMap<String, Object> group5Map = new HashMap<String, Object>();
        group5Map.put("group_name", "Contact");
        group5Map.put("child_text", "Samplesoft Inc.\n1, Example Street, Example City - 000 000 | +00 00 0000 0000 | www.samplesoft.example");
        groupData.add(group5Map);
    }

    /**
     * Holds the header title and the row whose layout params get density-based margins; it is kept
     * as the header view's tag.
     */
    class OldGroupViewHolder{
        LinearLayout row;
        TextView nameText;

        private OldGroupViewHolder() {}
    }

    class OldChildViewHolder{
        TextView text;

        private OldChildViewHolder() {}
    }

    /**
     * One child per group, sharing the group's map; the observer hooks are empty, so data changes
     * are never announced to the list.
     */
    private ExpandableListAdapter adapter = new ExpandableListAdapter(){
        OldGroupViewHolder groupHolder;
        OldChildViewHolder childHolder;

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public int getGroupCount() {
            return groupData.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupData.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groupData.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        // Binds the title, then reapplies the margins on every call, since a recycled row keeps
        // whatever params were set on it last.
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            Logger.log(TAG, "in getGroupView()");

            if(convertView == null){
                convertView = inflater3.inflate(R.layout.about_adnote_group, null);

                groupHolder = new OldGroupViewHolder();

                groupHolder.nameText = (TextView) convertView.findViewById(R.id.tv_groupName);
                groupHolder.row = (LinearLayout) convertView.findViewById(R.id.ll_groupRow);

                convertView.setTag(groupHolder);
            }
            else{
                groupHolder = (OldGroupViewHolder) convertView.getTag();
                groupHolder.nameText.setTag(groupPosition);
            }

            groupHolder = (OldGroupViewHolder) convertView.getTag();

            HashMap<String, Object> mapData = groupData.get(groupPosition);

            groupHolder.nameText.setText(mapData.get("group_name").toString());

            // Edits the row's own params object in place; it is set back below so the new margins
            // take effect.
            groupLayoutParams = (LinearLayout.LayoutParams) groupHolder.row.getLayoutParams();

            // adjust the row margins to the screen density
            if(densityDpi3== DisplayMetrics.DENSITY_HIGH){
                groupLayoutParams.topMargin = 10;
                groupLayoutParams.bottomMargin = -20;
            }
            else if(densityDpi3==DisplayMetrics.DENSITY_XHIGH){
                if(normalScreen3){
                    groupLayoutParams.bottomMargin = -30;
                }
                else{
                    groupLayoutParams.bottomMargin = -60;
                }
            }
            else{
                groupLayoutParams.bottomMargin = -15;
            }

            // Setting the params again makes the row request a new layout with the changed
            // margins.
            groupHolder.row.setLayoutParams(groupLayoutParams);

            return convertView;
        }

        // Renders "child_text" through Html.fromHtml and enables link taps with
        // LinkMovementMethod, the same body binding for every group.
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            Logger.log(TAG, "in getChildView()");

            if(convertView == null){
                convertView = inflater3.inflate(R.layout.about_adnote_child, null);

                childHolder = new OldChildViewHolder();

                childHolder.text = (TextView) convertView.findViewById(R.id.tv_childText);

                convertView.setTag(childHolder);
            }

            ((OldChildViewHolder) convertView.getTag()).text.setTag(groupPosition);

            childHolder = (OldChildViewHolder) convertView.getTag();

            HashMap<String, Object> mapData = groupData.get(groupPosition);
            childHolder.text.setText(Html.fromHtml(mapData.get("child_text").toString()));
            childHolder.text.setClickable(true);
            childHolder.text.setMovementMethod(LinkMovementMethod.getInstance());

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
        }

        @Override
        public long getCombinedChildId(long groupId, long childId) {
            return 0;
        }

        @Override
        public long getCombinedGroupId(long groupId) {
            return groupId;
        }

    };

    @Override
    public void onClick(View view){
        super.onClick(view);
    }

    /**
     * Density and the normal-size flag must be stored before setAdapter, because getGroupView
     * reads them as soon as the list binds its rows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_adnote);
        context = this;

        titleText.setText("About");

        listView = (ExpandableListView) findViewById(R.id.elv_aboutAdnoteMain);
        listView.setOnGroupClickListener(this);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        densityDpi3 = metrics.densityDpi;

        // Masks screenLayout to its size bits; only the normal class sets normalScreen3, so large,
        // small, extra-large and undefined sizes all take the non-normal margin.
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            Logger.log(TAG, "Large screen");
        }
        else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            normalScreen3 = true;
            Logger.log(TAG, "Normal sized screen");
        }
        else if((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            Logger.log(TAG, "Small sized screen");
        }
        else if((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            Logger.log(TAG, "X-large sized screen");
        }
        else {
            Logger.log(TAG, "Screen size is neither large, normal or small");
        }

        inflater3 = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        populateGroupData();

        listView.setAdapter(adapter);
    }

    /**
     * Matches on the header's displayed text, so a title changed in populateGroupData must be
     * changed here as well. The third and fourth titles each open their page in whichever app
     * handles ACTION_VIEW for that URI; returning true for every group stops the list from
     * expanding any of them.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // v is the header view built by getGroupView, so it contains tv_groupName.
        String viewName = ((TextView) v.findViewById(R.id.tv_groupName)).getText().toString();
        if(viewName.equals("Ignite")){
            Uri uri = Uri.parse("http://www.broker.example/ignite/");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
        else if(viewName.equals("Samplesoft Inc.")){
            Uri uri = Uri.parse("http://www.samplesoft.example");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
        return true;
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
