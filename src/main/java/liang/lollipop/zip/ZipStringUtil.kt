/*
 * Compresses a string with GZIP, writes the compressed bytes as text in a Base64-style form that
 * uses base64Table as its symbol set, and reverses both steps. zipString encodes the string as
 * UTF-8, gzips it in memory, then lets encode spell the bytes as '0'/'1' text and map each 6-bit
 * group to a table symbol. unzipString runs decode and then gunzip. Both directions return strings
 * shorter than three characters unchanged.
 */
package liang.lollipop.zip

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigInteger
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

object ZipStringUtil {

    private const val base64Table =
        "ST01234ABUVopDPQklmnEFR56789+/XYjGHIJKefghiyzCZabcLMNOqrstuvwxWd"
    private const val pad = "="

    private fun encode(bytes: ByteArray): String {
        val stringBuilder = StringBuilder()
        var padBits = 0
        var bits = binary(bytes, 2)
        // Zero bits are appended up to a multiple of 24, so the output length is a multiple of
        // four symbols; 4 bytes give 32 bits, padded to 48 with padBits 16.
        while (bits.length % 24 != 0) {
            bits += "0"
            padBits++
        }
        for (i in 0..bits.length - 6 step 6) {
            val group = bits.substring(i, i + 6)
            val index = group.toInt(2)
            // zero groups inside the padding become '='
            if (index == 0 && i >= bits.length - padBits) {
                stringBuilder.append(pad)
            } else {
                stringBuilder.append(base64Table[index])
            }
        }
        return stringBuilder.toString()
    }

    private fun decode(base64str: String): ByteArray {
        var bits = ""
        for (c in base64str) {
            if (c != '=') {
                // The symbol's position in the table is its 6-bit value, and any character that is
                // neither '=' nor a table symbol fails the call.
                val index = base64Table.indexOf(c)
                if (index < 0) {
                    throw IOException("Not a symbol of the alphabet: $c")
                }
                var symbolBits = Integer.toBinaryString(index)
                while (symbolBits.length != 6) {
                    symbolBits = "0$symbolBits"
                }
                bits += symbolBits
            }
        }
        // Leftover zero-fill bits are dropped; 6 symbols plus two '=' give 36 bits, which keep 32
        // bits, that is 4 bytes.
        val byteBits = bits.substring(0, bits.length - bits.length % 8)
        val result = ByteArray(byteBits.length / 8)
        for (index in 0 until byteBits.length / 8) {
            val octet = byteBits.substring(index * 8, index * 8 + 8)
            result[index] = octet.toInt(2).toByte()
        }
        return result
    }

    private fun binary(bytes: ByteArray, radix: Int): String {
        // Signum 1 reads the bytes as one unsigned big-endian number, and its binary text has no
        // leading zeros, so the loop pads it on the left to whole bytes.
        var bit = BigInteger(1, bytes).toString(radix) // 转换为二进制字符串
        while (bit.length % 8 != 0) {
            bit = "0$bit"
        }
        return bit
    }

    @Throws(IOException::class)
    fun zipString(str: String): String {
        if (str.length < 3) {
            return str
        }
        val bytes = str.toByteArray()
        val zipByteArray = zipByteArray(bytes)
        return encode(zipByteArray)
    }

    @Throws(IOException::class)
    fun unzipString(str: String): String {
        if (str.length < 3) {
            return str
        }
        val decodeBase64Str = decode(str)
        val unzipByteArray = unzipByteArray(decodeBase64Str)
        return String(unzipByteArray)
    }


    @Throws(IOException::class)
    private fun zipByteArray(bytes: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        val gzip = GZIPOutputStream(out)
        gzip.write(bytes)
        // finish writes the GZIP trailer before the buffer is read; without it, the output would
        // be incomplete.
        gzip.finish()
        gzip.flush()
        gzip.close()
        val byteArray = out.toByteArray()
        out.close()
        return byteArray
    }

    @Throws(IOException::class)
    private fun unzipByteArray(bytes: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        val input = ByteArrayInputStream(bytes)
        val gunzip = GZIPInputStream(input)
        val buffer = ByteArray(256)
        gunzip.use {
            var count = gunzip.read(buffer)
            // read returns -1 at the end of the stream, and this loop also stops on 0.
            while (count > 0) {
                out.write(buffer, 0, count)
                count = gunzip.read(buffer)
            }
        }
        return out.toByteArray()
    }

}
