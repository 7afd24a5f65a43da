/*
 * Walks a TakidStore through pairing, queueing, sending, logging, dedupe and unpairing. It prints
 * the store's state after each step, so the effect of every call can be read off the output.
 */
package com.welsarix.welsarix.takid

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The store used as the app uses it. Run: mvn -q test -Dtest=TakidStoreExample */
@RunWith(RobolectricTestRunner::class)
class TakidStoreExample {
    @Test
    fun run() {
        val store = TakidStore(RuntimeEnvironment.getApplication())
        // Lists the queue with peek(MAX_QUEUE), which the tests show leaves items in place, so
        // printing never changes what is queued.
        fun show(step: String) = println(
            "$step: server=${store.server} token=${store.token} shop=${store.shop} device=${store.deviceName}" +
                " queue=${store.queueSize()} ${store.peek(TakidStore.MAX_QUEUE)} logs=${store.logs().map { it.second }}"
        )

        store.server = "https://pay.example"; store.token = "secret"; store.shop = "Corner shop"; store.deviceName = "Till 1"
        show("paired")
        listOf("n1", "n2", "n1", "n3").forEach { store.enqueue(JSONObject().put("id", it).put("text", "paid $it")) }
        show("enqueued n1, n2, n1 again, n3")
        // Peek and then drop by id is the send cycle: items stay queued until drop is called with
        // their ids.
        val sent = store.peek(2)
        println("peeked: $sent")
        store.drop(sent.map { it.getString("id") }.toSet())
        show("dropped the sent ones")
        store.addLog("sent 2 notifications")
        store.addLog("server answered 200")
        show("logged")
        val now = System.currentTimeMillis()
        // The same fingerprint one second later counts as already seen, so this prints false and
        // then true.
        println("seenRecently(fp) first: ${store.seenRecently("fp", now)}, again: ${store.seenRecently("fp", now + 1_000)}")
        store.unpair()
        show("unpaired")
    }
}
