/*
 * Exception that carries the code, message and optional details sent back to Dart as a channel
 * error.
 */
package app.tensor

class OnnxException(
    val code: String,
    override val message: String,
    val details: Any? = null,
) : Exception(message)
