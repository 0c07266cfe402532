/*
 * Shows a fixed About screen as an expandable list of four titled sections, each with one block of
 * HTML text whose links can be tapped. populateGroupData builds a list of maps that the anonymous
 * adapter reads by position: "group_name" fills the header row, "child_text" fills the single
 * child row, and "expand" ("Y" or "N") picks the header colours. Only onGroupClick expands or
 * collapses groups: it flips the "expand" flags, keeps at most one group open and forces a redraw,
 * because the adapter ignores data-set observers. onCreate must prepare the inflater and the data
 * before it attaches the adapter.
 */
package com.talmero.adnoteOTA.UI;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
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

public class AboutAdnote extends AdnoteActivity implements View.OnClickListener, ExpandableListView.OnGroupClickListener {
    private static final String TAG = AboutAdnote.class.getSimpleName();
    ExpandableListView listView;
    /**
     * One map per section, in display order; a position in this list is the group position used by
     * the adapter and by onGroupClick.
     */
    ArrayList<HashMap<String, Object>> groupData;
    LinearLayout.LayoutParams groupLayoutParams;
    /**
     * Position of the group tapped last, or -1 before any tap; it is not reset when that group
     * collapses, so onGroupClick also checks isGroupExpanded before collapsing it.
     */
    int expandedGroup = -1;
    boolean normalScreen2;
    int densityDpi2;
    Context context;
    LayoutInflater inflater2;

    /**
     * Rebuilds groupData with four sections, each starting with "expand" = "N" so every header
     * first draws in the collapsed colours. Must run before setAdapter, since getGroupCount reads
     * groupData.size().
     */
    private void populateGroupData(){

        groupData = new ArrayList<HashMap<String, Object>>();

        HashMap<String, Object> group1Map = new HashMap<String, Object>();
        group1Map.put("group_name", "For Enterprises");
        group1Map.put("child_text", "adnote is an impressive way of reaching out to your clients. It is a powerful yet cost-effective branding proposition built around an exclusive mobile messenger app of your enterprise. With an independent communication platform, that can be easily integrated with your existing enterprise software for auto-messaging, adnote is an incredibly simple and effortless way of grabbing undivided attention of your clients, and an amazingly delightful way for your clients to keep abreast with latest updates from you.");
        group1Map.put("expand", "N");
        groupData.add(group1Map);

        HashMap<String, Object> group2Map = new HashMap<String, Object>();
        group2Map.put("group_name", "For Clients");
        group2Map.put("child_text", "adnote is the simplest and cheapest way to keep informed about the status of your orders, delivery, payments, market tips, latest prices, etc. even when on the move. With a light and dedicated mobile messenger app, it is simply the most handy way to keep abreast with latest updates from your principals, vendors and service providers.");
        group2Map.put("expand", "N");
        groupData.add(group2Map);

        HashMap<String, Object> group3Map = new HashMap<String, Object>();
        group3Map.put("group_name", "Ignite");
        // The anchor tag becomes a tappable link once getChildView renders this text with
        // Html.fromHtml and LinkMovementMethod.
        group3Map.put("child_text", "Introducing <a href=\"http://www.broker.example/ignite/\">IGNITE</a> - a one year trader mentoring program from ExampleBroker. "+
                "Where you'll not only learn how to trade, but to do it without the fear of losses. What's more you will also get mentoring support for an entire year. Plus the confidence of being part of the trader community.");
        group3Map.put("expand", "N");
        groupData.add(group3Map);

        HashMap<String, Object> group4Map = new HashMap<String, Object>();
        group4Map.put("group_name", "Samplesoft Labs");
        // Lines are split with <br/> tags because the text is rendered as HTML, where only a tag
        // breaks a line.
        group4Map.put("child_text", "IGNITE Messenger is a work of <a href=\"http://www.samplesoft.example\">Samplesoft Labs</a>. Samplesoft is a Mumbai, India based start-up providing off-the-shelf as well as customized mobility solutions to simplify things for individuals, enterprises & communities. Some of our other works include:<br/>" +
                "\u2022 <a href=\"https://play.google.com/store/apps/details?id=com.example.HealthMate\">HealthMate</a> - family health monitoring app to record Blood Pressure & Blood Sugar readings<br/>" +
                "\u2022 <a href=\"https://play.google.com/store/apps/details?id=com.example.notifiCAtion\">notifiCAtion</a> - A Unified Communication Solution for Accountants with a dedicated messaging & reminder app exclusively for Accountants<br/>" +
                "\u2022 <a href=\"https://play.google.com/store/apps/details?id=com.example.CommunityConnectForABCConnect\">Community Connect</a> - Community Directory and Communication Platform<br/>" +
                "\u2022 <b>SALESTROOP</b> - a field sales force automation platform for distributors & field sales professionals<br/>" +
                "\u2022 <a href=\"https://play.google.com/store/apps/details?id=com.example.Navrang2014\">Navrang</a> - official app of Navrang, ABC's annual sports & cultural event <br/>" +
                "Contact: 1, Example Street, Example City \u2013 000 000  |  +00 00 0000 0000  | contact@samplesoft-labs.example  |   <a href=\"http://www.samplesoft-labs.example\">www.samplesoft-labs.example</a>");
        group4Map.put("expand", "N");
        groupData.add(group4Map);
    }

    /**
     * Caches the three views of a header row so a recycled row is rebound without repeated
     * findViewById calls; it is kept as the row view's tag.
     */
    class GroupViewHolder{
        LinearLayout row;
        LinearLayout groupRow;
        TextView nameText;

        private GroupViewHolder() {}
    }

    /**
     * Caches the body text view of a child row; it is kept as the child view's tag.
     */
    class ChildViewHolder{
        TextView text;

        private ChildViewHolder() {}
    }

    /**
     * Adapter over groupData with exactly one child per group; that child reuses the group's map
     * and shows its "child_text". Observer registration does nothing, so the list never hears of
     * data changes and must be repainted with invalidateViews.
     */
    private ExpandableListAdapter adapter = new ExpandableListAdapter(){
        // Scratch value, overwritten from the group's map on every getGroupView call.
        String expandFlag="N";
        // Reassigned on every bind and read only within that bind.
        GroupViewHolder groupHolder;
        ChildViewHolder childHolder;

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
            // Every section has exactly one child row: its body text.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupData.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // The child has no object of its own and returns the group's map.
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

        // Inflates or reuses a header row, sets its title and colours it from the map's "expand"
        // flag rather than from isExpanded, so the colours follow what onGroupClick recorded.
        // Example: after group 1 is tapped open, its map holds "Y" and its row gets the header
        // colour with white text, while the other rows stay white with black text.
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            Logger.log(TAG, "in getGroupView()");

            if(convertView == null){
                convertView = inflater2.inflate(R.layout.about_adnote_group, null);

                groupHolder = new GroupViewHolder();

                groupHolder.nameText = (TextView) convertView.findViewById(R.id.tv_groupName);
                groupHolder.groupRow = (LinearLayout) convertView.findViewById(R.id.ll_groupRow);
                groupHolder.row = (LinearLayout) convertView.findViewById(R.id.ll_row);

                convertView.setTag(groupHolder);
            }
            else{
                groupHolder = (GroupViewHolder) convertView.getTag();
                groupHolder.nameText.setTag(groupPosition);
            }

            // Reads the holder from the tag on both branches, so the code below treats new and
            // recycled rows the same way.
            groupHolder = (GroupViewHolder) convertView.getTag();

            HashMap<String, Object> mapData = groupData.get(groupPosition);

            groupHolder.nameText.setText(mapData.get("group_name").toString());

            // highlight the expanded group
            expandFlag = (String) mapData.get("expand");
            if(expandFlag.equals("Y")){
                groupHolder.row.setBackgroundColor(context.getResources().getColor(R.color.header_color));
                groupHolder.groupRow.setBackgroundColor(context.getResources().getColor(R.color.header_color));
                groupHolder.nameText.setTextColor(context.getResources().getColor(R.color.White));
            }
            else{
                groupHolder.row.setBackgroundColor(context.getResources().getColor(R.color.White));
                groupHolder.groupRow.setBackgroundColor(context.getResources().getColor(R.color.White));
                groupHolder.nameText.setTextColor(context.getResources().getColor(R.color.Black));
            }

            groupLayoutParams = (LinearLayout.LayoutParams) groupHolder.groupRow.getLayoutParams();

            return convertView;
        }

        // Inflates or reuses the single body row and renders the group's "child_text" as HTML, so
        // its anchor tags become link spans.
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            Logger.log(TAG, "in getChildView()");

            if(convertView == null){
                convertView = inflater2.inflate(R.layout.about_adnote_child, null);

                childHolder = new ChildViewHolder();

                childHolder.text = (TextView) convertView.findViewById(R.id.tv_childText);

                convertView.setTag(childHolder);
            }

            ((ChildViewHolder) convertView.getTag()).text.setTag(groupPosition);

            childHolder = (ChildViewHolder) convertView.getTag();

            HashMap<String, Object> mapData = groupData.get(groupPosition);
            childHolder.text.setText(Html.fromHtml(mapData.get("child_text").toString()));
            childHolder.text.setClickable(true);
            // Without LinkMovementMethod the link spans would be drawn but would not respond to
            // taps.
            childHolder.text.setMovementMethod(LinkMovementMethod.getInstance());

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Body rows cannot be selected; only the links inside them react to taps.
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            // Reports non-empty whatever the size of groupData.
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
     * Order matters: the layout is set before views are looked up, and the inflater and groupData
     * are ready before setAdapter, because the list starts asking the adapter for counts and rows
     * once it is attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_adnote);
        context = this;

        titleText.setText("About");
        searchChatLayout.setVisibility(View.GONE);

        listView = (ExpandableListView) findViewById(R.id.elv_aboutAdnoteMain);
        listView.setOnGroupClickListener(this);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        densityDpi2 = metrics.densityDpi;

        // Masks screenLayout down to its size bits and logs the size class; only the normal class
        // sets normalScreen2.
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            Logger.log(TAG, "Large screen");
        }
        else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            normalScreen2 = true;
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

        inflater2 = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        populateGroupData();

        listView.setAdapter(adapter);
    }

    /**
     * Does the expand and collapse itself and returns true, so the list's own toggle does not also
     * run. Trace: with group 0 open, tapping group 2 collapses 0 and marks it "N", then expands 2
     * and marks it "Y"; tapping 2 again skips the first block, collapses 2, marks it "N" and
     * leaves expandedGroup at 2.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // only one group stays expanded at a time
        if(expandedGroup!=-1 && listView.isGroupExpanded(expandedGroup) && expandedGroup!=groupPosition) {
            groupData.get(expandedGroup).put("expand", "N");
            listView.collapseGroup(expandedGroup);
        }

        if(listView.isGroupExpanded(groupPosition)){
            groupData.get(groupPosition).put("expand", "N");
            listView.collapseGroup(groupPosition);
        }
        else{
            groupData.get(groupPosition).put("expand", "Y");
            listView.expandGroup(groupPosition);
        }
        expandedGroup = groupPosition;

        // Makes the rows rebind so getGroupView repaints the headers from the updated "expand"
        // flags; the adapter has no observers it could notify.
        listView.invalidateViews();

        return true;
    }

    /**
     * Back first closes the left drawer if it is open; otherwise it finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if(drawerLayout.isDrawerOpen(Gravity.LEFT)){
            drawerLayout.closeDrawer(slideDrawer);
        }
        else{
            finish();
        }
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
