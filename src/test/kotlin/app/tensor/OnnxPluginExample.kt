/*
 * Drives OnnxPlugin through the stub messenger under Robolectric. Host attaches the plugin to its
 * own messenger and sends each call wrapped in a MethodCall. await turns the Result callbacks into
 * a Reply by idling the main looper until one fires. run takes the session id from init's reply
 * and uses it for execute and dispose. Reply.toString formats errors, not-implemented answers and
 * output tensor maps for printing.
 */
package app.tensor

import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start: plays the Flutter engine's part for OnnxPlugin under Robolectric, the Android host here.
 * It attaches the plugin, sends init, execute and dispose over the channel, prints each reply and
 * detaches the plugin. Its input comes from the command line:
 *   -Dmodel=PATH -Dinputs=NAME:DATATYPE:SHAPE:FILE[,...] [-DoutputNames=NAME[,...]]
 * SHAPE is the dimensions joined by 'x' (empty for a scalar), FILE holds raw little-endian bytes.
 */
@RunWith(RobolectricTestRunner::class)
class OnnxPluginExample {
    @Test
    fun run() {
        val host = Host()
        val init = host.call("init", mapOf("modelPath" to System.getProperty("model")))
        println("init: $init")
        // Only a successful init carries a String here. An error or not-implemented reply has a
        // null value, so execute and dispose are skipped.
        val sessionId = init.value as? String
        if (sessionId != null) {
            // A missing -Dinputs becomes "", which splits to [""]. The filter drops that, leaving
            // an empty inputs map.
            val inputs = System.getProperty("inputs").orEmpty().split(',').filter { it.isNotEmpty() }
                .associate { spec ->
                    val (name, dataType, shape, file) = spec.split(':', limit = 4)
                    name to mapOf(
                        "dataType" to dataType,
                        "shape" to shape.split('x').filter { it.isNotEmpty() }.map { it.toLong() },
                        "data" to File(file).readBytes(),
                    )
                }
            val request = mutableMapOf<String, Any?>("sessionId" to sessionId, "inputs" to inputs)
            // The key is added only when the property is set, so without it the request has no
            // outputNames entry at all.
            System.getProperty("outputNames")?.let { request["outputNames"] = it.split(',') }
            println("execute: ${host.call("execute", request)}")
            println("dispose: ${host.call("dispose", mapOf("sessionId" to sessionId))}")
        }
        host.detach()
    }

    /** One answer on the channel: a value, an error, or not implemented. */
    class Reply(
        val value: Any? = null,
        val code: String? = null,
        val message: String? = null,
        val notImplemented: Boolean = false,
    ) {
        /**
         * Errors and not-implemented answers have a null value, so they are checked before value.
         */
        override fun toString(): String = when {
            notImplemented -> "not implemented"
            code != null -> "error $code: $message"
            // Any Map value is read as execute's output. Each entry must itself be a Map whose
            // data is a ByteArray, or the cast throws.
            value is Map<*, *> -> value.entries.joinToString("") { (name, output) ->
                val tensor = output as Map<*, *>
                // A negative byte prints as its unsigned two digits, so -128 gives "80".
                val hex = (tensor["data"] as ByteArray).joinToString("") { "%02x".format(it) }
                "\n  $name: ${tensor["dataType"]} ${tensor["shape"]} $hex"
            }
            else -> value.toString()
        }
    }

    /** The engine's part: attaches the plugin, delivers calls on the channel and waits for the replies. */
    class Host {
        val plugin = OnnxPlugin()
        /**
         * Each Host has its own messenger, so handlers registered by one plugin never answer
         * another Host's calls.
         */
        private val binding = FlutterPlugin.FlutterPluginBinding(BinaryMessenger())

        init {
            // Runs at construction so the plugin is attached before the first call.
            plugin.onAttachedToEngine(binding)
        }

        fun call(method: String, arguments: Any?): Reply =
            await { binding.binaryMessenger.send("onnx_flutter_plugin", MethodCall(method, arguments), it) }

        fun detach() = plugin.onDetachedFromEngine(binding)

        /** The reply is posted to the main looper, which is this thread: it is idled until the reply comes. */
        fun await(send: (MethodChannel.Result) -> Unit): Reply {
            var reply: Reply? = null
            send(object : MethodChannel.Result {
                override fun success(result: Any?) {
                    reply = Reply(value = result)
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    reply = Reply(code = errorCode, message = errorMessage)
                }

                override fun notImplemented() {
                    reply = Reply(notImplemented = true)
                }
            })
            // The one-minute cap turns a reply that never comes into an AssertionError instead of
            // a hang.
            val deadline = System.currentTimeMillis() + 60_000
            while (reply == null && System.currentTimeMillis() < deadline) {
                // The reply is delivered through tasks on the main looper, so they are run here.
                // The 1 ms sleep gives other threads time between passes.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(1)
            }
            return reply ?: throw AssertionError("no reply within a minute")
        }
    }
}
