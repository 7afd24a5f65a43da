/*
 * Checks TakidStore against a Robolectric application context. Settings and the queue carry over
 * to a second store built on the same context. The queue skips repeated ids and caps its length.
 * The log keeps the newest entry first and cuts long lines. Fingerprints are deduped within
 * DEDUPE_MS, and unpair clears only the pairing. Reading values back through a new TakidStore(ctx)
 * shows they were written to storage and not just held in memory.
 */
package com.welsarix.welsarix.takid

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TakidStoreTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val store = TakidStore(ctx)

    /**
     * A null id leaves the key out entirely, so a missing id can be tested apart from an empty
     * one.
     */
    private fun item(id: String?) = JSONObject().apply { if (id != null) put("id", id) }
    private fun ids(items: List<JSONObject>) = items.map { it.optString("id") }
    private fun fill() {
        store.server = "https://pay.example"; store.token = "tok"; store.deviceId = "dev-1"
        store.shop = "Shop"; store.deviceName = "Phone"; store.lastSent = 42L; store.lastError = "timeout"
        store.autoDetect = false; store.blocked = setOf("a", "b")
        // Non-ASCII text with embedded quotes checks that the map survives being stored and read
        // back.
        store.walletNames = mapOf("w1" to "محفظة \"1\""); store.apps = mapOf("pkg" to "Bank")
    }

    @Test
    fun settingsAreReadBackByANewStore() {
        // autoDetect is expected to be true before anything has been written.
        assertTrue(store.autoDetect)
        fill()
        val again = TakidStore(ctx)
        assertEquals("https://pay.example", again.server)
        assertEquals("tok", again.token)
        assertEquals("dev-1", again.deviceId)
        assertEquals("Shop", again.shop)
        assertEquals("Phone", again.deviceName)
        assertEquals(42L, again.lastSent)
        assertEquals("timeout", again.lastError)
        assertFalse(again.autoDetect)
        assertEquals(setOf("a", "b"), again.blocked)
        assertEquals(mapOf("w1" to "محفظة \"1\""), again.walletNames)
        assertEquals(mapOf("pkg" to "Bank"), again.apps)
    }

    @Test
    fun queueSkipsQueuedIdsPeeksAndDrops() {
        // The second "1" is skipped because that id is still queued, which leaves three items.
        listOf("1", "2", "1", "3").forEach { store.enqueue(item(it)) }
        assertEquals(3, store.queueSize())
        assertEquals(listOf("1", "2"), ids(store.peek(2)))
        // peek does not remove anything, and a new store reads back the same count.
        assertEquals(3, TakidStore(ctx).queueSize())
        store.drop(setOf("1", "3"))
        assertEquals(listOf("2"), ids(store.peek(10)))
    }

    @Test
    fun queueCountsAMissingIdAsEmptyAndKeepsTheNewest500() {
        store.enqueue(item(null))
        store.enqueue(item(""))
        store.enqueue(item(null))
        // A missing id reads as "", so all three items share one id and only the first is kept.
        assertEquals(1, store.queueSize())
        for (i in 1..TakidStore.MAX_QUEUE) store.enqueue(item("$i"))
        assertEquals(TakidStore.MAX_QUEUE, store.queueSize())
        val all = ids(store.peek(TakidStore.MAX_QUEUE))
        // The empty-id item was the oldest and was pushed out by the MAX_QUEUE newer ones; peek
        // lists the oldest first.
        assertEquals("1", all.first())
        assertEquals("${TakidStore.MAX_QUEUE}", all.last())
    }

    @Test
    fun logPutsTheNewestFirst() {
        store.addLog("first")
        store.addLog("second")
        val logs = store.logs()
        assertEquals(listOf("second", "first"), logs.map { it.second })
        // The check uses >= rather than > because both lines can get the same millisecond.
        assertTrue(logs[0].first >= logs[1].first)
    }

    @Test
    fun logCutsLinesTo160AndKeeps30() {
        store.addLog("x".repeat(200))
        assertEquals(160, store.logs()[0].second.length)
        for (i in 1..TakidStore.MAX_LOG) store.addLog("line $i")
        val lines = store.logs().map { it.second }
        assertEquals(TakidStore.MAX_LOG, lines.size)
        assertEquals("line ${TakidStore.MAX_LOG}", lines.first())
        // The 200-character line was the oldest of MAX_LOG + 1 entries, so it is gone.
        assertEquals("line 1", lines.last())
    }

    @Test
    fun seenRecentlyFlagsARepeatWithinTwoMinutes() {
        assertFalse(store.seenRecently("fp", 1_000))
        assertTrue(store.seenRecently("fp", 2_000))
        assertFalse(store.seenRecently("other", 2_000))
    }

    @Test
    fun dedupeWindowRunsFromTheFirstSightingAndForgetsOldFingerprints() {
        assertFalse(store.seenRecently("fp", 0))
        // The repeat at 100_000 does not restart the window, which still ends DEDUPE_MS after the
        // first sighting at 0.
        assertTrue(store.seenRecently("fp", 100_000))
        assertTrue(store.seenRecently("fp", TakidStore.DEDUPE_MS - 1))
        assertFalse(store.seenRecently("fp", TakidStore.DEDUPE_MS))
        store.seenRecently("new", 3 * TakidStore.DEDUPE_MS)
        val seen = ctx.getSharedPreferences("takid_notify", Context.MODE_PRIVATE).getString("seen", "")
        // At 3 × DEDUPE_MS the old "fp" entry is dropped, so the stored JSON holds only the new
        // fingerprint and its time.
        assertEquals("{\"new\":${3 * TakidStore.DEDUPE_MS}}", seen)
    }

    @Test
    fun unpairClearsThePairingAndKeepsTheRest() {
        fill()
        store.enqueue(item("1"))
        store.unpair()
        val again = TakidStore(ctx)
        assertNull(again.token)
        assertEquals(0, again.queueSize())
        // Cleared strings read back as empty, while the token reads back as null.
        assertEquals(listOf("", "", "", ""), listOf(again.shop, again.deviceName, again.deviceId, again.lastError))
        assertEquals("https://pay.example", again.server)
        assertEquals(42L, again.lastSent)
        assertEquals(setOf("a", "b"), again.blocked)
        assertFalse(again.autoDetect)
        assertEquals(mapOf("w1" to "محفظة \"1\""), again.walletNames)
        assertEquals(mapOf("pkg" to "Bank"), again.apps)
    }
}
