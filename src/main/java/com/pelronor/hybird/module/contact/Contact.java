/*
 * Connects calls from an MDWebview to the Android contacts provider. Each public entry point takes
 * a JSON string and reads or writes rows for contacts, phones, emails, organizations and group
 * memberships through the ContentResolver. It then answers through handleCallback with either a
 * success payload or an error object keyed by a numeric code. Many operations first call
 * getqueryGroups to confirm that a group id exists. Picking a contact takes two steps: select
 * saves the callback id in a static field and launches the system picker, and onActivityResult
 * later reads the chosen contact and answers through that saved id.
 */
package com.pelronor.hybird.module.contact;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.pelronor.hybird.md.engine.bridge.IPermission;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the inherited mContext, setPermiss, startActivityForResult and excuteCallback members.
 * Every result reaches the page through handleCallback, never by return value. Most entry points
 * return without any callback when the input string is empty. Several of them only print a JSON
 * parse failure, so the page gets no answer in that case either.
 */
public class Contact extends MDModule {
    /**
     * Request code passed to startActivityForResult so that onActivityResult can tell the picker's
     * answer apart from other results delivered to this module.
     */
    private static final int REQUEST_CONTACT_SELECT = 0;
    /**
     * Static, so it is shared by every Contact instance. onActivityResult has no callback
     * parameter, so it answers through whatever id the most recent select call stored here.
     */
    private static String selectCallback;
    private static int add = 0;

    /**
     * Aliases for ContactsContract.Data columns. getGroupId filters membership rows on the contact
     * id and mimetype columns, and getqueryByKeywordDate projects only the email column when it
     * looks up addresses.
     */
    private static final String COLUMN_CONTACT_ID = ContactsContract.Data.CONTACT_ID;
    private static final String COLUMN_MIMETYPE = ContactsContract.Data.MIMETYPE;
    private static final String COLUMN_NAME = ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME;
    private static final String COLUMN_NUMBER = ContactsContract.CommonDataKinds.Phone.DATA1;
    private static final String COLUMN_EMAIL = ContactsContract.CommonDataKinds.Email.DATA;
    /**
     * Mimetype values that tag each Data row. They tell the provider which kind of data the
     * generic DATA1 and DATA2 columns hold, and handleAdd sets one on every row it inserts.
     */
    private static final String MIMETYPE_STRING_NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
    private static final String MIMETYPE_STRING_PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    private static final String MIMETYPE_STRING_EMAIL = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;

    public Contact(Context context, MDWebview webview) {
        super(context, webview);
    }

    /**
     * Stores the callback before asking for permission because the answer arrives later and
     * asynchronously in onActivityResult. If READ_CONTACTS is denied, initPermison answers with
     * code -1 through the callback passed here.
     */
    public void select(final String data, final String selectCallback) {
        Contact.selectCallback = selectCallback;
        initPermison(new IPermission() {
            @Override
            public void onPermissionGranted() {
                // ACTION_PICK with the Contacts CONTENT_TYPE opens the system contact picker. The
                // chosen contact comes back as a content URI in the result intent's data.
                final Intent select = new Intent();
                select.setAction(Intent.ACTION_PICK);
                select.setType(ContactsContract.Contacts.CONTENT_TYPE);
                // Uses REQUEST_CONTACT_SELECT (0) so that onActivityResult takes the
                // contact-reading branch.
                startActivityForResult(select, REQUEST_CONTACT_SELECT);
            }
        }, selectCallback);
    }

    /**
     * Asks for READ_CONTACTS through setPermiss. On grant it runs the supplied action. On denial
     * it always replies through handleMoveRet with code -1, so the error object carries that
     * formatter's unauthorized message whatever operation made the request.
     */
    public void initPermison(final IPermission permission, final String callback) {
        setPermiss(new String[]{Manifest.permission.READ_CONTACTS}, new PermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                permission.onPermissionGranted();
            }

            @Override
            public void onPermissionDenied(String[] deniedPermissions) {
                handleMoveRet(callback, false, -1);
            }
        });
    }

    /**
     * Ignores empty input without any callback. handleAdd repeats the same empty check, so it can
     * be called directly and still behave the same way.
     */
    public void add(final String data, final String callback) {
        if (MDTextUtil.isEmpty(data)) {
            return;
        }
        handleAdd(data, callback);
    }

    /**
     * getId parses an "ids" array of contact ids, for example {"ids":[12,15]}, into an int array
     * that handleDelete processes one id at a time.
     */
    public void delete(final String data, final String callback) {
        if (MDTextUtil.isEmpty(data)) {
            return;
        }
        handleDelete(getId(data), callback);
    }

    /**
     * Pulls the phone numbers out here and leaves the other fields to handleUpdate, which
     * re-parses the same string with Gson. Any exception in this block, including a missing key,
     * goes back to the page as e.toString().
     */
    public void update(final String data, final String callback) {
        if (MDTextUtil.isEmpty(data)) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(data);
            JSONArray jsonArray = new JSONArray();
            String homePhone = null;
            String workPhone = null;
            // getJSONArray throws when "phones" is absent. That exception is caught below and
            // reported as an error callback.
            jsonArray = jsonObject.getJSONArray("phones");
            for (int i = 0, size = jsonArray.length(); i < size; i++) {
                JSONObject object = (JSONObject) jsonArray.get(i);
                // Position decides the meaning. Element 0 must hold the home-label key and every
                // later element the work-label key. For phones [{home:"123"},{work:"456"}] this
                // gives homePhone "123" and workPhone "456". With three elements, the third one
                // overwrites workPhone.
                if (i == 0) {
                    homePhone = object.getString("住宅");
                } else {
                    workPhone = object.getString("工作");
                }
            }
            handleUpdate(homePhone, workPhone, data, callback);
        } catch (Exception e) {
            handleCallback(callback, null, e.toString());
        }
    }

    /**
     * Expects {"id":contactId,"groupId":groupId}. It checks that the contact exists among all Data
     * rows, then that the group exists, then rewrites the contact's group-membership rows. Result
     * codes: 0 success, 1 contact id not found, 2 group id not found. Exceptions, including a
     * failed batch, are only printed, so no callback is sent.
     */
    public void move(String data, String callback) {
        if (MDTextUtil.isEmpty(data)) {
            return;
        }
        try {
            JSONObject Object = new JSONObject(data);
            int contactId = Object.getInt("id");
            List<Integer> list = new ArrayList<Integer>();
            List<Integer> list2 = new ArrayList<Integer>();
            ContentResolver cr1 = mContext.getContentResolver();
            // Reads every Data row, one row per data item, so the same contact id appears once for
            // each phone, email, name or membership row it owns.
            Cursor cu = cr1.query(ContactsContract.Data.CONTENT_URI, null, null, null, null);
            while (cu.moveToNext()) {
                list.add(cu.getInt(cu.getColumnIndex(ContactsContract.Data.CONTACT_ID)));
            }
            // Code 1 is sent only when the last row has been checked without a match. For rows
            // [3,3,7] and contactId 9, i=2 is the last index and sends code 1. For contactId 7,
            // i=2 matches before that check runs.
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) == contactId) {
                    // groupId is read only after the contact matches. If the key is missing, the
                    // JSONException lands in the outer catch, which only prints it.
                    int gruopId = Object.getInt("groupId");
                    List<QueryGroupsParams> list1 = new ArrayList<QueryGroupsParams>();
                    list1 = getqueryGroups();
                    for (int j = 0; j < list1.size(); j++) {
                        list2.add(list1.get(j).getGroupId());
                    }
                    for (int y = 0; y < list2.size(); y++) {
                        if (list2.get(y) == gruopId) {
                            ArrayList<ContentProviderOperation> operations = new ArrayList
                                    <ContentProviderOperation>();
                            // The selection matches every membership row of the contact, so a
                            // contact in several groups has all of its memberships rewritten.
                            // GroupMembership.DATA1 is the group row id, so setting it to the new
                            // id moves the contact.
                            operations.add(
                                    ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                            .withSelection(ContactsContract.Data.CONTACT_ID + "=? AND " +
                                                            ContactsContract.Data.MIMETYPE + "=?",
                                                    new String[]{"" + contactId, ContactsContract.CommonDataKinds.GroupMembership
                                                            .CONTENT_ITEM_TYPE})
                                            .withValue(ContactsContract.CommonDataKinds.GroupMembership.DATA1, "" +
                                                    gruopId).build());
                            mContext.getContentResolver()
                                    .applyBatch(
                                            ContactsContract.AUTHORITY,
                                            operations);
                            handleMoveRet(callback, true, 0);
                            break;
                        } else {
                            // Code 2 is sent only when the last known group has been compared
                            // without a match, in the same way as the contact check.
                            if (y == list2.size() - 1) {
                                handleMoveRet(callback, false, 2);
                            }
                        }
                    }
                    // Stops after the first matching row so that the contact's other Data rows do
                    // not repeat the move and the callback.
                    break;
                } else {
                    if (i == list.size() - 1) {
                        handleMoveRet(callback, false, 1);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns {"ids":[...]} into an int array. getQueryDate then sends one callback for each id, so
     * a request with three ids gets three separate answers.
     */
    public void query(String data, String callback) {
        if (MDTextUtil.isEmpty(data)) {
            return;
        }
        JSONObject jsonObjet = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        int[] ids = null;
        try {
            jsonObjet = new JSONObject(data);
            jsonArray = jsonObjet.getJSONArray("ids");
            ids = new int[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                ids[i] = jsonArray.getInt(i);
            }

            getQueryDate(ids, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads "keyword" and hands it to getqueryByKeywordDate, which matches it anywhere inside
     * display names.
     */
    public void queryByKeyword(String data, String callback) {
        if (MDTextUtil.isEmpty(data)) {
            return;
        }
        JSONObject jsonObjet = null;
        try {
            jsonObjet = new JSONObject(data);
            String keyWord = jsonObjet.getString("keyword");
            getqueryByKeywordDate(keyWord, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reuses an existing group when one already has the same title, otherwise inserts a new one.
     * For groups {1:"A",4:"B"}, the name "B" returns 4 and inserts nothing. The name "C" inserts a
     * row and takes the id from the returned URI, so ".../groups/9" gives 9.
     */
    public void createGroup(String data, String callback) {
        if (MDTextUtil.isEmpty(data)) {
            return;
        }
        JSONObject object = new JSONObject();
        try {
            object = new JSONObject(data);
            String groupName = object.getString("groupName");
            List<QueryGroupsParams> list = new ArrayList<QueryGroupsParams>();
            list = getqueryGroups();
            int groupId = 0;
            for (int i = 0; i < list.size(); i++) {
                if (groupName.equals(list.get(i).getGroupName())) {
                    groupId = list.get(i).getGroupId();
                    break;
                }
            }
            // 0 marks "no group with this title", which assumes the provider never hands out group
            // id 0.
            if (groupId == 0) {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Groups.TITLE, groupName);
                // parseId returns a long, and the cast to int matches the int ids used everywhere
                // else in this class.
                groupId = (int) ContentUris.parseId(mContext.getContentResolver().insert(ContactsContract.Groups
                        .CONTENT_URI, values));
            }
            // Always reports success once the input has parsed. A reused group and a new group
            // give the same payload shape, {"status":true,"groupId":n}.
            handleCreateGroup(callback, true, 0, groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Deletes only when the id appears in the current group list, otherwise sends code 1. The
     * caller_is_syncadapter=true parameter tells the contacts provider to remove the row outright
     * rather than only flag it as deleted.
     */
    public void deleteGroup(String data, String callback) {
        if (MDTextUtil.isEmpty(data)) {
            return;
        }
        JSONObject object = new JSONObject();
        try {
            object = new JSONObject(data);
            int gruopId = object.getInt("groupId");
            List<QueryGroupsParams> list = new ArrayList<QueryGroupsParams>();
            list = getqueryGroups();
            for (int i = 0; i < list.size(); i++) {
                if (gruopId == list.get(i).getGroupId()) {
                    mContext.getContentResolver().delete(Uri
                            .parse(ContactsContract.Groups.CONTENT_URI + "?caller_is_syncadapter=true")
                            ,
                            ContactsContract.Groups._ID + "=" + gruopId, null);
                    handleDeleteGroup(callback, true, 0);
                    break;
                } else {
                    // Code 1 is sent only when the last group has been checked without a match, so
                    // a matching id stops the loop first through break.
                    if (i == list.size() - 1) {
                        handleDeleteGroup(callback, false, 1);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Always reports success with the full group list, as
     * {"status":true,"groups":[{"name":...,"id":...}]}.
     */
    public void queryGroups(String data, String callback) {
        List<QueryGroupsParams> list = new ArrayList<QueryGroupsParams>();
        list = getqueryGroups();
        getGroupsDate(callback, true, 0, list);
    }

    /**
     * Sends one callback for each member of the group, each one wrapping a single contact. Code 1
     * covers both an empty group and an unknown group id, because both give an empty list.
     */
    public void queryByGroupId(String data, String callback) {
        if (MDTextUtil.isEmpty(data)) {
            return;
        }
        JSONObject object = new JSONObject();
        try {
            object = new JSONObject(data);
            int groupId = object.getInt("groupId");
            List<QueryByGroupIdParams> list = new ArrayList<QueryByGroupIdParams>();
            list = getAllContactsByGroupId(groupId);
            if (list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    handleQueryByGroupId(callback, true, 0, list.get(i));
                }
            } else {
                handleQueryByGroupId(callback, false, 1, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles only the picker's request code. A result other than RESULT_OK is reported as code 1
     * through the static selectCallback. Otherwise it reads the contact's name and id, then its
     * phones, its email and its group, and answers with a single payload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CONTACT_SELECT) {
            String contactId = "";
            String displayName = "";
            int gruopId = 0;
            HashMap<String, String> phoneMap = new HashMap<String, String>();
            if (resultCode != Activity.RESULT_OK) {
                handleSelect(false, 1, null, null, phoneMap, null, 0);
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }
            // The picker returns a URI for the chosen contact row, and that row holds the
            // DISPLAY_NAME and _ID read below.
            Uri contactData = intent.getData();
            Cursor c = mContext.getContentResolver().query(contactData, null, null, null, null);
            c.moveToFirst();
            displayName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
            c.close();

            // Reads every phone row of the chosen contact, filtered by the contact id just read.
            Cursor numberData =

                    mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone
                                    .CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " +
                                    contactId, null,
                            null);

            while (numberData.moveToNext()) {
                String name = numberData.getString(numberData.getColumnIndex(ContactsContract.CommonDataKinds
                        .Phone.DATA1));
                int phoneType = numberData.getInt(numberData.getColumnIndex(ContactsContract.CommonDataKinds
                        .Phone.DATA2));
                String typeName = "电话";
                // Maps the standard Phone TYPE values to labels: 1 home, 3 work, 4 work fax, 5
                // home fax. Any other value, such as 2 for mobile, keeps the generic label set
                // just above.
                switch (phoneType) {
                    case 1:
                        typeName = "住宅";
                        break;
                    case 3:
                        typeName = "单位";
                        break;
                    case 4:
                        typeName = "单位传真";
                        break;
                    case 5:
                        typeName = "住宅传真";
                        break;
                    default:
                        break;
                }
                // Spaces are removed before the duplicate check, so "138 0000 0000" and
                // "13800000000" fall into one entry. When that happens, the first type seen wins.
                name = name.replace(" ", "");
                if (!phoneMap.containsKey(name)) {
                    phoneMap.put(name, typeName);
                }
            }
            numberData.close();
            // If the contact has several email rows, the last row returned is the one reported.
            String name = null;
            Cursor emailData = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Email
                            .CONTENT_URI,
                    null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactId, null,
                    null);
            while (emailData.moveToNext()) {
                name = emailData.getString(emailData.getColumnIndex(ContactsContract.CommonDataKinds
                        .Email.DATA1));
            }
            emailData.close();

            // Finds the contact's group by listing the members of every group and comparing ids.
            // When the contact belongs to several groups, the last matching group in list order
            // wins. If it belongs to none, groupId stays 0.
            List<Integer> groupList = new ArrayList<Integer>();
            List<QueryGroupsParams> groupsLists = new ArrayList<QueryGroupsParams>();
            groupsLists = getqueryGroups();
            for (int i = 0; i < groupsLists.size(); i++) {
                groupList.add(groupsLists.get(i).getGroupId());
            }
            for (int y = 0; y < groupList.size(); y++) {
                List<QueryByGroupIdParams> lists = new ArrayList<QueryByGroupIdParams>();
                lists = getAllContactsByGroupId(groupList.get(y));
                for (int x = 0; x < lists.size(); x++) {
                    // Compares as strings, because contactId came from the cursor as a String
                    // while the member ids are ints set from CONTACT_ID.
                    if ((contactId).equals("" + lists.get(x).getId())) {
                        gruopId = lists.get(x).getGroupId();
                    }
                }
            }

            // Calls the HashMap overload, which turns each distinct number into its own phones
            // entry.
            handleSelect(true, 0, contactId, displayName, phoneMap, name, gruopId);
        }

        // Reached for every other request code too, so the base class still sees results that this
        // module does not handle.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Parses the same string twice. Gson fills ContactParams with the name, email and company, and
     * org.json supplies groupId and phones. Rows are inserted only when groupId matches an
     * existing group. Otherwise code 1 is sent once the last group has been checked.
     */
    public void handleAdd(
            final String data, final String callback) {
        if (MDTextUtil.isEmpty(data)) {
            return;
        }
        ContactParams params = MDGsonUtil.getInstance().fromJson(data, ContactParams.class);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);
            int groupId = jsonObject.getInt("groupId");
            JSONArray jsonArray = new JSONArray();
            jsonArray = jsonObject.getJSONArray("phones");
            int size = jsonArray.length();
            List<QueryGroupsParams> list = new ArrayList<QueryGroupsParams>();
            list = getqueryGroups();
            for (int i = 0; i < list.size(); i++) {
                if (groupId == list.get(i).getGroupId()) {
                    String homePhone = null;
                    String workPhone = null;
                    // Same position rule as update: element 0 gives the home-label number and
                    // later elements give the work-label number.
                    for (int j = 0; j < size; j++) {
                        JSONObject object = (JSONObject) jsonArray.get(j);
                        if (j == 0) {
                            homePhone = object.getString("住宅");
                        } else {
                            workPhone = object.getString("工作");
                        }
                    }
                    ContentValues values = new ContentValues();
                    // Inserting empty ContentValues into RawContacts creates a new raw contact.
                    // Its id, parsed from the returned URI, links every Data row inserted below to
                    // that raw contact.
                    long rawContactId = ContentUris.parseId(mContext.getContentResolver().insert(ContactsContract
                            .RawContacts.CONTENT_URI, values));
                    // The same ContentValues object is reused, so it is cleared before each row to
                    // keep the previous row's columns out of the next insert.
                    values.clear();
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                    values.put(ContactsContract.Data.MIMETYPE, MIMETYPE_STRING_NAME);
                    // StructuredName.DATA2 is the given-name column, so lastName and firstName are
                    // joined with no separator into the given name. For example, "Li" + "Lei"
                    // stores "LiLei".
                    values.put(ContactsContract.CommonDataKinds
                            .StructuredName.DATA2, params.lastName + params
                            .firstName);
                    mContext.getContentResolver().insert(ContactsContract.Data
                            .CONTENT_URI, values);
                    values.clear();
                    values.put(ContactsContract.Contacts.Data.RAW_CONTACT_ID, rawContactId);
                    values.put(ContactsContract.Contacts.Data.MIMETYPE, MIMETYPE_STRING_PHONE);
                    // The home-label number is stored with TYPE_MOBILE and the work-label number
                    // with TYPE_WORK_MOBILE. handleUpdate finds these rows again by those exact
                    // type values.
                    values.put(ContactsContract.CommonDataKinds
                            .Phone.DATA1, homePhone);
                    values.put(ContactsContract.CommonDataKinds
                            .Phone.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                    mContext.getContentResolver().insert(ContactsContract.Data
                            .CONTENT_URI, values);

                    values.clear();
                    values.put(ContactsContract.Contacts.Data.RAW_CONTACT_ID, rawContactId);
                    values.put(ContactsContract.Contacts.Data.MIMETYPE, MIMETYPE_STRING_PHONE);
                    values.put(ContactsContract.CommonDataKinds
                            .Phone.DATA1, workPhone);
                    values.put(ContactsContract.CommonDataKinds
                            .Phone.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);
                    mContext.getContentResolver().insert(ContactsContract.Data
                            .CONTENT_URI, values);


                    values.clear();
                    values.put(ContactsContract.Contacts.Data.RAW_CONTACT_ID, rawContactId);
                    // Uses Phone.DATA1 and Phone.DATA2 as column names. They are the same generic
                    // DATA1 and DATA2 columns that Email uses for the address and its type, so the
                    // row stores params.email with TYPE_WORK.
                    values.put(ContactsContract.Contacts.Data.MIMETYPE, MIMETYPE_STRING_EMAIL);
                    values.put(ContactsContract.CommonDataKinds
                            .Phone.DATA1, params.email);
                    values.put(ContactsContract.CommonDataKinds
                            .Phone.DATA2, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                    mContext.getContentResolver().insert(ContactsContract.Data
                              .CONTENT_URI,
                            values);

                    // Organization row carrying params.company. handleUpdate later rewrites it by
                    // matching this mimetype.
                    values.clear();
                    values.put(ContactsContract.Contacts.Data.RAW_CONTACT_ID, rawContactId);
                    values.put(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds
                            .Organization.CONTENT_ITEM_TYPE);
                    values.put(ContactsContract.CommonDataKinds
                            .Organization.COMPANY, params.company);
                    mContext.getContentResolver().insert(ContactsContract.Data
                              .CONTENT_URI,
                            values);


                    // The group-membership row ties the new raw contact to groupId through
                    // GROUP_ROW_ID. This is the row that getAllContactsByGroupId and getGroupId
                    // read back.
                    values.clear();
                    values.put(ContactsContract.Contacts.Data.RAW_CONTACT_ID, rawContactId);
                    values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,
                            groupId);
                    values.put(ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE,
                            ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
                    mContext.getContentResolver().insert(ContactsContract.Data
                            .CONTENT_URI, values);

                    // Reported only after all six inserts. The break then stops the scan, so the
                    // "group not found" branch cannot fire afterwards.
                    handleAddRet(callback, true, 0);
                    break;
                } else {
                    if (i == list.size() - 1) {
                        handleAddRet(callback, false, 1);
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the member list of one group. It takes the group's title from the Groups table and
     * finds membership rows whose DATA1 equals the group id. For each member raw contact it then
     * loads that contact's Data rows, phone rows and email rows. The name-part fields always get
     * the placeholder "undefine". When a contact has several phones or emails, the last one
     * returned is kept.
     */
    public List<QueryByGroupIdParams> getAllContactsByGroupId(int groupId) {
        final List<QueryByGroupIdParams> list = new ArrayList<QueryByGroupIdParams>();
        final String[] projection2 = new String[]{ContactsContract.Data.RAW_CONTACT_ID};
        String gTitle = null;
        // Scans every group row to find the title. gTitle stays null when no group has this id.
        Cursor groupName = mContext.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, null,
                null, null, null);
        while (groupName.moveToNext()) {
            if (groupName.getInt(groupName.getColumnIndex(ContactsContract.Groups._ID)) == groupId) {
                gTitle = groupName.getString(groupName.getColumnIndex(ContactsContract.Groups.TITLE));
            }
        }
        groupName.close();
        // Membership rows keep the group row id in DATA1, so filtering DATA1 on groupId together
        // with the membership mimetype gives exactly the raw contacts in the group.
        final Cursor cu2 = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                projection2, ContactsContract.Data.DATA1 + "=? and " + ContactsContract.Data.MIMETYPE +
                        "='" +
                        ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'", new String[]{(("" +
                        groupId))}, ContactsContract.Data.DATA1 + " asc");
        while (cu2.moveToNext()) {
            final int rawContactId = cu2.getInt(cu2.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
            QueryByGroupIdParams queryByGroupIdParams = new QueryByGroupIdParams();
            // Starts as the raw contact id. It is replaced by the aggregated CONTACT_ID once the
            // raw contact's Data rows are read, so the reported id matches the one that query and
            // delete expect.
            queryByGroupIdParams.setId(rawContactId);
            String contactId = null;
            final Uri uri = Uri.parse("content://com.android.contacts/data");
            Cursor cu3 = mContext.getContentResolver().query(uri, null, ContactsContract.Data
                    .RAW_CONTACT_ID + "=?", new
                    String[]{("" +
                    rawContactId)}, null);
            String phones = null;
            String email = null;
            String fullname = null;
            // Runs once for each Data row of the raw contact. The phone and email lookups repeat
            // with the same contact id each time and overwrite the fields with the same values.
            while (cu3.moveToNext()) {
                fullname = cu3.getString(cu3.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                contactId = cu3.getString(cu3.getColumnIndex(ContactsContract.Data.CONTACT_ID));

                Cursor numberData = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone
                                .CONTENT_URI,
                        null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null,
                        null);
                while (numberData.moveToNext()) {
                    phones = numberData.getString(numberData.getColumnIndex(ContactsContract.CommonDataKinds
                            .Phone.DATA1));
                }
                numberData.close();

                Cursor emailData = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Email
                                .CONTENT_URI,
                        null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactId, null,
                        null);

                while (emailData.moveToNext()) {
                    email = emailData.getString(emailData.getColumnIndex(ContactsContract.CommonDataKinds
                            .Email.DATA1));
                }
                emailData.close();

                queryByGroupIdParams.setFullName(fullname);
                // Turns the CONTACT_ID string into the int id that onActivityResult later compares
                // as a string.
                queryByGroupIdParams.setId(Integer.valueOf(contactId));
                queryByGroupIdParams.setPhones(phones);
                queryByGroupIdParams.setEmail(email);
                queryByGroupIdParams.setGroupId(groupId);
                queryByGroupIdParams.setGroupName(gTitle);
                queryByGroupIdParams.setFirstName("undefine");
                queryByGroupIdParams.setLastName("undefine");
                queryByGroupIdParams.setMiddleName("undefine");
                queryByGroupIdParams.setPrefix("undefine");
                queryByGroupIdParams.setSuffix("undefine");

            }
            cu3.close();
            // Added to the list even if no Data rows were found. In that case the entry keeps the
            // raw contact id and empty fields.
            list.add(queryByGroupIdParams);
        }
        cu2.close();


        return list;
    }

    /**
     * With status true it sends {"status":true,"groups":[{"name","id"},...]}. Otherwise it sends
     * an object keyed by the code as a string, for example {"-1":message}. A code with no case
     * gives an empty object.
     */
    private void getGroupsDate(String callback, Boolean status, int code, List<QueryGroupsParams> list) {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONObject errObject = new JSONObject();
        try {
            if (status == true) {
                jsonObject.put("status", status);
                for (QueryGroupsParams params : list) {
                    JSONObject object = new JSONObject();
                    object.put("name", params.getGroupName());
                    object.put("id", params.getGroupId());
                    jsonArray.put(object);
                }
                jsonObject.put("groups", jsonArray);
                handleCallback(callback, jsonObject.toString(), null);
            } else {
                switch (code) {
                    case 0:
                        errObject.put("" + code, "获取成功");
                        break;
                    case -1:
                        errObject.put("" + code, "用户未授权本应用访问通讯录，Android 平台忽略此错误码");
                        break;
                    default:
                        break;
                }
                handleCallback(callback, null, errObject
                        .toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads every row of the Groups table into fresh QueryGroupsParams objects holding the id and
     * title. Almost every operation calls this to check a group id. The finally block closes the
     * cursor even if reading a column throws.
     */
    public List<QueryGroupsParams> getqueryGroups() {
        final List<QueryGroupsParams> list = new ArrayList<QueryGroupsParams>();
        Cursor groupName = null;
        try {
            groupName = mContext.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, null,
                    null, null, null);
            while (groupName.moveToNext()) {
                QueryGroupsParams params = new QueryGroupsParams();
                int id = groupName.getInt(groupName.getColumnIndex(ContactsContract.Groups._ID));
                String title = groupName.getString(groupName.getColumnIndex(ContactsContract.Groups
                        .TITLE));
                params.setGroupId(id);
                params.setGroupName(title);
                list.add(params);
            }
        } finally {
            if (groupName != null) {
                groupName.close();
            }
        }

        return list;

    }

    /**
     * Matches the keyword anywhere in the display name of phone rows. It sends one callback for
     * each phone row, so a contact with two numbers is reported twice. The variable fullname holds
     * the CONTACT_ID value and is used both as the reported id and for the email and group
     * lookups.
     */
    private void getqueryByKeywordDate(String data, String callback) {
        ContentResolver cr = mContext.getContentResolver();
        //查询的字段
        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract
                .CommonDataKinds
                .Phone
                .DATA1, ContactsContract.CommonDataKinds.Phone.DATA1, ContactsContract.CommonDataKinds.Phone
                .RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID,};
        // The keyword is bound as a parameter but wrapped in % wildcards, so any % or _ inside it
        // also acts as a LIKE wildcard. An empty keyword matches every phone row.
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
                "display_name like ?", new String[]{"%" + data + "%"}, null);
        while (cursor.moveToNext()) {
            //联系人
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone
                    .DISPLAY_NAME));
            //联系人ID
            String fullname = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone
                    .CONTACT_ID));
            //电话
            String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone
                    .DATA1));
            //id
            int id = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone
                    .RAW_CONTACT_ID));
            String email = null;
            // Looks up email addresses for the same contact id. The last address returned is the
            // one reported.
            Cursor emailData = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[]{COLUMN_EMAIL},
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{fullname}, null);
            while (emailData.moveToNext()) {
                email = emailData.getString(0);
            }
            emailData.close();
            // Rows without a contact id are skipped, so they produce no callback.
            if (fullname != null) {
                handleQuery(callback, true, 0, fullname, name, number, email, getGroupId(fullname));
            }

        }
        cursor.close();
    }

    /**
     * For each id it first checks that Data rows exist. If none do, raw id 0 is left and it sends
     * code 1. It then reads the display name, the last phone number and the last email, and sends
     * one success callback for that id. The name variable is declared outside the loop, so its
     * value carries over from one id to the next.
     */
    private void getQueryDate(int[] data, String callback) {
        String name = null;
        for (int i = 0; i < data.length; i++) {
            Cursor cu = null;
            Cursor cu1 = null;
            Cursor emailData = null;
            String contactId = "" + data[i];
            cu = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract
                    .Data
                    .CONTACT_ID + " = " + contactId, null, null);
            int id = 0;
            while (cu.moveToNext()) {
                id = cu.getInt(cu.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
            }
            cu.close();
            // id remains 0 only when the contact has no Data rows at all. That case is reported
            // and the loop moves on to the next id.
            if (id == 0) {
                handleQuery(callback, false, 1, null, null, null, null, 0);
                continue;
            }
            cu1 = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone
                            .CONTENT_URI,
                    null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null,
                    null);
            while (cu1.moveToNext()) {
                name = cu1.getString(cu1.getColumnIndex(ContactsContract.CommonDataKinds
                        .Phone.DISPLAY_NAME));
            }
            cu1.close();
            Cursor cu2 = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone
                            .CONTENT_URI,
                    null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null,
                    null);
            String phones = null;
            while (cu2.moveToNext()) {
                phones = cu2.getString(cu2.getColumnIndex(ContactsContract.CommonDataKinds
                        .Phone.DATA1));
            }
            cu2.close();

            emailData = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Email
                            .CONTENT_URI,
                    null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactId, null,
                    null);
            String email = null;
            while (emailData.moveToNext()) {
                // Phone.DATA1 is the shared DATA1 column, which on email rows holds the address.
                email = emailData.getString(emailData.getColumnIndex(ContactsContract.CommonDataKinds
                        .Phone.DATA1));
            }
            emailData.close();

            if (name != null) {
                handleQuery(callback, true, 0, contactId, name, phones, email, getGroupId(contactId));
            }
        }
    }

    /**
     * Returns the group row id of the contact's membership rows. The last row returned wins, and 0
     * means the contact is in no group.
     */
    private int getGroupId(String contactId) {
        int groupId = 0;
        Cursor cursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID},
                COLUMN_CONTACT_ID + "=? AND " + COLUMN_MIMETYPE + "=?",
                new String[]{contactId, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE}, null);
        while (cursor.moveToNext()) {
            groupId = cursor.getInt(0);
        }
        cursor.close();
        return groupId;
    }

    /**
     * Returns null when the JSON cannot be parsed or lacks "ids". It returns an empty array when
     * "ids" is empty.
     */
    private int[] getId(String data) {
        JSONObject jsonObjet = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        int[] ids = null;
        try {
            jsonObjet = new JSONObject(data);
            jsonArray = jsonObjet.getJSONArray("ids");
            int length = jsonArray.length();
            ids = new int[length];
            for (int i = 0; i < length; i++) {
                ids[i] = jsonArray.getInt(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ids;
    }

    /**
     * Compares each requested id with the contact_id of every raw contact. On a match it deletes
     * all raw contacts of that contact and sends success. Example: raw list [5,8] and ids [8,9].
     * For 8, x=1 matches, so it deletes and sets flag[0]=1. For 9, x=1 is the last index with no
     * match and flag[1] is 0, so it sends code 1. An id of 0 never matches.
     */
    private void handleDelete(int[] data, String callback) {
        final Uri uri = Uri.parse("content://com.android.contacts/raw_contacts");
        Cursor rawContactCu = mContext.getContentResolver().query(uri, new String[]{"contact_id"}, null,
                null, null);
        List<Integer> listContacts = new ArrayList<Integer>();
        while (rawContactCu.moveToNext()) {
            listContacts.add(rawContactCu.getInt(0));
        }

        // Tracks which requested ids were actually deleted, so the "id not found" callback is sent
        // only for ids that had no successful delete.
        int[] flag = new int[data.length];
        for (int i = 0; i < flag.length; i++) {
            flag[i] = 0;
        }
        if (listContacts.size() > 0) {
            for (int a = 0; a < data.length; a++) {
                for (int x = 0; x < listContacts.size(); x++) {
                    if (data[a] != 0 && listContacts.get(x) == data[a]) {
                        ArrayList<ContentProviderOperation> operations = new ArrayList
                                <ContentProviderOperation>();
                        operations.add(
                                ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI).withSelection(
                                        ContactsContract.RawContacts.CONTACT_ID + "=" + data[a], null)
                                        .build()
                        );
                        // A failed batch is swallowed. flag[a] then stays 0, so the id can still
                        // be reported as code 1 when the last raw row is checked.
                        try {
                            mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
                                    operations);
                            handleDeleteRet(callback, true, 0);
                            flag[a] = 1;
                        } catch (Exception e) {

                        }
                    } else {
                        if (x == listContacts.size() - 1) {
                            if (a == data.length - 1 || flag[a] == 0) {
                                if (flag[a] == 0) {
                                    handleDeleteRet(callback, false, 1);
                                }
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Gson fills ContactUpdateParams with the id, email, firstName, company and note. Each update
     * selects the contact's rows by mimetype, and the phone updates also select by phone type. An
     * update that matches no row changes nothing, so fields the contact never had are not created.
     * A batch failure is reported as code -1.
     */
    private void handleUpdate(String homePhone, String workPhone, String data, String callback) {
        ContactUpdateParams params = MDGsonUtil.getInstance().fromJson(data, ContactUpdateParams
                .class);
        List<Integer> listContacts = new ArrayList<Integer>();
        String ids = null;
        Cursor cr = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, null,
                null,
                null);
        while (cr.moveToNext()) {
            listContacts.add((cr.getInt(cr.getColumnIndex(ContactsContract.Data.CONTACT_ID))));
        }
        // The match check comes before the last-index check, so a match on the last element still
        // succeeds. For Data contact ids [4,4,9] and id 9, x=2 matches and breaks. For id 5, x=2
        // sends code 1 and returns.
        for (int x = 0; x < listContacts.size(); x++) {
            if (params.id == listContacts.get(x).intValue()) {
                ids = "" + params.id;
                break;
            }
            if (x == listContacts.size() - 1) {
                handleUpdateRet(callback, false, 1);
                return;
            }
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList
                <ContentProviderOperation>();
        // Targets the TYPE_MOBILE row, which is how handleAdd stored the home-label number.
        if (!homePhone.trim().equals("")) {
            operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.Data.CONTACT_ID + "=? AND " +
                                    ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + "=?",
                            new String[]{ids, ContactsContract.CommonDataKinds.Phone
                                    .CONTENT_ITEM_TYPE, "" + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                            })
                    .withValue(ContactsContract.CommonDataKinds.Phone.DATA1, homePhone)
                    .build());
        }
        // workPhone is null when only one phone was sent, hence the null check before trim.
        if (workPhone != null && !workPhone.trim().equals("")) {
            operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.Data.CONTACT_ID + "=? AND " +
                                    ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + "=?",
                            new String[]{ids, ContactsContract.CommonDataKinds.Phone
                                    .CONTENT_ITEM_TYPE, "" + ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE
                            })
                    .withValue(ContactsContract.CommonDataKinds.Phone.DATA1, workPhone)
                    .build());
        }
        if (!params.email.trim().equals("")) {
            operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.Data.CONTACT_ID + "=? AND " +
                                    ContactsContract.Data.MIMETYPE + "=?",
                            new String[]{ids, ContactsContract.CommonDataKinds.Email
                                    .CONTENT_ITEM_TYPE
                            })
                    .withValue(ContactsContract.CommonDataKinds.Email.DATA1, params.email)
                    .build());
        }
        // StructuredName.DATA1 is the display-name column, so firstName replaces the contact's
        // whole display name.
        operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data.CONTACT_ID + "=? AND " +
                                ContactsContract.Data.MIMETYPE + "=?",
                        new String[]{ids, ContactsContract.CommonDataKinds
                                .StructuredName
                                .CONTENT_ITEM_TYPE
                        })
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DATA1, params.firstName)
                .build());
        operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data.CONTACT_ID + "=? AND " +
                                ContactsContract.Data.MIMETYPE + "=?",
                        new String[]{ids, ContactsContract.CommonDataKinds
                                .Organization.CONTENT_ITEM_TYPE
                        })
                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, params.company)
                .build());
        operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data.CONTACT_ID + "=? AND " +
                                ContactsContract.Data.MIMETYPE + "=?",
                        new String[]{ids, ContactsContract.CommonDataKinds
                                .Note
                                .CONTENT_ITEM_TYPE
                        })
                .withValue(ContactsContract.CommonDataKinds.Note.DATA1, params.note)
                .build());
        // applyBatch runs the updates in list order. Any exception from it is turned into code -1
        // instead of being printed.
        try {
            mContext.getContentResolver()
                    .applyBatch(ContactsContract.AUTHORITY,
                            operations);

        } catch (Exception e) {
            handleUpdateRet(callback, false, -1);
            return;
        }
        handleUpdateRet(callback, true, 0);

    }

    /**
     * Success sends {"status":true}. Failure sends an object keyed by the code as a string, for
     * example {"1":message} when the group was missing. A code with no case gives an empty object,
     * and exceptions are swallowed without a callback.
     */
    private void handleAddRet(String callback, boolean status, int code) {
        try {
            JSONObject jsonObejct = new JSONObject();
            if (status == true) {
                jsonObejct.put("status", status);
                handleCallback(callback, jsonObejct.toString(), null);
            } else {
                JSONObject errObject = new JSONObject();
                switch (code) {
                    case 0:
                        errObject.put("" + code, "添加成功");
                        break;
                    case 1:
                        errObject.put("" + code, "分组不存在");
                        break;
                    case -1:
                        errObject.put("" + code, "用户未授权本app访问通讯录");
                        break;
                    default:
                        break;
                }
                handleCallback(callback, null, errObject
                        .toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Same shape as handleAddRet. handleDelete can call it several times for one request, once for
     * each id deleted or not found.
     */
    private void handleDeleteRet(String callback, boolean status, int code) {
        try {
            if (status == true) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("status", status);
                handleCallback(callback, jsonObject.toString(), null);
            } else {
                JSONObject object = new JSONObject();
                switch (code) {
                    case 0:
                        object.put("" + code, "删除成功");
                        break;
                    case 1:
                        object.put("" + code, "id不存在");
                        break;
                    case -1:
                        object.put("" + code, "用户未授权本app访问通讯录，Android 平台忽略此错误码");
                        break;
                    default:
                        break;
                }
                handleCallback(callback, null, object
                        .toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Code 1 comes from the id check in handleUpdate and code -1 from a failed batch. Both are
     * sent as failure objects.
     */
    private void handleUpdateRet(String callback, boolean status, int code) {
        try {
            JSONObject jsonObject = new JSONObject();
            if (status == true) {
                jsonObject.put("status", status);
                handleCallback(callback, jsonObject.toString(), null);
            } else {
                JSONObject object = new JSONObject();
                switch (code) {
                    case 0:
                        object.put("" + code, "更新成功");
                        break;
                    case 1:
                        object.put("" + code, "联系人 id 不存在");
                        break;
                    case -1:
                        object.put("" + code, "用户未授权本应用访问通讯录");
                        break;
                    default:
                        break;
                }
                handleCallback(callback, null, object
                        .toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Used by move for codes 1 and 2 and by initPermison for -1 on every permission denial, so its
     * messages reach callers of select too.
     */
    private void handleMoveRet(String callback, boolean status, int code) {
        try {
            JSONObject jsonObject = new JSONObject();
            if (status == true) {
                jsonObject.put("status", status);
                handleCallback(callback, jsonObject.toString(), null);
            } else {
                JSONObject object = new JSONObject();
                switch (code) {
                    case 0:
                        object.put("" + code, "移动成功");
                        break;
                    case 1:
                        object.put("" + code, "联系人 id 不存在");
                        break;
                    case 2:
                        object.put("" + code, "所传分组 id 不存在");
                        break;
                    case -1:
                        object.put("" + code, "用户未授权本应用访问通讯录");
                        break;
                    default:
                        break;
                }
                handleCallback(callback, null, object
                        .toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Wraps one contact as {"status":true,"groups":[contact]}, with its phone under a single
     * work-label key. Fields that getAllContactsByGroupId does not set are written from whatever
     * QueryByGroupIdParams holds. Error keys carry a "code:" prefix, for example
     * {"code:1":message}, unlike the other formatters.
     */
    private void handleQueryByGroupId(String callback, boolean status, int code, QueryByGroupIdParams
            paramslist) {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONObject object = new JSONObject();
        JSONObject errObejct = new JSONObject();
        try {
            if (status == true) {
                // org.json drops a key when put receives null, so a null email or name leaves that
                // field out of the payload.
                object.put("id", paramslist.getId());
                object.put("lastName", paramslist.getLastName());
                object.put("firstName", paramslist.getFirstName());
                object.put("middleName", paramslist.getMiddleName());
                object.put("prefix", paramslist.getPrefix());
                object.put("suffix", paramslist.getSuffix());
                object.put("fullName", paramslist.getFullName());
                JSONArray jsonArray1 = new JSONArray();
                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("工作", paramslist.getPhones());
                jsonArray1.put(jsonObject1);
                object.put("phones", jsonArray1);
                object.put("email", paramslist.getEmail());
                object.put("company", paramslist.getCompany());
                object.put("title", paramslist.getTitle());
                JSONObject jsonObject2 = new JSONObject();
                jsonObject2.put("City", paramslist.getCity());
                jsonObject2.put("Country", paramslist.getCountry());
                jsonObject2.put("State", paramslist.getState());
                jsonObject2.put("Street", paramslist.getStreet());
                jsonObject2.put("ZIP", paramslist.getZIP());

                object.put("address", jsonObject2);
                object.put("note", paramslist.getNote());
                object.put("groupId", paramslist.getGroupId());
                object.put("groupName", paramslist.getGroupName());
                jsonArray.put(object);

                jsonObject.put("status", status);
                jsonObject.put("groups", jsonArray);
                handleCallback(callback, jsonObject.toString(), null);
            } else {
                switch (code) {
                    case 0:
                        errObejct.put("code:" + code, "获取成功");
                        break;
                    case 1:
                        errObejct.put("code:" + code, "分组不存在");
                        break;
                    case -1:
                        errObejct.put("code:" + code, "用户未授权本应用访问通讯录，Android 平台忽略此错误码");
                        break;
                    default:
                        break;
                }
                handleCallback(callback, null, errObejct
                        .toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Success sends {"status":true,"contacts":{...}}. The contact id string passed as fullname
     * goes into "id", and the int parameter id goes into "groupId". Apart from fullName, email and
     * one phone, every other field is a fixed placeholder or an empty string.
     */
    private void handleQuery(String callback, Boolean status, int code, String fullname, String
            name, String numbers, String email, int id) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (status == true) {
                jsonObject.put("status", status);

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("id", fullname);
                jsonObj.put("lastName", "undefine");
                jsonObj.put("firstName", "undefine");
                jsonObj.put("middleName", "undefine");
                jsonObj.put("prefix", "undefine");
                jsonObj.put("suffix", "undefine");
                jsonObj.put("fullName", name);
                jsonObj.put("email", email);

                JSONArray jsonPhones = new JSONArray();
                JSONObject objectPhones = new JSONObject();
                objectPhones.put("电话", numbers);
                jsonPhones.put(objectPhones);
                jsonObj.put("phones", jsonPhones);
                jsonObj.put("company", "");
                jsonObj.put("title", "");

                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("City", "");
                jsonObject1.put("Country", "");
                jsonObject1.put("State", "");
                jsonObject1.put("Street", "");
                jsonObject1.put("ZIP", "");
                jsonObj.put("address", jsonObject1);

                jsonObj.put("note", "");
                jsonObj.put("groupId", id);
                jsonObj.put("groupName", "");
                jsonObject.put("contacts", jsonObj);
                handleCallback(callback, jsonObject.toString(), null);
            } else {
                JSONObject object = new JSONObject();
                switch (code) {
                    case 0:
                        object.put("" + code, "获取成功");
                    case 1:
                        break;
                    case -1:
                        object.put("" + code, "用户未授权本应用访问通讯录，Android 平台忽略此错误码");
                        break;
                    default:
                        break;
                }
                handleCallback(callback, null, object
                        .toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Success includes the group id, whether it was found or newly created.
     */
    private void handleCreateGroup(String callback, boolean status, int code, int groupId) {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject object = new JSONObject();
            if (status == true) {
                jsonObject.put("status", status);
                jsonObject.put("groupId", groupId);
                handleCallback(callback, jsonObject.toString(), null);
            } else {
                switch (code) {
                    case 0:
                        object.put("" + code, "创建成功");
                        break;
                    case -1:
                        object.put("" + code, "用户未授权本应用访问通讯录，Android 平台忽略此错误码");
                        break;
                    default:
                        break;
                }
                handleCallback(callback, null, object
                        .toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Code 1 is the only failure that deleteGroup produces, and it is sent when no group has the
     * requested id.
     */
    private void handleDeleteGroup(String callback, boolean status, int code) {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject object = new JSONObject();
            if (status == true) {
                jsonObject.put("status", status);
                handleCallback(callback, jsonObject.toString(), null);
            } else {
                switch (code) {
                    case 0:
                        object.put("" + code, "删除成功");
                        break;
                    case -1:
                        object.put("" + code, "用户未授权本应用访问通讯录，Android 平台忽略此错误码");
                        break;
                    case 1:
                        object.put("" + code, "分组不存在");
                        break;
                    default:
                        break;
                }
                handleCallback(callback, null, object
                        .toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Answers through the static selectCallback rather than a parameter. The first key in HashMap
     * iteration order gets the generic label, and the rest use their mapped type labels. HashMap
     * order is not insertion order, so which number gets the generic label depends on hashing, not
     * on cursor order.
     */
    private void handleSelect(boolean status, int code, String fullname, String name, HashMap<String,
            String> phoneMap, String email, int groupId) {
        try {
            if (status == true) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("status", status);
                jsonObject.put("id", fullname);
                jsonObject.put("groupId", groupId);
                jsonObject.put("lastName", "undefine");
                jsonObject.put("firstName", "undefine");
                jsonObject.put("middleName", "undefine");
                jsonObject.put("prefix", "undefine");
                jsonObject.put("suffix", "undefine");
                jsonObject.put("fullName", name);
                jsonObject.put("email", email);

                JSONArray jsonArray = new JSONArray();
                int index = 0;
                for (String key : phoneMap.keySet()) {
                    JSONObject objectPhones = new JSONObject();
                    if (index == 0) {
                        objectPhones.put("电话", key);
                    } else {
                        objectPhones.put(phoneMap.get(key), key);
                    }

                    jsonArray.put(objectPhones);

                    index++;
                }

                jsonObject.put("phones", jsonArray);


                jsonObject.put("company", "");
                jsonObject.put("title", "");

                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("City", "");
                jsonObject1.put("Country", "");
                jsonObject1.put("State", "");
                jsonObject1.put("Street", "");
                jsonObject1.put("ZIP", "");
                jsonObject.put("address", jsonObject1);


                jsonObject.put("note", "");
                jsonObject.put("groupName", "");

                handleCallback(selectCallback, jsonObject.toString(), null);
            } else {
                JSONObject object = new JSONObject();
                switch (code) {
                    case 0:
                        object.put("" + code, "获取成功");
                        break;
                    case 1:
                        object.put("" + code, "用户取消");
                        break;
                    case -1:
                        object.put("" + code, "用户未授权本app访问通讯录");
                        break;
                    default:
                        break;
                }
                handleCallback(selectCallback, null, object.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Single-number form: it reports one phone under the generic label and, like the map overload,
     * answers through selectCallback.
     */
    private void handleSelect(boolean status, int code, String fullname, String name, String phone,
                              String
                                      email, int groupId) {
        try {
            if (status == true) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("status", status);
                jsonObject.put("id", fullname);
                jsonObject.put("groupId", groupId);
                jsonObject.put("lastName", "undefine");
                jsonObject.put("firstName", "undefine");
                jsonObject.put("middleName", "undefine");
                jsonObject.put("prefix", "undefine");
                jsonObject.put("suffix", "undefine");
                jsonObject.put("fullName", name);
                jsonObject.put("email", email);

                JSONArray jsonArray = new JSONArray();
                JSONObject objectPhones = new JSONObject();
                objectPhones.put("电话", phone);
                jsonArray.put(objectPhones);
                jsonObject.put("phones", jsonArray);


                jsonObject.put("company", "");
                jsonObject.put("title", "");

                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("City", "");
                jsonObject1.put("Country", "");
                jsonObject1.put("State", "");
                jsonObject1.put("Street", "");
                jsonObject1.put("ZIP", "");
                jsonObject.put("address", jsonObject1);


                jsonObject.put("note", "");
                jsonObject.put("groupName", "");

                handleCallback(selectCallback, jsonObject.toString(), null);
            } else {
                JSONObject object = new JSONObject();
                switch (code) {
                    case 0:
                        object.put("" + code, "获取成功");
                        break;
                    case 1:
                        object.put("" + code, "用户取消");
                        break;
                    case -1:
                        object.put("" + code, "用户未授权本app访问通讯录");
                        break;
                    default:
                        break;
                }
                handleCallback(selectCallback, null, object.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Packs the id, the data and the error into a CallbackInfo for excuteCallback. Every caller
     * fills exactly one of data and error and leaves the other null, which is how success and
     * failure are told apart.
     */
    private void handleCallback(String callbackId, String data, String error) {
        CallbackInfo info = new CallbackInfo();
        info.callbackId = callbackId;
        info.data = data;
        info.error = error;
        excuteCallback(info);
    }
}
