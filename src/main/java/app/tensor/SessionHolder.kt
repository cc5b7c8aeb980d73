package app.tensor

import ai.onnxruntime.OrtSession
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.write

/**
 * disposed is only read or changed while sessionLock is held.
 */
class SessionHolder(
    val session: OrtSession,
) {
    val sessionLock: ReentrantReadWriteLock = ReentrantReadWriteLock()
    var disposed: Boolean = false

    /**
     * The write lock waits for running executions, and the flag keeps a concurrent dispose or
     * detach from closing the session twice.
     */
    fun close() {
        sessionLock.write {
            if (!disposed) {
                disposed = true
                session.close()
            }
        }
    }
}
