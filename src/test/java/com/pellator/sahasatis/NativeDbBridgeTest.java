/*
 * Tests the NativeDb store through the exact object MainActivity registers on its WebView, rebuilt
 * before each test. Writes answer a JSON object with an ok flag and, on refusal, a msg. getAll
 * answers a JSON array, and on error an array holding one object with __db_error. The tests expect
 * every store to start empty, which the counts in stats and getAll rely on.
 */
package com.pellator.sahasatis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * NativeDb as the page reaches it: taken from the WebView of the launched MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeDbBridgeTest {
    /**
     * The cast holds because onCreate registers a NativeDbBridge under "NativeDb".
     */
    private NativeDbBridge db;

    @Before public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        db = (NativeDbBridge) shadowOf(web).getJavascriptInterface("NativeDb");
    }

    /**
     * getBoolean throws when "ok" is absent, so an answer without the flag fails the test instead
     * of passing as false.
     */
    private static boolean ok(String answer) throws Exception { return new JSONObject(answer).getBoolean("ok"); }

    /**
     * A second put with the same _key replaces the record, leaving one customer named Veli.
     * putMany appends, replaceAll drops p1 and p2, and clear empties only the store it names.
     */
    @Test public void keepsRecordsPerStoreUnderEachStoresKey() throws Exception {
        assertTrue(ok(db.put("customers", "{\"_key\":\"C1\",\"ad\":\"Ali\"}")));
        assertTrue(ok(db.put("customers", "{\"_key\":\"C1\",\"ad\":\"Veli\"}")));
        assertTrue(ok(db.putMany("outbox", "[{\"local_uuid\":\"u1\"},{\"local_uuid\":\"u2\"}]")));
        assertTrue(ok(db.putMany("print_docs", "[{\"local_id\":\"p1\"},{\"local_id\":\"p2\"}]")));
        assertTrue(ok(db.replaceAll("print_docs", "[{\"local_id\":\"p3\"}]")));

        JSONArray customers = new JSONArray(db.getAll("customers"));
        assertEquals(1, customers.length());
        assertEquals("Veli", customers.getJSONObject(0).getString("ad"));
        assertEquals(2, new JSONArray(db.getAll("outbox")).length());
        // An exact string compare, so getAll must return the record as stored, with no extra
        // fields.
        assertEquals("[{\"local_id\":\"p3\"}]", db.getAll("print_docs"));

        assertTrue(ok(db.clear("outbox")));
        assertEquals("[]", db.getAll("outbox"));
        assertEquals(1, new JSONArray(db.getAll("customers")).length());
    }

    /**
     * Numbers count per key from 1, so fatura is unaffected by the two irsaliye calls.
     */
    @Test public void handsOutDocumentNumbersPerKey() throws Exception {
        assertEquals(1, new JSONObject(db.nextSequence("irsaliye", 0)).getLong("seq"));
        assertEquals(2, new JSONObject(db.nextSequence("irsaliye", 0)).getLong("seq"));
        assertEquals(1, new JSONObject(db.nextSequence("fatura", 0)).getLong("seq"));
    }

    /**
     * stats counts rows per store and leaves out empty stores, so outbox is absent rather than 0.
     */
    @Test public void reportsTheDatabasesState() throws Exception {
        JSONObject ping = new JSONObject(db.ping());
        assertTrue(ping.getBoolean("ok"));
        assertEquals("sqlite", ping.getString("engine"));
        db.putMany("stocks", "[{\"_key\":\"s1\"},{\"_key\":\"s2\"}]");
        db.put("customers", "{\"_key\":\"c1\"}");
        JSONObject stats = new JSONObject(db.stats());
        assertEquals(2, stats.getInt("stocks"));
        assertEquals(1, stats.getInt("customers"));
        assertFalse(stats.has("outbox"));
    }

    /**
     * The unknown store is refused with its name in msg, and a null store name is refused too. A
     * print_docs key of spaces counts as missing.
     */
    @Test public void refusesUnknownStoresAndRecordsWithoutTheirKey() throws Exception {
        JSONObject unknown = new JSONObject(db.put("orders", "{\"_key\":\"o1\"}"));
        assertFalse(unknown.getBoolean("ok"));
        assertTrue(unknown.getString("msg").contains("orders"));
        assertFalse(ok(db.clear(null)));
        // outbox keys on local_uuid, so _key alone is not enough there.
        assertFalse(ok(db.put("outbox", "{\"_key\":\"x\"}")));
        assertFalse(ok(db.put("print_docs", "{\"local_id\":\"  \"}")));
        JSONArray error = new JSONArray(db.getAll("orders"));
        assertEquals(1, error.length());
        assertTrue(error.getJSONObject(0).has("__db_error"));
    }

    /**
     * One keyless row makes the whole putMany fail with nothing written. A failed replaceAll keeps
     * the old t1 row.
     */
    @Test public void oneKeylessRowUndoesTheWholeBatch() throws Exception {
        assertFalse(ok(db.putMany("stocks", "[{\"_key\":\"s1\"},{\"ad\":\"anahtarsız\"}]")));
        assertEquals("[]", db.getAll("stocks"));

        db.put("transfer_stocks", "{\"_key\":\"t1\"}");
        assertFalse(ok(db.replaceAll("transfer_stocks", "[{\"_key\":\"t2\"},{}]")));
        assertEquals("[{\"_key\":\"t1\"}]", db.getAll("transfer_stocks"));
    }

    /**
     * The minimum lifts the counter: min 100 gives 101, and a later min 50 below the counter gives
     * 102. A negative min behaves like 0. From 999999998 the next number is 999999999, after which
     * every further call for that key is refused.
     */
    @Test public void nextSequenceRaisesToTheMinimumRefusesBlankKeysAndEnds() throws Exception {
        assertEquals(101, new JSONObject(db.nextSequence("irsaliye", 100)).getLong("seq"));
        assertEquals(102, new JSONObject(db.nextSequence("irsaliye", 50)).getLong("seq"));
        assertEquals(1, new JSONObject(db.nextSequence("fatura", -5)).getLong("seq"));
        assertFalse(ok(db.nextSequence(" ", 0)));

        assertEquals(999999999L, new JSONObject(db.nextSequence("son", 999999998L)).getLong("seq"));
        assertFalse(ok(db.nextSequence("son", 0)));
        assertFalse(ok(db.nextSequence("son", 0)));
    }
}
