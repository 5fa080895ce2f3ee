package kz.galriza.voda.core

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class ProfileVaultFileLock {
    /**
     * FileChannel locks are held per process, so the shared ReentrantLock serializes threads here
     * while the file lock excludes other processes.
     */
    fun <T> withExclusiveLock(lockFile: File, block: () -> T): T = PROCESS_LOCK.withLock {
        RandomAccessFile(lockFile, "rw").use { file ->
            file.channel.use { channel -> channel.lock().use { block() } }
        }
    }

    private companion object {
        val PROCESS_LOCK = ReentrantLock(true)
    }
}
