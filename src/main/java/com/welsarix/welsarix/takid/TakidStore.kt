/*
 * Keeps pairing settings, a durable outgoing queue, a short on-screen log and a notification
 * dedupe map in one private SharedPreferences file, storing each collection as a JSON string.
 * Every collection method reads the whole string, rebuilds it and writes it back, so @Synchronized
 * on the instance serializes these read-modify-write cycles for one store object. Queue users
 * enqueue items carrying an "id", peek a batch from the oldest end, then drop those ids once
 * handled. Queue and token writes use commit, so they finish writing before the call returns.
 */
package com.welsarix.welsarix.takid

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** خزنة JSON فوق SharedPreferences. */
class TakidStore(ctx: Context) {
    private val prefs = ctx.applicationContext.getSharedPreferences("takid_notify", Context.MODE_PRIVATE)

    var server: String
        get() = prefs.getString("server", "") ?: ""
        set(v) = prefs.edit().putString("server", v).apply()

    var token: String?
        get() = prefs.getString("token", null)
        // commit لا apply: يُكتب الرمز فوراً.
        set(v) = prefs.edit().putString("token", v).commit().let { }

    var deviceId: String
        get() = prefs.getString("device_id", "") ?: ""
        set(v) = prefs.edit().putString("device_id", v).apply()

    var shop: String
        get() = prefs.getString("shop", "") ?: ""
        set(v) = prefs.edit().putString("shop", v).apply()

    var deviceName: String
        get() = prefs.getString("device", "") ?: ""
        set(v) = prefs.edit().putString("device", v).apply()

    var lastSent: Long
        get() = prefs.getLong("last_sent", 0)
        set(v) = prefs.edit().putLong("last_sent", v).apply()

    /** آخر خطأ — فاضي = لا شيء. */
    var lastError: String
        get() = prefs.getString("last_error", "") ?: ""
        set(v) = prefs.edit().putString("last_error", v).apply()

    /** الاكتشاف التلقائي — الافتراضي مفعّل. */
    var autoDetect: Boolean
        get() = prefs.getBoolean("auto_detect", true)
        set(v) = prefs.edit().putBoolean("auto_detect", v).apply()

    /** العناصر المعطّلة. */
    var blocked: Set<String>
        get() = prefs.getStringSet("blocked", emptySet())?.toSet() ?: emptySet()
        set(v) = prefs.edit().putStringSet("blocked", v).apply()

    /** تسميات المحافظ: مفتاح → اسم. */
    var walletNames: Map<String, String>
        get() {
            // An absent key reads as an empty map; each value is read back with getString.
            val o = JSONObject(prefs.getString("wallet_names", "{}") ?: "{}")
            return o.keys().asSequence().associateWith { o.getString(it) }
        }
        set(v) = prefs.edit().putString("wallet_names", JSONObject(v).toString()).apply()

    /** التطبيقات: مفتاح → قيمة. */
    var apps: Map<String, String>
        get() {
            val o = JSONObject(prefs.getString("apps", "{}") ?: "{}")
            return o.keys().asSequence().associateWith { o.getString(it) }
        }
        set(v) = prefs.edit().putString("apps", JSONObject(v).toString()).apply()

    // --- طابور دفع متين:
    @Synchronized
    fun enqueue(item: JSONObject) {
        val q = JSONArray(prefs.getString("queue", "[]") ?: "[]")
        val id = item.optString("id")
        // Duplicates are matched by "id"; an item without one reads as an empty id, so a second
        // id-less item is discarded too.
        for (i in 0 until q.length()) if (q.getJSONObject(i).optString("id") == id) return // مكرر
        q.put(item)
        // سقف: الأقدم يُحذف أولاً
        val capped = JSONArray()
        // Keeps only the newest MAX_QUEUE entries: with 501 items the loop starts at index 1,
        // dropping the oldest.
        for (i in maxOf(0, q.length() - MAX_QUEUE) until q.length()) capped.put(q.get(i))
        // commit لا apply: الدفع متين — لا يضيع بقتل العملية قبل الكتابة.
        prefs.edit().putString("queue", capped.toString()).commit()
    }

    @Synchronized
    fun peek(n: Int): List<JSONObject> {
        val q = JSONArray(prefs.getString("queue", "[]") ?: "[]")
        // Reads from the oldest end without removing anything; an n above the size returns the
        // whole queue, and an n of zero or less returns nothing.
        return (0 until minOf(n, q.length())).map { q.getJSONObject(it) }
    }

    @Synchronized
    fun drop(ids: Set<String>) {
        val q = JSONArray(prefs.getString("queue", "[]") ?: "[]")
        val kept = JSONArray()
        for (i in 0 until q.length()) {
            val o = q.getJSONObject(i)
            // Ids that are not in the queue are ignored, and all entries whose id matches are
            // removed.
            if (o.optString("id") !in ids) kept.put(o)
        }
        prefs.edit().putString("queue", kept.toString()).commit()
    }

    @Synchronized
    fun queueSize(): Int = JSONArray(prefs.getString("queue", "[]") ?: "[]").length()

    // --- سجل آخر العمليات (للشاشة):
    @Synchronized
    fun addLog(line: String) {
        val log = JSONArray(prefs.getString("log", "[]") ?: "[]")
        val next = JSONArray()
        // The newest entry goes first, its text cut to 160 characters, and at most MAX_LOG - 1
        // older entries follow, so the log never exceeds 30.
        next.put(JSONObject().put("t", System.currentTimeMillis()).put("m", line.take(160)))
        for (i in 0 until minOf(log.length(), MAX_LOG - 1)) next.put(log.get(i))
        prefs.edit().putString("log", next.toString()).apply()
    }

    @Synchronized
    fun logs(): List<Pair<Long, String>> {
        val log = JSONArray(prefs.getString("log", "[]") ?: "[]")
        return (0 until log.length()).map { log.getJSONObject(it).let { o -> o.getLong("t") to o.getString("m") } }
    }

    /** بصمة الإشعار ← آخر وقت معالجة (dedupe قصير يمتص تكرار كتابات الإشعار). */
    @Synchronized
    fun seenRecently(fingerprint: String, now: Long): Boolean {
        val seen = JSONObject(prefs.getString("seen", "{}") ?: "{}")
        val pruned = JSONObject()
        // Entries older than DEDUPE_MS are pruned: one stored at 1000 is gone at now = 121001,
        // since 120001 is not below 120000.
        seen.keys().forEach { if (now - seen.getLong(it) < DEDUPE_MS) pruned.put(it, seen.getLong(it)) }
        val already = pruned.has(fingerprint)
        // An existing fingerprint keeps its first timestamp, so repeats are suppressed until two
        // minutes after the first sighting, not the last.
        if (!already) pruned.put(fingerprint, now)
        prefs.edit().putString("seen", pruned.toString()).apply()
        return already
    }

    @Synchronized
    fun unpair() {
        // Goes through the token setter's commit; server, autoDetect, blocked, names, apps, log
        // and the seen map are left untouched.
        token = null
        prefs.edit().putString("queue", "[]").remove("shop").remove("device")
            .remove("device_id").remove("last_error").commit()
    }

    companion object {
        const val MAX_QUEUE = 500
        const val MAX_LOG = 30
        const val DEDUPE_MS = 120_000L
    }
}
