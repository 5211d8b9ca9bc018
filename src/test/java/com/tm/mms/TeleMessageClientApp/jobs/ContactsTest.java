package com.tm.mms.TeleMessageClientApp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TabActivity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.Screens;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactDetailsActivity;
import java.util.Arrays;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import androidx.appcompat.app.AppCompatActivity;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.background.systemjob.SystemJobService;
import com.tm.mms.TeleMessageClientApp.contacts.MergeWorker;
import com.tm.mms.TeleMessageClientApp.contacts.SyncContactJob;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactsGroupsDataManager;
import com.tm.mms.TeleMessageClientApp.data.GroupStorage;
import com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups.AddContactsMainTabActivity;
import com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups.AddContactsToGroupActivity;
import com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups.ShowGroupContactsActivity;
import com.tm.mms.TeleMessageClientApp.data.ConversationGroup;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.ui.contacts.InfoListActivity;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.requests.CreateGroupRequestListener;
import com.tm.mms.TeleMessageClientApp.server.network.requests.ICreateGroup;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivity;
import com.tm.mms.TeleMessageClientApp.ui.MessageListActionsActivity;
import com.tm.mms.TeleMessageClientApp.ui.MultipleEnterpriseNumbersActivity;
import com.tm.mms.TeleMessageClientApp.ui.TmContacts;
import com.tm.mms.TeleMessageClientApp.gcm.TMFcmListenerService;
import com.tm.stub.server.Push;
import com.tm.stub.server.StandInServer;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Contacts, the company address book, groups, blocking and own details. */
@RunWith(FreshProcessRunner.class)
@Config(shadows = {MainThreadQueries.class, JobWork.class})
public class ContactsTest {
    private static final String ME = "+15551230100", DANA = "+15551230101", OMER = "+15551230102",
            NOA = "+15551230103", ELI = "+15551230104";
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DeviceContacts.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        server = new StandInServer().start();
        server.pointAppAt(app);
        server.registerUser(DANA, "Dana", "Levi");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Rows of the company address book the app keeps: "display_name|mobile or e-mail|has the app". */
    private List<String> companyContacts() {
        List<String> out = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(TMAppContentProvider.TM_CONTACTS_CONTENT_URI, null, null, null, "display_name")) {
            while (c.moveToNext()) {
                String mobile = c.getString(c.getColumnIndex("mobile"));
                out.add(c.getString(c.getColumnIndex("display_name")) + "|" + (mobile.isEmpty() ? c.getString(c.getColumnIndex("email")) : mobile)
                        + "|" + c.getInt(c.getColumnIndex("contact_has_application")));
            }
        }
        return out;
    }

    /** The rows behind a content URI as "col=value col=value" strings, for the given columns. */
    private List<String> rows(android.net.Uri uri, String... cols) {
        List<String> out = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            while (c != null && c.moveToNext()) {
                StringBuilder b = new StringBuilder();
                for (String col : cols) b.append(col).append('=').append(c.getString(c.getColumnIndex(col))).append(' ');
                out.add(b.toString().trim());
            }
        }
        return out;
    }

    private Activity mainScreen() throws Exception {
        Session.signUp(server, ME);
        return SettingsTest.mainScreen();
    }

    /** Clicks the row of the screen's list that shows text. */
    private static void clickRow(Activity a, String text) {
        ListView list = find(a.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (ConvSteps.texts(row).contains(text)) {
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("no row shows " + text + ": " + Screens.visibleTexts(a));
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v) && v.isShown()) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * "My contacts" from the main menu lists the contacts who have the app (this flavor
     * sends over IP only), company and device ones merged; a row opens the contact's details,
     * from the company address book or, for a device contact, from the phone book.
     */
    @Test
    public void myContactsListsAppUsersAndOpensDetails() throws Exception {
        server.registerUser(ELI, "Eli", "Mor");
        DeviceContacts.add("Eli Home", ELI);
        DeviceContacts.add("Noa Bar", NOA);
        Activity main = mainScreen();
        SystemJobs.waitUntil("the merged contacts", () -> rows(TMAppContentProvider.MERGE_CONTACTS_CONTENT_URI, "first_name").size() == 3, 30000);

        shadowOf(main).clickMenuItem(R.id.my_contacts);
        Activity list = Screens.follow(main);
        SystemJobs.waitUntil("the list", () -> Screens.visibleTexts(list).containsAll(Arrays.asList("Dana Levi", "Eli Home")), 10000);
        assertFalse(Screens.visibleTexts(list).contains("Noa Bar"));

        clickRow(list, "Dana Levi");
        Activity company = Screens.follow(list);
        assertEquals(ContactDetailsActivity.class, company.getClass());
        assertTrue(Screens.visibleTexts(company).containsAll(Arrays.asList("Dana Levi", DANA)));
        clickRow(list, "Eli Home");
        Activity device = Screens.follow(list);
        SystemJobs.waitUntil("the device contact", () -> Screens.visibleTexts(device).containsAll(Arrays.asList("Eli Home", ELI)), 10000);
    }

    /**
     * Sign-in fetches the company address book (getUserAddressBook): app users and other
     * directory entries; a later addressBookUpdate push fetches the changes
     * (getAddressBookOperations through RunServerJob).
     */
    @Test
    public void companyAddressBookArrivesAndFollowsServerChanges() throws Exception {
        server.addDirectoryContact("Omer", "Cohen", OMER, "omer@example.com");
        Session.signUp(server, ME);
        SystemJobs.waitUntil("the address book", () -> companyContacts().containsAll(Arrays.asList(
                "Dana Levi|" + DANA + "|1", "Omer Cohen|" + OMER + "|0", "Omer Cohen|omer@example.com|0")), 30000);

        server.addDirectoryContact("Eli", "Mor", ELI, "");
        Push.deliver(server, ME, Robolectric.buildService(TMFcmListenerService.class).create().get());
        SystemJobs.waitUntil("the new entry", () -> companyContacts().contains("Eli Mor|" + ELI + "|0"), 30000);
        assertEquals(4, companyContacts().size());
    }

    /**
     * The periodic contacts sync (SyncContactJob -> SyncContactsServer -> the accounts
     * sync) asks the server which device numbers have the app (validateDevices) and records them:
     * in the app's contacts table and as the app's raw contacts in the phone book, and takes
     * both away when the number leaves the phone book.
     */
    @Test
    public void contactsSyncFindsDeviceContactsWithTheApp() throws Exception {
        long dana = DeviceContacts.add("Dana Home", DANA);
        DeviceContacts.add("Noa Bar", NOA);
        Session.signUp(server, ME);

        String appContact = "account_type=" + app.getString(R.string.account_type) + " sync1=" + DANA;
        for (int sync = 0; sync < 2; sync++) {
            PrefManager.setLongPref(app, R.string.pref_last_syncaccount_update, -1);
            assertTrue(JobWork.startNow(SyncContactJob.class));
            Background.runStartedServices();
            SystemJobs.waitUntil("the sync", () -> JobWork.run() >= 0 && PrefManager.getLongPref(app, R.string.pref_last_syncaccount_update, -1) > 0, 30000);
            assertEquals(sync == 0 ? Arrays.asList(DANA) : Arrays.asList(), TmContacts.getLocalTmContactsPhone(app));
            assertEquals(sync == 0, rows(ContactsContract.RawContacts.CONTENT_URI, "account_type", "sync1").contains(appContact));
            // Dana leaves the phone book; the next sync takes the app's contact of her number away
            app.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, "_id = " + dana, null);
        }
    }

    /**
     * The merge of device and company contacts (MergeWorker, which WorkManager runs again
     * 8 hours after each merge; the contacts observer merges on changes too) folds a device
     * contact into the company contact with the same number: one row, under the device name,
     * marked as a duplicate that has the app.
     */
    @Test
    public void mergeWorkerFoldsDeviceAndCompanyContacts() throws Exception {
        Session.signUp(server, ME);
        WorkManager work = WorkManager.getInstance(app);
        SystemJobs.waitUntil("the next merge scheduled", () -> pending(SystemJobService.class), 30000);
        DeviceContacts.add("Dana Home", "(555) 123-0101");
        DeviceContacts.add("Noa Bar", NOA);

        assertTrue(JobWork.startNow(SystemJobService.class));
        SystemJobs.waitUntil("the merge", () -> rows(TMAppContentProvider.MERGE_CONTACTS_CONTENT_URI, "first_name").size() == 2
                && merged(work), 30000);
        assertEquals(Arrays.asList("first_name=Dana Home server_id=1001 exist_duplicate=1 ip_capabilty=1",
                "first_name=Noa Bar server_id=0 exist_duplicate=0 ip_capabilty=0"),
                rows(TMAppContentProvider.MERGE_CONTACTS_CONTENT_URI, "first_name", "server_id", "exist_duplicate", "ip_capabilty"));
    }

    private boolean pending(Class<?> service) {
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            if (job.getService().getClassName().equals(service.getName())) return true;
        }
        return false;
    }

    /** Whether a MergeWorker run has succeeded (each merge schedules the next one). */
    private static boolean merged(WorkManager work) {
        try {
            for (WorkInfo info : work.getWorkInfosByTag(MergeWorker.class.getName()).get()) {
                if (info.getState() == WorkInfo.State.SUCCEEDED) return true;
            }
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A small JPEG, as the avatar picker hands it over. */
    private static byte[] jpeg(int color) {
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The app's row of a dialog group: "name|member numbers|picture bytes". */
    private String localGroup(long groupId) {
        try (Cursor c = app.getContentResolver().query(TMAppContentProvider.TM_GROUPS_CONTENT_URI, null,
                "group_id = ?", new String[] {Long.toString(groupId)}, null)) {
            if (c == null || !c.moveToFirst()) return null;
            byte[] picture = c.getBlob(c.getColumnIndex("group_picture"));
            return c.getString(c.getColumnIndex("group_name")) + "|" + c.getString(c.getColumnIndex("phone_numbers"))
                    + "|" + (picture == null ? 0 : picture.length);
        }
    }

    /** Create a group with members and a picture; no screen of this build starts it (TmGroupCreate has no caller). */
    @Test
    public void createGroupWithMembersAndPicture() throws Exception {
        DeviceContacts.add("Noa Bar", NOA);
        Activity main = mainScreen();
        byte[] picture = jpeg(Color.BLUE);
        Map<String, Object> details = new HashMap<>();
        details.put("subject", "Team");
        details.put("groupMembers", DANA + ";" + NOA);
        details.put("groupImage", Base64.encodeToString(picture, Base64.NO_WRAP));
        details.put("imageByte", picture);
        List<ConversationGroup> created = new ArrayList<>();
        ICreateGroup screen = new ICreateGroup() {
            public void displayProgressDialog(String title, String message) {}
            public void removeProgressDialog() {}
            public String getDraftText() { return ""; }
            public void finishTask(ConversationGroup group) { created.add(group); }
        };
        TMNetworkManager.getInstance().TmGroupCreate(main, new CreateGroupRequestListener(main, screen), details);

        SystemJobs.waitUntil("the refused-member dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("We were unable to add Noa Bar to the group", shadowOf(refused).getMessage().toString());
        refused.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();

        long groupId = created.get(0).getGroupId();
        JSONObject onServer = server.group(groupId);
        assertEquals("Team", onServer.getString("name"));
        assertEquals(Arrays.asList(ME + " OWNER", DANA + " MEMBER"), members(onServer));
        assertTrue(onServer.getLong("imageId") > 0);
        assertEquals("Team|" + DANA + ";" + ME + ";|" + picture.length, localGroup(groupId));
    }

    private static List<String> members(JSONObject group) throws Exception {
        List<String> out = new ArrayList<>();
        JSONArray list = group.getJSONArray("members");
        for (int i = 0; i < list.length(); i++) {
            out.add(list.getJSONObject(i).getString("memberMobileNumber") + " " + list.getJSONObject(i).getString("role"));
        }
        return out;
    }

    /** Dana creates a group with this user; the push reaches the app, which stores the group. */
    private long groupFromDana(String name) throws Exception {
        long groupId = server.createGroup(DANA, name, ME);
        deliverPushes();
        SystemJobs.waitUntil("the group stored", () -> localGroup(groupId) != null, 30000);
        return groupId;
    }

    private void deliverPushes() {
        Push.deliver(server, ME, Robolectric.buildService(TMFcmListenerService.class).create().get());
    }

    /**
     * Group updates from the server: a group another member creates, renames and gives a
     * picture reaches the app through dialogGroupUpdate pushes (getGroups / getGroupOperations,
     * the picture through getGroupImage).
     */
    @Test
    public void groupUpdatesFromTheServerReachTheApp() throws Exception {
        Session.signUp(server, ME);
        long groupId = groupFromDana("Trip");
        assertEquals("Trip|" + DANA + ";" + ME + ";|0", localGroup(groupId));

        byte[] picture = jpeg(Color.RED);
        server.renameGroup(DANA, groupId, "Trip 2");
        server.setGroupImage(DANA, groupId, picture);
        deliverPushes();
        SystemJobs.waitUntil("the new name and picture", () -> ("Trip 2|" + DANA + ";" + ME + ";|" + picture.length).equals(localGroup(groupId)), 30000);
    }

    /**
     * The group's info screen (InfoListActivity) shows who created it and its members;
     * the name, the picture and the members are changed through updateGroupOperations. No screen
     * of this build makes those changes (the compose screen that would is not in the first
     * commit): the test makes the calls TMNetworkManager offers for them.
     */
    @Test
    public void groupInfoShowsMembersAndNameMembersAndPictureChange() throws Exception {
        Activity main = mainScreen();
        long groupId = groupFromDana("Trip");
        long threadId = ConversationGroup.get(app, 0, groupId).getThreadId();
        Activity info = Screens.start(new Intent(main, InfoListActivity.class).putExtra("thread_id", threadId).putExtra("group_id", groupId));
        assertEquals("Trip", ((AppCompatActivity) info).getSupportActionBar().getTitle());
        List<String> shown = Screens.visibleTexts(info);
        assertTrue(shown.get(0), shown.get(0).startsWith("Created by Dana Levi"));
        assertTrue(shown.containsAll(Arrays.asList("Dana Levi", DANA, "You", ME)));

        server.registerUser(OMER, "Omer", "Cohen");

        Map<String, String> changes = new LinkedHashMap<>();
        changes.put("SetNameOperation", "Trip 2");
        changes.put("SetImageOperation", Base64.encodeToString(jpeg(Color.GREEN), Base64.NO_WRAP));
        List<Object> done = new ArrayList<>();
        ITMRequest listener = new ITMRequest() {
            public void onSuccess(TMRequest request, Object result) { done.add(result); }
            public void onFailure(TMRequest request, Object error) { done.add("failed " + error); }
        };
        TMNetworkManager.getInstance().getUpdateGroupRequest(main, listener, changes, groupId);
        TMNetworkManager.getInstance().getUpdateGroupRequest(main, listener, Arrays.asList(Contact.get(OMER, true)), groupId, "AddMembersOperation");
        SystemJobs.waitUntil("both answers", () -> done.size() == 2, 20000);
        assertFalse(done.toString(), done.toString().contains("failed"));
        JSONObject onServer = server.group(groupId);
        assertEquals("Trip 2", onServer.getString("name"));
        assertTrue(onServer.getLong("imageId") > 0);
        assertEquals(Arrays.asList(DANA + " OWNER", ME + " MEMBER", OMER + " MEMBER"), members(onServer));
    }

    /** The position of an action in the link-actions dialog that is showing, or -1. */
    private static int linkAction(MessageListActionsActivity.ACTIONS action) {
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i) == action) return i;
        }
        return -1;
    }

    /** Chooses an action in the link-actions dialog that is showing. */
    private static void chooseLinkAction(MessageListActionsActivity.ACTIONS action) {
        int position = linkAction(action);
        assertTrue(action + " not offered", position >= 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        ShadowLooper.idleMainLooper();
    }

    /** A finger's tap on the middle of the number's link in the message that shows it. */
    private static void tapLink(Activity compose, String number) throws Exception {
        TextView text = ConvSteps.waitForRow(ConvSteps.messages(compose), number).findViewById(R.id.message_text);
        Layout layout = text.getLayout();
        int start = text.getText().toString().indexOf(number), line = layout.getLineForOffset(start), xy[] = new int[2];
        text.getLocationInWindow(xy);
        float x = xy[0] + text.getTotalPaddingLeft() + (layout.getPrimaryHorizontal(start) + layout.getPrimaryHorizontal(start + number.length())) / 2;
        float y = xy[1] + text.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            compose.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * A phone-number link in a message offers to block an unknown number; blocking, after
     * a confirmation, and unblocking send the block list to the server (AppCallsBlocklistController/update).
     */
    @Test
    public void blockAndUnblockANumberFromItsLink() throws Exception {
        String stranger = "+15559870001";
        ConvSteps.newProcess();
        ConvSteps user = new ConvSteps(server);
        Activity main = user.mainScreen();
        SystemJobs.waitUntil("the address book", () -> companyContacts().contains("Dana Levi|" + DANA + "|1"), 30000);
        user.receive(DANA, DANA + " or " + stranger);
        ComposeMessageActivity compose = user.open(main, stranger);

        tapLink(compose, DANA); // a company contact: no blocking offered
        assertEquals(-1, linkAction(MessageListActionsActivity.ACTIONS.BLOCK_NUMBER));
        chooseLinkAction(MessageListActionsActivity.ACTIONS.CANCEL);

        tapLink(compose, stranger);
        chooseLinkAction(MessageListActionsActivity.ACTIONS.BLOCK_NUMBER);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        SystemJobs.waitUntil("the block list on the server", () -> server.blockedNumbers(ConvSteps.ME).equals(Arrays.asList(stranger)), 20000);

        tapLink(compose, stranger);
        chooseLinkAction(MessageListActionsActivity.ACTIONS.UN_BLOCK_NUMBER);
        SystemJobs.waitUntil("the emptied block list", () -> server.blockedNumbers(ConvSteps.ME).isEmpty(), 20000);
    }

    /**
     * The first row of Settings (main menu; TMDetailsPreference) shows the user's own details
     * (getUserDetails) and account kind; with several enterprise numbers (SHORTCODES from
     * getAppSettings) a tap on it lists them (MultipleEnterpriseNumbersActivity).
     */
    @Test
    public void ownDetailsAndEnterpriseNumbersInSettings() throws Exception {
        server.registerUser(ME, "Avi", "Ron");
        server.setAppSetting(ME, "ENTERPRISE_SMS_NUMBER", "true");
        server.setAppSettingValues(ME, "SHORTCODES", "Company", "US", "+15550001111", "+15550002222");
        Activity main = mainScreen();
        Activity settings = Screens.start(SettingsTest.openSettings(main).intent);
        SystemJobs.waitUntil("own details", () -> Screens.visibleTexts(settings).contains("Avi Ron"), 20000);
        assertTrue(Screens.visibleTexts(settings).containsAll(Arrays.asList("Avi Ron", ME, "Text only", "Enterprise numbers")));

        settings.findViewById(R.id.wrap_layout).performClick();
        Activity numbers = Screens.start(shadowOf(settings).getNextStartedActivity());
        assertEquals(MultipleEnterpriseNumbersActivity.class, numbers.getClass());
        assertEquals(Arrays.asList("US", "+15550001111", "+15550002222"), Screens.visibleTexts(numbers).subList(0, 3));
    }

    /** The tags of the tabs a TabActivity offers, in order. */
    private static List<String> tabTags(TabActivity tabs) {
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            tabs.getTabHost().setCurrentTab(i);
            String tag = tabs.getTabHost().getCurrentTabTag();
            if (tag == null || tags.contains(tag)) break;
            tags.add(tag);
        }
        return tags;
    }

    /**
     * Device contact groups. The tabbed add-contacts screen (AddContactsMainTabActivity,
     * which no screen of this build starts: "new broadcast" takes the contact picker, whose
     * ContactData result the conversation list reads) offers the contacts and recent tabs only in
     * this IP-messaging build: its groups tab, whose screens lead to AddContactsToGroupActivity,
     * is left out. The test opens that screen as the groups tab would (loading the groups as
     * AddGroupsActivity does): it lists the device contacts not in the group, and a checked one
     * joins the group in the phone book and in the app's group storage.
     */
    @Test
    public void deviceContactGroupGetsAMember() throws Exception {
        long dana = DeviceContacts.add("Dana Home", DANA);
        long noa = DeviceContacts.add("Noa Bar", NOA);
        long family = DeviceContacts.addGroup("Family", dana);
        Activity main = mainScreen();
        TabActivity tabs = (TabActivity) Screens.start(new Intent(main, AddContactsMainTabActivity.class));
        assertEquals(Arrays.asList("contacts", "recent"), tabTags(tabs));

        ContactsGroupsDataManager.getInstance().checkAndInit();
        Activity add = Screens.start(new Intent(tabs, AddContactsToGroupActivity.class).putExtra(ShowGroupContactsActivity.CONTACTS_GROUP_ID_KEY, family));
        ListView list = add.findViewById(R.id.ListViewContactList);
        assertEquals(1, list.getChildCount());
        assertEquals(Arrays.asList("Noa Bar", NOA), ConvSteps.texts(list.getChildAt(0)).subList(0, 2));
        list.getChildAt(0).findViewById(R.id.checkBoxSelectContact).performClick();
        add.onBackPressed();

        String membership = "mimetype=" + GroupMembership.CONTENT_ITEM_TYPE + " data1=" + family + " raw_contact_id=";
        List<String> data = rows(ContactsContract.Data.CONTENT_URI, "mimetype", "data1", "raw_contact_id");
        assertTrue(data.toString(), data.containsAll(Arrays.asList(membership + dana, membership + noa)));
        assertTrue(GroupStorage.getInstance().existsInStorage(family, noa, NOA, app.getString(R.string.TYPE_MOBILE), app));
    }
}
