package liang.lollipop.zip

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigInteger
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * GZIP-compresses a string and writes the bytes in base64 layout with a custom 64-symbol alphabet,
 * using '=' for padding.
 */
object ZipStringUtil {

    private const val base64Table =
        "ST01234ABUVopDPQklmnEFR56789+/XYjGHIJKefghiyzCZabcLMNOqrstuvwxWd"
    private const val add = "="

    private fun encode(bytesStr: ByteArray): String {
        val stringBuilder = StringBuilder()
        var num2 = 0
        val binaryString = binary(bytesStr, 2)
        var tempString = binaryString
        // Bits are padded to a multiple of 24. For example, 2 bytes are 16 bits plus 8 fill bits,
        // giving three symbols and one '='.
        while (tempString.length % 24 != 0) {
            tempString += "0"
            num2++
        }
        for (i in 0..tempString.length - 6 step 6) {
            val tempStr = tempString.substring(i, i + 6)
            val index = tempStr.toInt(2)
            // zero groups inside the padding become '='
            if (index == 0 && i >= tempString.length - num2) {
                stringBuilder.append(add)
            } else {
                stringBuilder.append(base64Table[index])
            }
        }
        return stringBuilder.toString()
    }

    private fun decode(base64str: String): ByteArray {
        var bast64Str = ""
        for (c in base64str) {
            if (c != '=') {
                val index = base64Table.indexOf(c)
                if (index < 0) {
                    throw IOException("Not a symbol of the alphabet: $c")
                }
                val tempBinaryStr = Integer.toBinaryString(index)
                var realBinaryStr = tempBinaryStr
                while (realBinaryStr.length != 6) {
                    realBinaryStr = "0$realBinaryStr"
                }
                bast64Str += realBinaryStr
            }
        }
        // Trailing bits that do not fill a whole byte are dropped. For example, three symbols are
        // 18 bits, which give 2 bytes.
        val realStr = bast64Str.substring(0, bast64Str.length - bast64Str.length % 8)
        val result = ByteArray(realStr.length / 8)
        for (index in 0 until realStr.length / 8) {
            val key = realStr.substring(index * 8, index * 8 + 8)
            result[index] = key.toInt(2).toByte()
        }
        return result
    }

    private fun binary(bytes: ByteArray, radix: Int): String {
        var bit = BigInteger(1, bytes).toString(radix) // 转换为二进制字符串
        while (bit.length % 8 != 0) {
            bit = "0$bit"
        }
        return bit
    }

    @Throws(IOException::class)
    fun zipString(str: String): String {
        // Strings shorter than 3 chars pass through unchanged, and unzipString does the same.
        if (str.length < 3) {
            return str
        }
        // Kotlin's toByteArray and String(ByteArray) both default to UTF-8.
        val bytesStr = str.toByteArray()
        val zipByteArray = zipByteArray(bytesStr)
        val base64Str = encode(zipByteArray)
        return base64Str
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
        // finish writes the GZIP trailer, which must happen before the buffer is read.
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
        val unzipByteArray = ByteArray(256)
        gunzip.use {
            var count = gunzip.read(unzipByteArray)
            // read returns -1 at end of stream, which ends the loop.
            while (count > 0) {
                out.write(unzipByteArray, 0, count)
                count = gunzip.read(unzipByteArray)
            }
        }
        val byteArray = out.toByteArray()
        return byteArray
    }

}
