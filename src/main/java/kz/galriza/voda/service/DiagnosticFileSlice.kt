package kz.galriza.voda.service

import java.io.File
import java.io.RandomAccessFile

/**
 * Reads at most maxBytes bytes of a file as text: its tail, or its head when fromStart, so a large
 * log never has to be loaded whole.
 */
object DiagnosticFileSlice {
    fun read(file: File, maxBytes: Int, fromStart: Boolean = false): String =
        RandomAccessFile(file, "r").use { raf ->
            val count = minOf(raf.length(), maxBytes.toLong()).toInt()
            val bytes = ByteArray(count)
            raf.seek(if (fromStart) 0L else raf.length() - count)
            raf.readFully(bytes)
            String(bytes, Charsets.UTF_8)
        }
}
