// Stand-in for the Flutter engine's messenger: it keeps each channel's handler and lets the Dart
// side (the start, the tests) deliver a method call to a channel by name and receive the reply.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** A channel with no handler answers notImplemented, as the engine does for Dart. */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        val handler = handlers[channel] ?: return reply.notImplemented()
        // The call goes straight to the handler with no message codec, unlike Flutter's byte
        // messages.
        handler.onMethodCall(call, reply)
    }
}
