/*
 * Robolectric tests of the drawer, menu, settings and about screens. Most checks run an action and
 * read back the intent it started, as a short class name for explicit intents or as action and
 * data for implicit ones. They cover opening the drawer from the header icon and closing it with
 * back, each drawer and menu row, the guard when no network is active, the ring-me preference, the
 * expandable about list that keeps only one section open, and the older about screen that opens
 * web pages.
 */
package com.talmero.adnoteOTA.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talmero.adnoteOTA.AppTest;
import com.talmero.adnoteOTA.PdfActivity;
import com.talmero.adnoteOTA.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import unnamed.PreferenceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppTest {

    /**
     * Gives the class name relative to the app package (such as ".UI.Profile") when the intent
     * names a component, otherwise the action and data string joined by a space, as for a VIEW of
     * a web page.
     */
    static String startedBy(Activity activity, Runnable action) {
        action.run();
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started.getComponent() != null ? started.getComponent().getShortClassName() : started.getAction() + " " + started.getDataString();
    }

    static void clickRow(ListView list, int position) {
        shadowOf(list).performItemClick(position);
    }

    /** Rebinds the row made for position 0 to position 2 after a newer row was made; gives its label. */
    static String reboundLabel(ListView list) {
        ListAdapter adapter = list.getAdapter();
        View row = adapter.getView(0, null, list);
        adapter.getView(1, null, list);
        // Row 0's view is reused for row 2 only after row 1's view exists, so an adapter that kept
        // row 0's holder data unchanged would give row 0's label here.
        return ((TextView) adapter.getView(2, row, list).findViewById(R.id.tv_setting)).getText().toString();
    }

    /**
     * The drawer slides with an animation; twenty 50 ms steps give it a second of looper time, and
     * computeScroll on each step moves the slide forward until it reaches its end state.
     */
    static void settle(DrawerLayout drawer) {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }

    @Test
    public void drawerAndHeaderActions() {
        AboutAdnote screen = Robolectric.buildActivity(AboutAdnote.class).setup().get();
        DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
        screen.findViewById(R.id.iv_headerIcon).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        // Back with the drawer open must only close the drawer and must leave the screen running.
        screen.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        assertFalse(screen.isFinishing());

        assertEquals("android.intent.action.VIEW http://www.examplebroker.example/ignite/",
                startedBy(screen, () -> screen.findViewById(R.id.iv_co_brand).performClick()));
        ListView rows = screen.findViewById(R.id.left_drawer);
        assertEquals("Share", reboundLabel(rows));
        // Drawer rows in order: profile, download settings, share, store page, about screen, PDF
        // screen.
        assertEquals(".UI.Profile", startedBy(screen, () -> clickRow(rows, 0)));
        assertEquals(".UI.DownloadSelection", startedBy(screen, () -> clickRow(rows, 1)));
        clickRow(rows, 2);
        // The share row starts a chooser, so its text is read from the send intent nested in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(AdnoteActivity.shareText, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("android.intent.action.VIEW " + AdnoteActivity.playStoreUrl, startedBy(screen, () -> clickRow(rows, 3)));
        assertEquals(".UI.AboutAdnote", startedBy(screen, () -> clickRow(rows, 4)));
        assertEquals(".PdfActivity", startedBy(screen, () -> clickRow(rows, 5)));

        // Clearing the active network makes the device look offline; the profile row must then
        // show a toast and start nothing.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        clickRow(rows, 0);
        assertEquals("No Internet Connection!", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        // With the drawer shut, back finishes the screen.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void menuScreenOpensItsRowsAndKeepsTheDrawerShut() {
        AdnoteSettings menu = Robolectric.buildActivity(AdnoteSettings.class).setup().get();
        DrawerLayout drawer = menu.findViewById(R.id.drawer_layout);
        menu.findViewById(R.id.iv_headerIcon).performClick();
        settle(drawer);
        // On the menu screen the header icon must leave the drawer closed.
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        ListView rows = menu.findViewById(R.id.lv_settings);
        assertEquals("About", reboundLabel(rows));
        assertEquals(".UI.Profile", startedBy(menu, () -> clickRow(rows, 0)));
        assertEquals(".UI.DownloadSelection", startedBy(menu, () -> clickRow(rows, 1)));
        assertEquals(".UI.AboutAdnote", startedBy(menu, () -> clickRow(rows, 2)));
    }

    @Test
    public void settingsScreenShowsAndChangesRingMe() {
        // ring-me starts unchecked; each click writes "Y" or "N" to the preferences, and a newly
        // built screen shows the stored value.
        CheckBox ringMe = Robolectric.buildActivity(DownloadSelection.class).setup().get().findViewById(R.id.cb_ringMe);
        assertFalse(ringMe.isChecked());
        ringMe.performClick();
        assertEquals("Y", new PreferenceHelper(context).getRingMe());
        assertTrue(Robolectric.buildActivity(DownloadSelection.class).setup().get().<CheckBox>findViewById(R.id.cb_ringMe).isChecked());
        ringMe.performClick();
        assertEquals("N", new PreferenceHelper(context).getRingMe());
    }

    /**
     * Builds the group view with isExpanded set to false, so the colour checked comes from the
     * adapter's own record of the open group, not from that argument.
     */
    static int nameColor(ExpandableListView list, int group) {
        return ((TextView) list.getExpandableListAdapter().getGroupView(group, false, null, list).findViewById(R.id.tv_groupName)).getCurrentTextColor();
    }

    @Test
    public void aboutOpensOneSectionAtATime() {
        AboutAdnote about = Robolectric.buildActivity(AboutAdnote.class).setup().get();
        ExpandableListView list = about.findViewById(R.id.elv_aboutAdnoteMain);
        assertEquals(4, list.getExpandableListAdapter().getGroupCount());
        // Clicks use flat list positions, which include the child rows of open groups. Position 2
        // reaching group 1 means the open group 0 shows one child row.
        list.performItemClick(null, 0, 0);
        assertTrue(list.isGroupExpanded(0));
        assertEquals(Color.WHITE, nameColor(list, 0));
        list.performItemClick(null, 2, 2);
        assertTrue(list.isGroupExpanded(1));
        assertFalse(list.isGroupExpanded(0));
        // Opening group 1 closes group 0 and turns its name back to black.
        assertEquals(Color.BLACK, nameColor(list, 0));
        assertEquals(Color.WHITE, nameColor(list, 1));
        TextView child = list.getExpandableListAdapter().getChildView(2, 0, true, null, list).findViewById(R.id.tv_childText);
        assertTrue(child.getText().toString().startsWith("Introducing IGNITE"));
        // The child text must use LinkMovementMethod so the links in it respond to taps.
        assertTrue(child.getMovementMethod() instanceof android.text.method.LinkMovementMethod);
    }

    @Test
    public void oldAboutOpensTheWebPages() {
        AboutAdnote_old about = Robolectric.buildActivity(AboutAdnote_old.class).setup().get();
        ExpandableListView list = about.findViewById(R.id.elv_aboutAdnoteMain);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(5, adapter.getGroupCount());
        // Calls onGroupClick on the activity directly. Groups 2 and 3 must each start a web page,
        // and group 0 must start nothing.
        about.onGroupClick(list, adapter.getGroupView(2, false, null, list), 2, 2);
        assertEquals("http://www.broker.example/ignite/", shadowOf(about).getNextStartedActivity().getDataString());
        about.onGroupClick(list, adapter.getGroupView(3, false, null, list), 3, 3);
        assertEquals("http://www.samplesoft.example", shadowOf(about).getNextStartedActivity().getDataString());
        about.onGroupClick(list, adapter.getGroupView(0, false, null, list), 0, 0);
        assertEquals(null, shadowOf(about).getNextStartedActivity());
    }
}
