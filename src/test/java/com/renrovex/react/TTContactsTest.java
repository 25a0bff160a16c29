/*
 * Checks TTContacts picking one phone number through the system phone picker. The module starts
 * ACTION_PICK for the phone_v2 type, the test answers with a row URI, and the module reads that
 * row back from the contacts provider. A small SQLite-backed provider, registered under
 * ContactsContract.AUTHORITY, holds the phone rows each test inserts. pick() plays both sides of
 * that exchange and returns the callback's map.
 */
package com.renrovex.react;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.renrovex.fatboy.AppRunner;
import com.renrovex.fatboy.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The contacts picker is another app: the test answers its result, with phone rows in a contacts provider. */
@RunWith(RobolectricTestRunner.class)
public class TTContactsTest {
    private AppRunner runner;
    private MainActivity main;
    /**
     * JUnit builds a new instance for each test, so this callback never mixes answers across
     * tests.
     */
    private final AppRunner.Answer answer = new AppRunner.Answer();

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        main = runner.start();
        // Registers the provider for the contacts authority, so inserts and queries on
        // Phone.CONTENT_URI reach the table below.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    /** Opens the phone picker as JavaScript does and answers it like the picker app. */
    private Map<String, Object> pick(int resultCode, Uri picked) {
        runner.react.getNativeModule(TTContacts.class).selectContacts(null, answer);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        assertEquals("vnd.android.cursor.dir/phone_v2", started.intent.getType());
        // The result carries the picked row's URI as its data; for a cancel the URI is null.
        shadowOf(main).receiveResult(started.intent, resultCode, new Intent().setData(picked));
        return answer.map();
    }

    private Uri addPhone(long contactId, String name, String number, int type) {
        ContentValues row = new ContentValues();
        row.put(Phone.CONTACT_ID, contactId);
        row.put(Phone.DISPLAY_NAME, name);
        row.put(Phone.NUMBER, number);
        row.put(Phone.TYPE, type);
        // The provider adds the new row id to the URI, giving the URI the picker would return for
        // that row.
        return main.getContentResolver().insert(Phone.CONTENT_URI, row);
    }

    @Test
    public void picksTheChosenPhoneNumberOfAContact() {
        // A row for another contact and a second number for the same contact check that only the
        // picked row comes back.
        addPhone(3, "李四", "010 6000 0000", Phone.TYPE_WORK);
        addPhone(7, "张三", "138 0000 0001", Phone.TYPE_HOME);
        Uri picked = addPhone(7, "张三", " +86 139-0000-0002 ", Phone.TYPE_MOBILE);

        Map<String, Object> result = pick(Activity.RESULT_OK, picked);
        assertEquals(0, result.get("errCode"));
        assertEquals("张三", result.get("contact_name"));
        Map<String, Object> number = new HashMap<>();
        number.put("type", Phone.TYPE_MOBILE);
        // The spaces and dashes around the number are removed, while the leading plus sign is
        // kept.
        number.put("number", "+8613900000002");
        assertEquals(Collections.singletonList(number), result.get("number_list"));
    }

    @Test
    public void cancellingThePickerAnswersMinusOne() {
        assertEquals(-1, pick(Activity.RESULT_CANCELED, null).get("errCode"));
    }

    @Test
    public void withNoScreenTheCallAnswersMinusTen() {
        // With the activity destroyed and cleared from the runner, there is no screen to start the
        // picker from.
        runner.main.pause().stop().destroy();
        runner.main = null;
        runner.react.getNativeModule(TTContacts.class).selectContacts(null, answer);
        assertEquals(-10, answer.map().get("errCode"));
    }

    @Test
    public void aPickedRowThatIsGoneAnswersMinusEleven() {
        // Row 99 was never inserted, so the query finds nothing.
        Uri gone = ContentUris.withAppendedId(Phone.CONTENT_URI, 99);
        assertEquals(-11, pick(Activity.RESULT_OK, gone).get("errCode"));
    }

    /** A contacts provider holding phone data rows; an id at the end of the address selects one row. */
    public static class Contacts extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Phone.DISPLAY_NAME, NUMBER and TYPE map to display_name, data1 and data2, which are
            // the columns this table has.
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT,"
                    + " data1 TEXT, data2 INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // An address ending in a number selects that one row and replaces any selection the
            // caller gave; any other address is queried as given.
            if (uri.getLastPathSegment().matches("\\d+")) {
                selection = "_id = ?";
                args = new String[]{uri.getLastPathSegment()};
            }
            return db.query("data", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the address with the new row id added, which query then reads back by id.
            return ContentUris.withAppendedId(uri, db.insert("data", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
