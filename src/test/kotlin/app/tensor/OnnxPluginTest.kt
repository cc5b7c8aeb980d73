/*
 * Runs the real OnnxPlugin through Host and checks each Reply's code, message and output bytes
 * exactly. Sessions are opened from model files with open and used through execute. Inputs are raw
 * little-endian bytes built by floats and wrapped by tensor into the map shape the channel
 * carries. JUnit makes a new instance for each test, so every test gets a fresh Host, which the
 * @After method detaches.
 */
package app.tensor

import app.tensor.OnnxPluginExample.Host
import app.tensor.OnnxPluginExample.Reply
import io.flutter.plugin.common.MethodCall
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Calls the real OnnxPlugin over the channel, as the Flutter engine does, on the models in src/test/resources. */
@RunWith(RobolectricTestRunner::class)
class OnnxPluginTest {
    private val host = Host()

    @After
    fun detach() = host.detach()

    @Test
    fun pluginAnswersOnTheChannelOnlyWhileAttached() {
        // While attached, disposing an unknown id succeeds with false, and an unknown method gets
        // notImplemented.
        assertEquals(false, host.call("dispose", mapOf("sessionId" to "none")).value)
        assertTrue(host.call("predict", null).notImplemented)

        host.detach()
        // After detach the messenger has no handler and answers notImplemented itself. Calling
        // onMethodCall directly still reaches the plugin, which then reports plugin_detached.
        assertTrue(host.call("dispose", mapOf("sessionId" to "none")).notImplemented)
        val direct = host.await { host.plugin.onMethodCall(MethodCall("dispose", mapOf("sessionId" to "none")), it) }
        assertError("plugin_detached", "ONNX plugin is not attached to a Flutter engine", direct)

        // Holding the environment's lazy lock keeps the model loading until the engine has detached.
        val loading = Host()
        // Kotlin stores a by-lazy property's Lazy object in a field named with the $delegate
        // suffix. The synchronized lazy's default lock is that object, so holding its monitor
        // blocks another thread's first access.
        val environment = OnnxPlugin::class.java.getDeclaredField("ortEnvironment\$delegate")
            .apply { isAccessible = true }.get(loading.plugin)
        // await starts idling only after send returns, which is after detach and after the lock is
        // released.
        val late = loading.await {
            synchronized(environment) {
                loading.plugin.onMethodCall(MethodCall("init", mapOf("modelPath" to model("add_mul.onnx"))), it)
                loading.detach()
            }
        }
        assertError("plugin_detached", "ONNX plugin is not attached to a Flutter engine", late)
    }

    @Test
    fun initOpensASessionOnAReadableModel() {
        assertTrue(open("add_mul.onnx").isNotEmpty())
        assertError("invalid_arguments", "init.modelPath must be a String", host.call("init", emptyMap<String, Any>()))
        val missing = model("missing.onnx")
        // The message carries the absolute path passed in, so a missing model is reported by its
        // full location.
        assertError("model_not_found", "Cannot read ONNX model at: $missing", host.call("init", mapOf("modelPath" to missing)))
    }

    @Test
    fun executeReturnsAllOutputsOrTheNamedOnes() {
        val session = open("add_mul.onnx")
        // With inputs [1, 2, 3] and [4, 5, 6], sum is [5, 7, 9] and product is [4, 10, 18]. The
        // key order sum then product is part of the expectation.
        val all = execute(session, addMulInputs).value as Map<*, *>
        assertEquals(listOf("sum", "product"), all.keys.toList())
        assertOutput("float32", listOf(3L), floats(5f, 7f, 9f), all["sum"])
        assertOutput("float32", listOf(3L), floats(4f, 10f, 18f), all["product"])

        val named = execute(session, addMulInputs, listOf("product")).value as Map<*, *>
        assertEquals(listOf("product"), named.keys.toList())
    }

    @Test
    fun executeReturnsEachDataTypeByteForByte() {
        val sizes = mapOf(
            "float32" to 4, "float64" to 8, "int8" to 1, "uint8" to 1,
            "int16" to 2, "int32" to 4, "int64" to 8, "bool" to 1,
        )
        // Shape [2, 1] holds two elements, so each type gets 2 * size bytes. For int32 these are
        // bytes 1 to 8. bool alternates 0 and 1 so every byte is a valid boolean.
        val data = sizes.mapValues { (type, size) -> ByteArray(2 * size) { (if (type == "bool") it % 2 else it + 1).toByte() } }
        val inputs = data.entries.associate { (type, bytes) -> "x_$type" to tensor(type, listOf(2, 1), bytes) }

        val outputs = execute(open("identity_all.onnx"), inputs).value as Map<*, *>
        // Each y_type must come back with exactly the bytes sent as x_type, with shape [2, 1] as
        // Longs.
        for ((type, bytes) in data) assertOutput(type, listOf(2L, 1L), bytes, outputs["y_$type"])
    }

    @Test
    fun disposeClosesAnOpenSessionOnce() {
        val session = open("add_mul.onnx")
        assertEquals(true, host.call("dispose", mapOf("sessionId" to session)).value)
        // A second dispose of the same id answers false, and the session can no longer execute.
        assertEquals(false, host.call("dispose", mapOf("sessionId" to session)).value)
        assertError("session_not_found", "No active session with id: $session", execute(session, addMulInputs))
    }

    @Test
    fun argumentsThatAreNotMapsAreRejected() {
        val session = open("add_mul.onnx")
        assertError("invalid_arguments", "init arguments must be a Map", host.call("init", null))
        assertError("invalid_arguments", "execute arguments must be a Map", host.call("execute", session))
        assertError("invalid_arguments", "dispose arguments must be a Map", host.call("dispose", null))
        assertError("invalid_arguments", "execute.inputs must be a Map", execute(session, "a"))
        // A bare ByteArray given as an input's value is rejected, because each input must be a
        // tensor map.
        assertError("invalid_arguments", "input 'a' must be a Map", execute(session, mapOf("a" to floats(1f))))
    }

    @Test
    fun executeRejectsRequestsThatItCannotConvert() {
        val session = open("add_mul.onnx")
        // Map plus a pair replaces only a, so b stays valid and each check isolates one fault in
        // a.
        fun withA(dataType: String = "float32", shape: List<Any> = listOf(3), data: ByteArray = floats(1f, 2f, 3f)) =
            addMulInputs + ("a" to tensor(dataType, shape, data))

        assertError("invalid_arguments", "execute.inputs must not be empty", execute(session, emptyMap<String, Any>()))
        // Three float32 elements need 3 * 4 = 12 bytes, but floats(1f, 2f) gives only 8.
        assertError(
            "invalid_tensor_data",
            "input 'a' needs 12 bytes for shape [3] and type float32, but received 8",
            execute(session, withA(data = floats(1f, 2f))),
        )
        assertError("unsupported_tensor_type", unsupported("complex64"), execute(session, withA(dataType = "complex64")))
        assertError(
            "invalid_arguments",
            "input 'a'.shape[1] must be a non-negative integer",
            execute(session, withA(shape = listOf(3, -1))),
        )
        // 3.0 is a Double, so it is rejected even though its value is whole.
        assertError("invalid_arguments", "input 'a'.shape[0] must be an integer", execute(session, withA(shape = listOf(3.0))))
        // Long.MAX_VALUE / 2 elements times 4 bytes overflows a Long. The expected answer is "too
        // large" rather than a wrapped size.
        assertError("invalid_tensor_data", "input 'a' tensor is too large", execute(session, withA(shape = listOf(Long.MAX_VALUE / 2))))
        // The second name is an Int.
        assertError(
            "invalid_arguments",
            "execute.outputNames[1] must be a String",
            execute(session, addMulInputs, listOf("sum", 1)),
        )
    }

    @Test
    fun executeRejectsOutputsThatItCannotReturn() {
        val x = mapOf("x" to tensor("float32", listOf(1), floats(1f)))
        assertError("unsupported_tensor_type", unsupported("float16"), execute(open("to_float16.onnx"), x))
        // A model whose output is a sequence must be refused, because only dense tensors can be
        // returned.
        assertError("unsupported_output", "output 'seq' is not a dense tensor", execute(open("to_sequence.onnx"), x))
    }

    /**
     * Property initializers run at construction, after host and before any test method runs.
     */
    private val addMulInputs = mapOf(
        "a" to tensor("float32", listOf(3), floats(1f, 2f, 3f)),
        "b" to tensor("float32", listOf(3), floats(4f, 5f, 6f)),
    )

    /**
     * The relative path resolves against the working directory, so tests must run from the module
     * root.
     */
    private fun model(name: String) = File("src/test/resources/$name").absolutePath

    private fun open(name: String) = host.call("init", mapOf("modelPath" to model(name))).value as String

    private fun execute(sessionId: String, inputs: Any?, outputNames: List<Any>? = null): Reply =
        host.call("execute", mapOf("sessionId" to sessionId, "inputs" to inputs, "outputNames" to outputNames))

    private fun tensor(dataType: String, shape: List<Any>, data: ByteArray) =
        mapOf("dataType" to dataType, "shape" to shape, "data" to data)

    private fun floats(vararg values: Float): ByteArray {
        // ByteBuffer defaults to big-endian, so the order is set to little-endian to match the
        // tensor data.
        val buffer = ByteBuffer.allocate(values.size * Float.SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        values.forEach { buffer.putFloat(it) }
        return buffer.array()
    }

    private fun unsupported(dataType: String) =
        "Tensor type '$dataType' is not supported by the Android ONNX Runtime Java binding"

    private fun assertOutput(dataType: String, shape: List<Long>, data: ByteArray, output: Any?) {
        val tensor = output as Map<*, *>
        assertEquals(dataType, tensor["dataType"])
        assertEquals(shape, tensor["shape"])
        assertArrayEquals(data, tensor["data"] as ByteArray)
    }

    private fun assertError(code: String, message: String, reply: Reply) {
        // The whole reply serves as the failure message, so a wrong code shows what actually came
        // back.
        assertEquals("$reply", code, reply.code)
        assertEquals(message, reply.message)
    }
}
