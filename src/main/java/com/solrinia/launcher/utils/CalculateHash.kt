/*
 * Computes file checksums. The Adler-32 path hashes any file and returns -1 if the file is missing
 * or unreadable. The CRC-32 path hashes the app's own installed APK as unpadded lowercase hex and
 * lets IOException propagate. getLastModified only prints a file's modification time to standard
 * output.
 */
package com.solrinia.launcher.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.Adler32
import java.util.zip.CRC32
import java.util.zip.CheckedInputStream

object CalculateHash {
    /** Функция для вычисления хэш-суммы конкретного файла. */
    fun calculateAdler32Hash(file: File): Long = try {
        val adler = Adler32()
        val buffer = ByteArray(4096)
        // CheckedInputStream feeds every byte it reads into adler, so the empty loop only needs to
        // drain the file 4096 bytes at a time.
        FileInputStream(file).use { fis ->
            CheckedInputStream(fis, adler).use { cis ->
                while (cis.read(buffer) != -1) {
                }
            }
        }
        // The Adler-32 value is unsigned 32-bit, from 0 to 0xFFFFFFFF, so -1 cannot be a real
        // checksum.
        adler.value
    } catch (e: FileNotFoundException) {
        // FileNotFoundException is an IOException, so this handler must stay before the general
        // one to get its own log message.
        Log.e("FileCheckService", "Файл не найден: " + file.path, e)
        -1
    } catch (e: IOException) {
        Log.e("FileCheckService", "Ошибка чтения файла: " + file.path, e)
        -1
    }

    /** Хеш CRC32. */
    @Throws(IOException::class)
    private fun calculateCRC32Hash(file: File): String {
        val crc = CRC32()
        FileInputStream(file).use { fis ->
            val buffer = ByteArray(1024)
            var bytesRead: Int
            while ((fis.read(buffer).also { bytesRead = it }) != -1) {
                // Only the bytesRead bytes just read are fed in, so a short final read adds no
                // stale buffer bytes.
                crc.update(buffer, 0, bytesRead)
            }
        }
        // The hex is not zero-padded, so a CRC of 0x0000ABCD comes out as "abcd", not eight
        // digits.
        return java.lang.Long.toHexString(crc.value)
    }

    @Throws(IOException::class)
    fun getApkCRC32Hash(context: Context): String {
        // packageCodePath is the path to this app's installed APK file.
        val apkPath = context.packageCodePath
        val apkFile = File(apkPath)
        return calculateCRC32Hash(apkFile)
    }

    fun getLastModified(fileName: String) {
        val file = File(fileName)
        // lastModified() returns 0 for a missing file, which prints as the epoch in the local time
        // zone.
        val lastModified = file.lastModified()
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        println("Last modified: ${dateFormat.format(Date(lastModified))}")
    }
}
