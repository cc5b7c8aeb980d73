package app.tensor

import ai.onnxruntime.OrtSession
import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * disposed is only read or changed while sessionLock is held.
 */
class SessionHolder(
    val session: OrtSession,
) {
    val sessionLock: ReentrantReadWriteLock = ReentrantReadWriteLock()
    var disposed: Boolean = false
}
