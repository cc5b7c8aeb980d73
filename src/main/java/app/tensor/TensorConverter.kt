/*
 * Converts tensors between a map form (a dataType name, a shape list and raw little-endian bytes)
 * and ONNX Runtime tensors, in both directions, and keeps no state. For input, createTensor checks
 * the map's fields, parses the shape and compares the expected byte length (element count times
 * element size) with the bytes given. It then copies the bytes into a little-endian direct buffer
 * and wraps them in a typed tensor. For output, tensorToMap reads the type and shape from the
 * tensor info and writes the buffer contents back as little-endian bytes, so a returned map has
 * the layout createTensor accepts. Every failure is an OnnxException carrying a short error code.
 */
package app.tensor

import ai.onnxruntime.OnnxJavaType
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OnnxValue
import ai.onnxruntime.OrtEnvironment
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.DoubleBuffer
import java.nio.FloatBuffer
import java.nio.IntBuffer
import java.nio.LongBuffer
import java.nio.ShortBuffer
import java.util.Locale

object TensorConverter {
    /**
     * Checks run in order (dataType, shape, data, then length), and the first failure throws. For
     * example, shape [2, 3] with float32 needs 2 * 3 * 4 = 24 bytes, and exactly 24 must be given.
     */
    fun createTensor(
        environment: OrtEnvironment,
        tensor: Map<String, Any?>,
        inputName: String,
    ): OnnxTensor {
        val dataType = tensor["dataType"] as? String
            ?: throw OnnxException(
                "invalid_arguments",
                "input '$inputName'.dataType must be a String",
            )
        val shape = parseShape(tensor["shape"], inputName)
        val data = tensor["data"] as? ByteArray
            ?: throw OnnxException(
                "invalid_arguments",
                "input '$inputName'.data must be Uint8List",
            )

        // dataTypeSize throws unsupported_tensor_type for an unknown name, so an unknown type
        // never reaches the length comparison below.
        val expectedByteLength = byteLength(
            shape = shape,
            bytesPerElement = dataTypeSize(dataType),
            inputName = inputName,
        )
        // A ByteArray holds at most Int.MAX_VALUE bytes, so an expected length above that is
        // reported with this same error.
        if (expectedByteLength > Int.MAX_VALUE || data.size.toLong() != expectedByteLength) {
            throw OnnxException(
                "invalid_tensor_data",
                "input '$inputName' needs $expectedByteLength bytes for shape " +
                    "${shape.contentToString()} and type $dataType, " +
                    "but received ${data.size}",
            )
        }

        // Typed views such as asFloatBuffer take their byte order from this buffer, so multi-byte
        // values are read as little-endian. The one-byte types pass the raw buffer with an
        // explicit OnnxJavaType, because a ByteBuffer alone does not tell bool, int8 and uint8
        // apart.
        val directBuffer = data.toDirectBuffer()
        return when (dataType) {
            "float32" -> OnnxTensor.createTensor(
                environment,
                directBuffer.asFloatBuffer(),
                shape,
            )
            "float64" -> OnnxTensor.createTensor(
                environment,
                directBuffer.asDoubleBuffer(),
                shape,
            )
            "bool" -> OnnxTensor.createTensor(
                environment,
                directBuffer,
                shape,
                OnnxJavaType.BOOL,
            )
            "int8" -> OnnxTensor.createTensor(
                environment,
                directBuffer,
                shape,
                OnnxJavaType.INT8,
            )
            "int16" -> OnnxTensor.createTensor(
                environment,
                directBuffer.asShortBuffer(),
                shape,
            )
            "int32" -> OnnxTensor.createTensor(
                environment,
                directBuffer.asIntBuffer(),
                shape,
            )
            "int64" -> OnnxTensor.createTensor(
                environment,
                directBuffer.asLongBuffer(),
                shape,
            )
            "uint8" -> OnnxTensor.createTensor(
                environment,
                directBuffer,
                shape,
                OnnxJavaType.UINT8,
            )
            else -> throw unsupportedTypeError(dataType)
        }
    }

    /**
     * Values that are not dense tensors, such as sequences or maps, are rejected. The shape comes
     * back as a list of Long.
     */
    fun tensorToMap(value: OnnxValue, outputName: String): Map<String, Any?> {
        val tensor = value as? OnnxTensor
            ?: throw OnnxException(
                "unsupported_output",
                "output '$outputName' is not a dense tensor",
            )
        val info = tensor.info
        return mapOf(
            "dataType" to info.type.dataTypeName(),
            "shape" to info.shape.toList(),
            "data" to when (info.type) {
                // Each typed buffer is written as little-endian bytes, matching the layout that
                // createTensor reads.
                OnnxJavaType.FLOAT -> tensor.floatBuffer.toBytes()
                OnnxJavaType.DOUBLE -> tensor.doubleBuffer.toBytes()
                // One-byte types need no byte order, so their bytes are copied as they are.
                OnnxJavaType.INT8,
                OnnxJavaType.UINT8,
                OnnxJavaType.BOOL -> tensor.byteBuffer.copyBytes()
                OnnxJavaType.INT16 -> tensor.shortBuffer.toBytes()
                OnnxJavaType.INT32 -> tensor.intBuffer.toBytes()
                OnnxJavaType.INT64 -> tensor.longBuffer.toBytes()
                else -> throw unsupportedTypeError(info.type.name.lowercase(Locale.ROOT))
            },
        )
    }

    /**
     * Each element must be an Int or a Long, and null and other numeric types are rejected with
     * its index. Zero dimensions are allowed, and an empty list yields an empty array, which
     * elementCount treats as one element.
     */
    fun parseShape(value: Any?, inputName: String): LongArray {
        val rawShape = value as? List<*>
            ?: throw OnnxException(
                "invalid_arguments",
                "input '$inputName'.shape must be a List<int>",
            )
        return rawShape.mapIndexed { index, element ->
            val dimension = when (element) {
                is Int -> element.toLong()
                is Long -> element
                else -> throw OnnxException(
                    "invalid_arguments",
                    "input '$inputName'.shape[$index] must be an integer",
                )
            }
            if (dimension < 0) {
                throw OnnxException(
                    "invalid_arguments",
                    "input '$inputName'.shape[$index] must be a non-negative integer",
                )
            }
            dimension
        }.toLongArray()
    }

    /**
     * Multiplies the element count by the element size, turning overflow into invalid_tensor_data.
     * For example, [1000, 1000] with float64 gives 8,000,000.
     */
    fun byteLength(shape: LongArray, bytesPerElement: Long, inputName: String): Long {
        return try {
            Math.multiplyExact(elementCount(shape, inputName), bytesPerElement)
        } catch (e: ArithmeticException) {
            throw OnnxException(
                "invalid_tensor_data",
                "input '$inputName' tensor is too large",
            )
        }
    }

    /**
     * Starts from 1, so an empty shape counts one element and any zero dimension makes the count
     * 0. For example, [2, 3, 4] gives 24. Negative dimensions are not checked here, because
     * parseShape rejects them first.
     */
    fun elementCount(shape: LongArray, inputName: String): Long {
        var count = 1L
        for (dimension in shape) {
            count = try {
                Math.multiplyExact(count, dimension)
            } catch (e: ArithmeticException) {
                throw OnnxException(
                    "invalid_tensor_data",
                    "input '$inputName' shape is too large",
                )
            }
        }
        return count
    }

    /**
     * Returns the exception rather than throwing it, so callers can use it in a throw expression
     * inside a when branch.
     */
    fun unsupportedTypeError(dataType: String): OnnxException {
        return OnnxException(
            "unsupported_tensor_type",
            "Tensor type '$dataType' is not supported by the Android ONNX Runtime Java binding",
        )
    }

    /**
     * Must list the same names as the branches in createTensor. A name accepted here but missing
     * there would pass the length check and only fail when the tensor is built.
     */
    fun dataTypeSize(dataType: String): Long {
        return when (dataType) {
            "float32",
            "int32" -> 4L
            "float64",
            "int64" -> 8L
            "int16" -> 2L
            "bool",
            "int8",
            "uint8" -> 1L
            else -> throw unsupportedTypeError(dataType)
        }
    }

    /**
     * The reverse of the names createTensor accepts. Any other runtime type, such as a string
     * tensor, throws.
     */
    fun OnnxJavaType.dataTypeName(): String {
        return when (this) {
            OnnxJavaType.FLOAT -> "float32"
            OnnxJavaType.DOUBLE -> "float64"
            OnnxJavaType.INT8 -> "int8"
            OnnxJavaType.UINT8 -> "uint8"
            OnnxJavaType.BOOL -> "bool"
            OnnxJavaType.INT16 -> "int16"
            OnnxJavaType.INT32 -> "int32"
            OnnxJavaType.INT64 -> "int64"
            else -> throw unsupportedTypeError(name.lowercase(Locale.ROOT))
        }
    }

    /**
     * flip sets the position to 0 and the limit to the size. Without it the position would sit at
     * the end, and the typed views would see no elements.
     */
    fun ByteArray.toDirectBuffer(): ByteBuffer {
        return ByteBuffer.allocateDirect(size)
            .order(ByteOrder.LITTLE_ENDIAN)
            .apply {
                put(this@toDirectBuffer)
                flip()
            }
    }

    /**
     * duplicate shares the content but has its own position, so the rewind here does not move the
     * caller's buffer. The copy runs from index 0 to the limit.
     */
    fun ByteBuffer.copyBytes(): ByteArray {
        val source = duplicate()
        source.rewind()
        return ByteArray(source.remaining()).also(source::get)
    }

    /**
     * A heap buffer is used so that array() is available. Writing through the float view fills it
     * in little-endian order, so 3 floats become 12 bytes.
     */
    fun FloatBuffer.toBytes(): ByteArray {
        val source = duplicate()
        source.rewind()
        val bytes = ByteBuffer.allocate(source.remaining() * Float.SIZE_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
        bytes.asFloatBuffer().put(source)
        return bytes.array()
    }

    /**
     * Works like the float version, at 8 bytes per element.
     */
    fun DoubleBuffer.toBytes(): ByteArray {
        val source = duplicate()
        source.rewind()
        val bytes = ByteBuffer.allocate(source.remaining() * Double.SIZE_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
        bytes.asDoubleBuffer().put(source)
        return bytes.array()
    }

    /**
     * Works like the float version, at 4 bytes per element.
     */
    fun IntBuffer.toBytes(): ByteArray {
        val source = duplicate()
        source.rewind()
        val bytes = ByteBuffer.allocate(source.remaining() * Int.SIZE_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
        bytes.asIntBuffer().put(source)
        return bytes.array()
    }

    /**
     * Works like the float version, at 8 bytes per element.
     */
    fun LongBuffer.toBytes(): ByteArray {
        val source = duplicate()
        source.rewind()
        val bytes = ByteBuffer.allocate(source.remaining() * Long.SIZE_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
        bytes.asLongBuffer().put(source)
        return bytes.array()
    }

    /**
     * Works like the float version, at 2 bytes per element, so 5 shorts become 10 bytes.
     */
    fun ShortBuffer.toBytes(): ByteArray {
        val source = duplicate()
        source.rewind()
        val bytes = ByteBuffer.allocate(source.remaining() * Short.SIZE_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
        bytes.asShortBuffer().put(source)
        return bytes.array()
    }
}
