/*
 * Stores JSON records and numbered counters in an on-device SQLite database and exposes them to
 * WebView JavaScript, with every bridge method returning a JSON string instead of throwing.
 * Records share one table keyed by (store, record_key); the store must be one of five fixed names,
 * and the key is read from a store-specific field of each object. Writers use INSERT OR REPLACE,
 * so a repeated key overwrites the earlier row. Batch writers and the counter run inside one
 * transaction that commits only once setTransactionSuccessful is reached.
 */
package com.pellator.sahasatis;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeDbBridge {
    private static final String DB_NAME = "pellator_saha.db";
    /**
     * Passed to SQLiteOpenHelper and also reported by ping; raising it makes onUpgrade run on
     * existing installs.
     */
    private static final int DB_VERSION = 2;

    private final Helper helper;

    public NativeDbBridge(Context context) {
        this.helper = new Helper(context.getApplicationContext());
        // Set before the first open below, so the connection is opened in write-ahead logging
        // mode, where readers are not blocked by a writer.
        this.helper.setWriteAheadLoggingEnabled(true);
        // Opening here creates the tables at construction time, so schema failures are thrown from
        // the constructor rather than returned as JSON errors.
        this.helper.getWritableDatabase();
    }

    @JavascriptInterface
    public String ping() {
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            JSONObject o = new JSONObject();
            o.put("ok", db != null && db.isOpen());
            o.put("engine", "sqlite");
            o.put("version", DB_VERSION);
            return o.toString();
        } catch (Exception e) {
            return error(e);
        }
    }

    @JavascriptInterface
    public String getAll(String store) {
        Cursor c = null;
        try {
            validateStore(store);
            SQLiteDatabase db = helper.getReadableDatabase();
            c = db.rawQuery("SELECT json FROM pellator_records WHERE store=?", new String[]{store});
            // Pre-sizes the buffer at about 160 characters per row with a floor of 16; for
            // example, 10 rows reserve 1600 characters.
            StringBuilder out = new StringBuilder(Math.max(16, c.getCount() * 160));
            out.append('[');
            boolean first = true;
            while (c.moveToNext()) {
                String raw = c.getString(0);
                // Stored text is spliced in verbatim without reparsing, and the writers only store
                // JSONObject.toString() output; blank rows are skipped, and first flips only after
                // an append, so no stray comma appears.
                if (raw == null || raw.trim().isEmpty()) continue;
                if (!first) out.append(',');
                out.append(raw);
                first = false;
            }
            out.append(']');
            return out.toString();
        } catch (Exception e) {
            // Returns an array holding one __db_error object, so callers that iterate an array
            // still receive one.
            return errorArray(e);
        } finally {
            if (c != null) c.close();
        }
    }

    @JavascriptInterface
    public String put(String store, String json) {
        try {
            validateStore(store);
            // Input that is not a JSON object throws here, and the object is re-serialized before
            // storing.
            JSONObject o = new JSONObject(json);
            String key = recordKey(store, o);
            SQLiteDatabase db = helper.getWritableDatabase();
            // updated_at is stored as Unix seconds through SQLite's strftime('%s','now').
            db.execSQL("INSERT OR REPLACE INTO pellator_records(store,record_key,json,updated_at) VALUES(?,?,?,strftime('%s','now'))",
                    new Object[]{store, key, o.toString()});
            return ok();
        } catch (Exception e) {
            return error(e);
        }
    }

    @JavascriptInterface
    public String putMany(String store, String jsonArray) {
        SQLiteDatabase db = null;
        try {
            validateStore(store);
            // A null argument is treated as an empty array.
            JSONArray rows = new JSONArray(jsonArray == null ? "[]" : jsonArray);
            db = helper.getWritableDatabase();
            db.beginTransaction();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject o = rows.optJSONObject(i);
                if (o == null) continue;
                // Non-object elements are skipped, but an object with a blank key throws. The
                // transaction is then never marked successful, so the whole batch rolls back.
                String key = recordKey(store, o);
                db.execSQL("INSERT OR REPLACE INTO pellator_records(store,record_key,json,updated_at) VALUES(?,?,?,strftime('%s','now'))",
                        new Object[]{store, key, o.toString()});
            }
            db.setTransactionSuccessful();
            return ok();
        } catch (Exception e) {
            return error(e);
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran. The inTransaction check
            // skips it when a failure came before beginTransaction.
            if (db != null && db.inTransaction()) db.endTransaction();
        }
    }


    /**
     * Reads the stored counter, raises it to at least max(0, minimum), then stores and returns
     * that value plus one. For example, stored 41 with minimum 0 returns 42, and stored 5 with
     * minimum 100 returns 101. A missing key starts from 0. The key is trimmed for both the read
     * and the write, so " A" and "A" share one counter.
     */
    @JavascriptInterface
    public String nextSequence(String key, long minimum) {
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            if (key == null || key.trim().isEmpty()) {
                throw new IllegalArgumentException("Sayaç anahtarı boş");
            }
            db = helper.getWritableDatabase();
            db.beginTransaction();
            long current = 0L;
            c = db.rawQuery("SELECT seq_value FROM pellator_sequences WHERE seq_key=? LIMIT 1",
                    new String[]{key.trim()});
            if (c.moveToFirst()) current = c.getLong(0);
            // The cursor is closed before the write and nulled, so the finally block does not
            // close it twice.
            c.close(); c = null;
            current = Math.max(current, Math.max(0L, minimum));
            // A current value of 999999999 throws, so the largest number ever handed out is
            // 999999999.
            if (current >= 999999999L) throw new IllegalStateException("Belge sıra numarası tükendi");
            long next = current + 1L;
            db.execSQL("INSERT OR REPLACE INTO pellator_sequences(seq_key,seq_value,updated_at) VALUES(?,?,strftime('%s','now'))",
                    new Object[]{key.trim(), next});
            db.setTransactionSuccessful();
            return new JSONObject().put("ok", true).put("seq", next).toString();
        } catch (Exception e) {
            return error(e);
        } finally {
            if (c != null) c.close();
            if (db != null && db.inTransaction()) db.endTransaction();
        }
    }

    @JavascriptInterface
    public String clear(String store) {
        try {
            validateStore(store);
            helper.getWritableDatabase().delete("pellator_records", "store=?", new String[]{store});
            return ok();
        } catch (Exception e) {
            return error(e);
        }
    }

    @JavascriptInterface
    public String replaceAll(String store, String jsonArray) {
        SQLiteDatabase db = null;
        try {
            validateStore(store);
            // A null array makes this call simply empty the store.
            JSONArray rows = new JSONArray(jsonArray == null ? "[]" : jsonArray);
            db = helper.getWritableDatabase();
            db.beginTransaction();
            // The delete and the inserts share one transaction, so any failure leaves the previous
            // rows in place.
            db.delete("pellator_records", "store=?", new String[]{store});
            for (int i = 0; i < rows.length(); i++) {
                JSONObject o = rows.optJSONObject(i);
                if (o == null) continue;
                String key = recordKey(store, o);
                db.execSQL("INSERT OR REPLACE INTO pellator_records(store,record_key,json,updated_at) VALUES(?,?,?,strftime('%s','now'))",
                        new Object[]{store, key, o.toString()});
            }
            db.setTransactionSuccessful();
            return ok();
        } catch (Exception e) {
            return error(e);
        } finally {
            if (db != null && db.inTransaction()) db.endTransaction();
        }
    }

    @JavascriptInterface
    public String stats() {
        Cursor c = null;
        try {
            JSONObject o = new JSONObject();
            o.put("ok", true);
            o.put("engine", "sqlite");
            c = helper.getReadableDatabase().rawQuery("SELECT store,COUNT(*) FROM pellator_records GROUP BY store", null);
            while (c.moveToNext()) o.put(c.getString(0), c.getInt(1));
            return o.toString();
        } catch (Exception e) {
            return error(e);
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * outbox keys come from local_uuid and print_docs keys from local_id; every other store uses
     * _key. optString yields "" when the field is missing, which then throws. The key is stored
     * untrimmed.
     */
    private static String recordKey(String store, JSONObject o) {
        String k;
        if ("outbox".equals(store)) k = o.optString("local_uuid", "");
        else if ("print_docs".equals(store)) k = o.optString("local_id", "");
        else k = o.optString("_key", "");
        if (k == null || k.trim().isEmpty()) throw new IllegalArgumentException(store + " kayıt anahtarı boş");
        return k;
    }

    /**
     * Rejects null and any name outside these five. Adding a store means listing it here and, if
     * its key field differs, in recordKey.
     */
    private static void validateStore(String store) {
        if (!"customers".equals(store) && !"stocks".equals(store) && !"transfer_stocks".equals(store)
                && !"outbox".equals(store) && !"print_docs".equals(store)) {
            throw new IllegalArgumentException("Geçersiz SQLite store: " + store);
        }
    }

    private static String ok() {
        try { return new JSONObject().put("ok", true).toString(); }
        catch (Exception e) { return "{\"ok\":true}"; }
    }

    private static String error(Exception e) {
        try { return new JSONObject().put("ok", false).put("msg", friendly(e)).toString(); }
        catch (Exception ignored) { return "{\"ok\":false,\"msg\":\"SQLite hata\"}"; }
    }

    private static String errorArray(Exception e) {
        try {
            JSONArray a = new JSONArray();
            a.put(new JSONObject().put("__db_error", friendly(e)));
            return a.toString();
        } catch (Exception ignored) { return "[{\"__db_error\":\"SQLite hata\"}]"; }
    }

    /**
     * Uses the exception message, or the exception's simple class name when the message is blank,
     * and cuts it to 300 characters.
     */
    private static String friendly(Exception e) {
        String s = e == null ? null : e.getMessage();
        if (s == null || s.trim().isEmpty()) s = e == null ? "SQLite hata" : e.getClass().getSimpleName();
        return s.length() > 300 ? s.substring(0, 300) : s;
    }

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context c) { super(c, DB_NAME, null, DB_VERSION); }

        @Override public void onCreate(SQLiteDatabase db) {
            // The composite primary key is what lets INSERT OR REPLACE overwrite a record with the
            // same store and key.
            db.execSQL("CREATE TABLE IF NOT EXISTS pellator_records (store TEXT NOT NULL,record_key TEXT NOT NULL,json TEXT NOT NULL,updated_at INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(store,record_key))");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_pellator_records_store ON pellator_records(store)");
            db.execSQL("CREATE TABLE IF NOT EXISTS pellator_sequences (seq_key TEXT PRIMARY KEY,seq_value INTEGER NOT NULL DEFAULT 0,updated_at INTEGER NOT NULL DEFAULT 0)");
        }

        @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The creation statements all use IF NOT EXISTS, so rerunning them leaves existing
            // tables and rows as they are.
            onCreate(db);
        }

        @Override public void onConfigure(SQLiteDatabase db) {
            super.onConfigure(db);
            db.setForeignKeyConstraintsEnabled(true);
        }
    }
}
