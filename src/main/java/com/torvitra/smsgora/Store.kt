/*
 * Keeps the gateway's local state in one SQLite database, reached through a single per-process
 * instance from get, with every public method synchronized on that instance. Delivery reports and
 * received messages wait in their own tables until a caller reads them and then deletes them by id
 * or ref. A multipart send is tracked per message: startParts opens a row, bumpPart counts each
 * part's outcome and returns the updated totals, and markPartsDone flags the row so prune can drop
 * it once its processed record has aged out. Daily counters and a trimmed log complete the state.
 */
package com.torvitra.smsgora

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Local SQLite state: delivery reports, inbound messages, multipart progress, daily stats and log. */
class Store private constructor(ctx: Context) :
    SQLiteOpenHelper(ctx, "smsgora.db", null, 1) {

    /**
     * This runs only when the database file is first created; with schema version 1 and an empty
     * onUpgrade, a schema change here reaches existing installs only if the version is raised and
     * onUpgrade handles it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE reports (id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER NOT NULL, status TEXT NOT NULL, error TEXT, parts INTEGER, sim INTEGER, at INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE inbound (ref TEXT PRIMARY KEY, sender TEXT NOT NULL, body TEXT NOT NULL, at INTEGER NOT NULL, sim INTEGER)")
        // msg_id is the key, so setProcessed's replace keeps one row per message and refreshes its
        // time.
        db.execSQL("CREATE TABLE processed (msg_id INTEGER PRIMARY KEY, state TEXT NOT NULL, at INTEGER NOT NULL)")
        // done holds 0 or 1, and parts() reads it back as a Boolean by comparing it with 1.
        db.execSQL("CREATE TABLE parts (msg_id INTEGER PRIMARY KEY, total INTEGER NOT NULL, sent INTEGER NOT NULL DEFAULT 0, failed INTEGER NOT NULL DEFAULT 0, delivered INTEGER NOT NULL DEFAULT 0, error TEXT, sim INTEGER, done INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE log (id INTEGER PRIMARY KEY AUTOINCREMENT, at INTEGER NOT NULL, text TEXT NOT NULL)")
        // day holds the local date as "yyyy-MM-dd", the same text that count and today build.
        db.execSQL("CREATE TABLE stats (day TEXT PRIMARY KEY, sent INTEGER NOT NULL DEFAULT 0, received INTEGER NOT NULL DEFAULT 0, failed INTEGER NOT NULL DEFAULT 0)")
    }
    override fun onUpgrade(db: SQLiteDatabase, oldV: Int, newV: Int) {}

    @Synchronized fun addReport(msgId: Long, status: String, error: String?, parts: Int?, sim: Int?) {
        writableDatabase.insert("reports", null, ContentValues().apply {
            put("msg_id", msgId); put("status", status); put("error", error)
            // A null parts or sim is left out, so the column stays NULL and reports() maps it back
            // to null.
            if (parts != null) put("parts", parts); if (sim != null) put("sim", sim)
            put("at", System.currentTimeMillis())
        })
    }

    data class Report(val id: Long, val msgId: Long, val status: String, val error: String?, val parts: Int?, val sim: Int?)

    /** Reports not yet taken by the dashboard, oldest first. */
    @Synchronized fun reports(): List<Report> {
        /**
         * Sorting by the autoincrement id returns reports in insertion order, and toList reads
         * every row before use closes the cursor.
         */
        readableDatabase.rawQuery("SELECT id, msg_id, status, error, parts, sim FROM reports ORDER BY id", null).use { c ->
            return generateSequence { if (c.moveToNext()) c else null }.map {
                Report(c.getLong(0), c.getLong(1), c.getString(2),
                    if (c.isNull(3)) null else c.getString(3),
                    if (c.isNull(4)) null else c.getInt(4),
                    if (c.isNull(5)) null else c.getInt(5))
            }.toList()
        }
    }

    @Synchronized fun removeReports(ids: List<Long>) {
        // Each id is deleted in its own statement, and an id with no matching row deletes nothing.
        ids.forEach { writableDatabase.delete("reports", "id = ?", arrayOf(it.toString())) }
    }

    @Synchronized fun inboundCount(): Int {
        readableDatabase.rawQuery("SELECT COUNT(*) FROM inbound", null).use { c ->
            c.moveToFirst(); return c.getInt(0)
        }
    }

    data class Inbound(val ref: String, val sender: String, val body: String, val at: Long, val sim: Int?)

    /** Received SMS not yet taken by the dashboard, oldest first. */
    @Synchronized fun inbound(): List<Inbound> {
        readableDatabase.rawQuery("SELECT ref, sender, body, at, sim FROM inbound ORDER BY at", null).use { c ->
            return generateSequence { if (c.moveToNext()) c else null }.map {
                Inbound(c.getString(0), c.getString(1), c.getString(2), c.getLong(3),
                    if (c.isNull(4)) null else c.getInt(4))
            }.toList()
        }
    }

    @Synchronized fun removeInbound(refs: List<String>) {
        refs.forEach { writableDatabase.delete("inbound", "ref = ?", arrayOf(it)) }
    }

    /** Per-message multipart accounting (Android sends and reports one part at a time). */
    data class Parts(val total: Int, val sent: Int, val failed: Int, val delivered: Int, val error: String?, val sim: Int?, val done: Boolean)

    /**
     * CONFLICT_REPLACE means a second call for the same msgId replaces the row, which resets the
     * counters and done to 0 and clears error.
     */
    @Synchronized fun startParts(msgId: Long, total: Int, sim: Int?) {
        writableDatabase.insertWithOnConflict("parts", null, ContentValues().apply {
            put("msg_id", msgId); put("total", total)
            if (sim != null) put("sim", sim)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Increment sent/failed/delivered for one part; returns updated row. */
    @Synchronized fun bumpPart(msgId: Long, column: String, error: String? = null): Parts? {
        // column is pasted into the SQL text, so it is limited to the three counter names, and any
        // other name throws IllegalArgumentException.
        require(column in setOf("sent", "failed", "delivered"))
        // COALESCE keeps the first error recorded for a message. For example, with total 3, two
        // "sent" bumps and one "failed" bump with error "x" return sent 2, failed 1, error "x",
        // and a later error leaves "x" in place. With no parts row, the update matches nothing and
        // parts returns null.
        writableDatabase.execSQL(
            "UPDATE parts SET $column = $column + 1" +
                (if (error != null) ", error = COALESCE(error, ?)" else "") +
                " WHERE msg_id = ?",
            if (error != null) arrayOf<Any>(error, msgId) else arrayOf<Any>(msgId)
        )
        return parts(msgId)
    }

    @Synchronized fun parts(msgId: Long): Parts? {
        readableDatabase.rawQuery(
            "SELECT total, sent, failed, delivered, error, sim, done FROM parts WHERE msg_id = ?",
            arrayOf(msgId.toString())
        ).use { c ->
            if (!c.moveToFirst()) return null
            return Parts(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3),
                if (c.isNull(4)) null else c.getString(4),
                if (c.isNull(5)) null else c.getInt(5),
                c.getInt(6) == 1)
        }
    }

    @Synchronized fun markPartsDone(msgId: Long) {
        writableDatabase.execSQL("UPDATE parts SET done = 1 WHERE msg_id = ?", arrayOf<Any>(msgId))
    }

    /**
     * The order matters. A done parts row lasts as long as its processed row, and a row whose
     * message was never processed goes on the first call after it is marked done. The log trim
     * keeps ids from MAX(id) - 300 upward, so with a top id of 1000 it keeps ids 700 to 1000.
     */
    @Synchronized fun prune() {
        // Drop processed rows older than 7 days, then finished parts records
        // that no longer have a processed row.
        writableDatabase.delete("processed", "at < ?",
            arrayOf((System.currentTimeMillis() - 7L * 86_400_000).toString()))
        writableDatabase.delete("parts", "done = 1 AND msg_id NOT IN (SELECT msg_id FROM processed)", null)
        // Keep about the last 300 log lines.
        writableDatabase.execSQL("DELETE FROM log WHERE id < (SELECT COALESCE(MAX(id), 0) - 300 FROM log)")
    }

    @Synchronized fun reportCount(): Int {
        readableDatabase.rawQuery("SELECT COUNT(*) FROM reports", null).use { c ->
            c.moveToFirst(); return c.getInt(0)
        }
    }

    @Synchronized fun setProcessed(msgId: Long, state: String) {
        writableDatabase.insertWithOnConflict("processed", null, ContentValues().apply {
            put("msg_id", msgId); put("state", state); put("at", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    @Synchronized fun count(column: String) {
        require(column in setOf("sent", "received", "failed"))
        // Locale.US fixes the digits, and the device time zone decides when the day rolls over.
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // INSERT OR IGNORE creates the day's zeroed row only once, so the UPDATE that follows
        // always finds a row.
        writableDatabase.execSQL("INSERT OR IGNORE INTO stats (day) VALUES (?)", arrayOf<Any>(day))
        writableDatabase.execSQL("UPDATE stats SET $column = $column + 1 WHERE day = ?", arrayOf<Any>(day))
    }

    @Synchronized fun today(): Triple<Int, Int, Int> {
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // A day with nothing counted yet has no row and reads as three zeros.
        readableDatabase.rawQuery("SELECT sent, received, failed FROM stats WHERE day = ?", arrayOf(day)).use { c ->
            return if (c.moveToFirst()) Triple(c.getInt(0), c.getInt(1), c.getInt(2)) else Triple(0, 0, 0)
        }
    }

    @Synchronized fun log(text: String) {
        writableDatabase.insert("log", null, ContentValues().apply {
            put("at", System.currentTimeMillis()); put("text", text)
        })
    }

    /** The newest [n] log lines as Pair(at, text), newest first. */
    @Synchronized fun lastLog(n: Int): List<Pair<Long, String>> {
        // Sorting by id descending returns the newest lines first, up to n of them.
        readableDatabase.rawQuery("SELECT at, text FROM log ORDER BY id DESC LIMIT ?", arrayOf(n.toString())).use { c ->
            return generateSequence { if (c.moveToNext()) c else null }.map { Pair(c.getLong(0), c.getString(1)) }.toList()
        }
    }

    companion object {
        @Volatile private var inst: Store? = null
        fun get(ctx: Context): Store = inst ?: synchronized(this) {
            inst ?: Store(ctx.applicationContext).also { inst = it }
        }
    }
}
