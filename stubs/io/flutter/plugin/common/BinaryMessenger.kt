// Stand-in for the Flutter engine's messenger: it keeps each channel's handler under the channel's
// name and hands a call and its reply on as they are, with no codec.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** A channel that nothing handles is answered notImplemented, as the engine answers it. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel]
        // Runs the handler on the caller's thread, whereas Flutter delivers calls on its platform
        // thread.
        if (handler == null) result.notImplemented() else handler.onMethodCall(call, result)
    }
}
