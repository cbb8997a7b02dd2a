/*
 * Launches MainActivity and plays the Dart caller by sending an encoded MethodCall over the
 * engine's binary messenger, collecting the answer in a Reply. send returns at once, so a test can
 * act before the answer comes. call uses awaitMain, which idles the main looper where replies are
 * delivered, until the Reply is answered or ten seconds pass.
 */
package com.example.familias_client

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Launches MainActivity as Android does, then plays the Dart side over its engine's channels. */
class DartSide {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()

    class Reply : MethodChannel.Result {
        var answered = false
        var value: Any? = null
        var notImplemented = false
        // Records the thread that success ran on, so a test can check that an answer produced on
        // another thread was still given on the main thread.
        var thread: Thread? = null

        override fun success(result: Any?) {
            value = result
            thread = Thread.currentThread()
            answered = true
        }

        // Sets answered but leaves value null, so call returns null for an unknown method. Tests
        // read notImplemented to tell this apart from a null success.
        override fun notImplemented() {
            notImplemented = true
            answered = true
        }
    }

    /** Sends the call and returns its reply, which may come later. */
    fun send(channel: String, method: String, arguments: Map<String, Any?>? = null): Reply {
        val reply = Reply()
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), reply)
        return reply
    }

    /** Sends the call and waits for the reply's value. */
    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null): Any? {
        val reply = send(channel, method, arguments)
        awaitMain { reply.answered }
        return reply.value
    }
}

/** Runs the main looper, as the device would, until the condition holds (at most 10 s). */
fun awaitMain(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // idle runs every task already posted to the main looper. The 5 ms sleep gives work on
        // other threads time to post theirs before the condition is checked again.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

