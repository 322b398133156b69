package ma.gerox.pos

/**
 * Carries what the full-screen NativeScannerActivity reads to the MainActivity that opened it.
 */
object NativeScannerEvents {
    @Volatile private var onCode: ((String) -> Unit)? = null
    @Volatile private var onClosed: (() -> Unit)? = null

    fun setOnCode(callback: ((String) -> Unit)?) { onCode = callback }

    fun setOnClosed(callback: (() -> Unit)?) { onClosed = callback }

    fun emitCode(code: String) { onCode?.invoke(code) }

    fun emitClosed() { onClosed?.invoke() }
}
