/*
 * Converts data to lowercase hexadecimal text: sha256Hex hashes a string's UTF-8 bytes with
 * SHA-256 into 64 hex characters, and toHex renders any byte array as two characters per byte.
 */
package i

import l.Logger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Hash Util
 */
internal object HashUtils {
    @JvmField
    val LOG: Logger = Logger(HashUtils::class.java)

    @JvmStatic
    fun sha256Hex(input: String): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            val bytes = digest.digest(input.toByteArray())
            val sb = StringBuilder()
            for (b in bytes) {
                sb.append(String.format("%02x", b))
            }
            sb.toString()
        } catch (e: NoSuchAlgorithmException) {
            ""
        }
    }

    @JvmStatic
    fun toHex(array: ByteArray): String {
        val strBuf = StringBuilder()
        for (i in array.indices) {
            // Masking with 0xff turns a negative byte such as -1 into 255, which prints as ff;
            // values up to 0x0F get a leading zero.
            val unsignedByte = array[i].toInt() and 0xff
            if (unsignedByte <= 0x0F) {
                strBuf.append('0')
            }
            strBuf.append(Integer.toHexString(unsignedByte))
        }
        return strBuf.toString()
    }
}
