/*
 * Serves a Flutter method channel that loads ONNX models into sessions, runs inference on them and
 * closes them. Each call is handed to a cached thread pool by dispatch, and runAndReply posts the
 * outcome back to the main thread, where the channel result is answered. Sessions live in a
 * concurrent map keyed by a random UUID string returned from init, and execute and dispose look
 * them up by that id. Each holder's lock lets runs share a session while closing waits for them.
 * Detaching shuts the pool down before closing every stored session.
 */
package app.tensor

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.read

class OnnxPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var executor: ExecutorService

    /**
     * Obtained on first use in init or execute, not when the plugin is constructed.
     */
    private val ortEnvironment: OrtEnvironment by lazy { OrtEnvironment.getEnvironment() }
    /**
     * Pool threads post here rather than answering the channel directly, because channel replies
     * must be sent on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Maps session id to holder; it is concurrent because pool threads add, read and remove
     * entries at the same time.
     */
    private val sessions = ConcurrentHashMap<String, SessionHolder>()

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // A new pool is made on each attach, because detach shuts the previous one down and a
        // shut-down pool cannot be reused.
        executor = Executors.newCachedThreadPool()
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "onnx_flutter_plugin")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // The pool is shut down first, so that a model load still running sees it and closes its own session.
        executor.shutdownNow()

        // Each close takes the holder's write lock, so this waits for any run that still holds the
        // read lock.
        for (holder in sessions.values) {
            holder.close()
        }
        sessions.clear()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "init" -> dispatch(result) { init(call.arguments) }
            "execute" -> dispatch(result) { execute(call.arguments) }
            "dispose" -> dispatch(result) { dispose(call.arguments) }
            else -> result.notImplemented()
        }
    }

    private fun dispatch(result: MethodChannel.Result, action: () -> Any?) {
        // A call that arrives before attach or after detach is answered at once with
        // plugin_detached instead of being queued.
        val pool = (if (::executor.isInitialized) executor.takeUnless { it.isShutdown } else null) ?: run {
            result.error("plugin_detached", "ONNX plugin is not attached to a Flutter engine", null)
            return
        }

        pool.execute { runAndReply(action, result) }
    }

    private fun runAndReply(action: () -> Any?, result: MethodChannel.Result) {
        try {
            // Every outcome, including failures thrown from ONNX Runtime, posts exactly one reply
            // through one of the three branches.
            val value = action()
            mainHandler.post { replySuccess(result, value) }
        } catch (error: OnnxException) {
            // Known errors keep their own code and details; any other throwable becomes
            // onnx_runtime_error below.
            mainHandler.post { replyKnownError(result, error) }
        } catch (throwable: Throwable) {
            mainHandler.post { replyUnexpectedError(result, throwable) }
        }
    }

    private fun replySuccess(result: MethodChannel.Result, value: Any?) {
        result.success(value)
    }

    private fun replyKnownError(result: MethodChannel.Result, error: OnnxException) {
        result.error(error.code, error.message, error.details)
    }

    private fun replyUnexpectedError(result: MethodChannel.Result, error: Throwable) {
        // Falls back to the class name when the exception has no message, so the error still
        // carries text.
        result.error("onnx_runtime_error", error.message ?: error::class.java.simpleName, null)
    }

    private fun init(arguments: Any?): String {
        val request = arguments.asMap("init arguments")
        val modelPath = request["modelPath"] as? String
            ?: throw OnnxException("invalid_arguments", "init.modelPath must be a String")

        val modelFile = File(modelPath)
        // Checked first so that a missing or unreadable path gives model_not_found instead of a
        // runtime failure.
        if (!modelFile.isFile || !modelFile.canRead()) {
            throw OnnxException("model_not_found", "Cannot read ONNX model at: $modelPath")
        }

        // use closes the options as soon as createSession returns, whether or not it throws.
        val session = OrtSession.SessionOptions().use { options ->
            ortEnvironment.createSession(modelFile.absolutePath, options)
        }

        val sessionId = UUID.randomUUID().toString()
        val holder = SessionHolder(session)
        sessions[sessionId] = holder

        // A detach during the load may have cleared the map before the holder was stored.
        if (executor.isShutdown) {
            sessions.remove(sessionId)
            holder.close()
            throw OnnxException("plugin_detached", "ONNX plugin is not attached to a Flutter engine")
        }

        return sessionId
    }

    private fun execute(arguments: Any?): Map<String, Any?> {
        val request = arguments.asMap("execute arguments")
        val sessionId = request["sessionId"] as? String
            ?: throw OnnxException("invalid_arguments", "execute.sessionId must be a String")

        // An id that was never issued and one that was already disposed both give
        // session_not_found here.
        val holder = sessions[sessionId]
            ?: throw OnnxException("session_not_found", "No active session with id: $sessionId")

        val rawInputs = request["inputs"].asMap("execute.inputs")
        // Empty inputs are rejected before any lock is taken or tensor is created.
        if (rawInputs.isEmpty()) {
            throw OnnxException("invalid_arguments", "execute.inputs must not be empty")
        }

        // Null means the key was absent and all outputs are returned; a list limits the run to
        // those names.
        val requestedOutputNames = parseOutputNames(request["outputNames"])

        // The read lock lets several executes share one session while close waits on the write
        // lock. disposed is checked again inside because dispose may have removed and closed the
        // holder after the map lookup.
        return holder.sessionLock.read {
            if (holder.disposed) {
                throw OnnxException(
                    "session_not_found",
                    "Session has already been disposed: $sessionId",
                )
            }
            // Keeps tensors in the order Dart sent them, so that every tensor created so far can
            // be closed if a later conversion throws.
            val createdInputTensors = LinkedHashMap<String, OnnxTensor>()
            try {
                rawInputs.forEach { (inputName, rawTensor) ->
                    val inputTensor = TensorConverter.createTensor(
                        ortEnvironment,
                        rawTensor.asMap("input '$inputName'"),
                        inputName,
                    )
                    createdInputTensors[inputName] = inputTensor
                }

                // A LinkedHashSet keeps the requested order but drops repeats, e.g. ["b", "a",
                // "b"] becomes {b, a}.
                val runResult = if (requestedOutputNames == null) holder.session.run(createdInputTensors)
                else holder.session.run(
                    createdInputTensors,
                    LinkedHashSet(requestedOutputNames),
                )

                // Each output is converted to a map before use closes the result, so no output
                // tensor is left open after the call.
                runResult.use { result ->
                    val outputs = LinkedHashMap<String, Any?>()
                    for (entry in result) {
                        outputs[entry.key] = TensorConverter.tensorToMap(entry.value, entry.key)
                    }
                    outputs
                }
            } finally {
                // Runs on success and failure alike, closing the input tensors; the outputs were
                // already closed by use.
                createdInputTensors.values.forEach { tensor -> tensor.close() }
            }
        }
    }

    private fun dispose(arguments: Any?): Boolean {
        val request = arguments.asMap("dispose arguments")
        val sessionId = request["sessionId"] as? String
            ?: throw OnnxException("invalid_arguments", "dispose.sessionId must be a String")

        // An unknown id returns false instead of raising an error, so a second dispose of the same
        // id returns false.
        val holder = sessions.remove(sessionId) ?: return false

        holder.close()
        return true
    }

    private fun parseOutputNames(rawOutputNames: Any?): List<String>? {
        // An absent key gives null, which differs from an empty list; an empty list is passed on
        // as an empty set.
        if (rawOutputNames == null) {
            return null
        }

        val list = rawOutputNames as? List<*>
            ?: throw OnnxException("invalid_arguments", "execute.outputNames must be a List<String>")

        // The index names the first entry that is not a String, e.g. ["a", 3] fails at
        // outputNames[1].
        return list.mapIndexed { index, value ->
            value as? String
                ?: throw OnnxException(
                    "invalid_arguments",
                    "execute.outputNames[$index] must be a String",
                )
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun Any?.asMap(name: String): Map<String, Any?> {
        // Only the Map type itself is checked, not its key or value types, so each field is
        // checked where it is read.
        return this as? Map<String, Any?>
            ?: throw OnnxException("invalid_arguments", "$name must be a Map")
    }
}
