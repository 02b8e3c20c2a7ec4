package co.rendania.offlinesdk

/** Receives each offline recognition result; chunkId numbers the sentences, a final result closes one. */
interface AsrResultCallback {
    fun onAsrResult(text: String, isFinal: Boolean, chunkId: Int)
}
