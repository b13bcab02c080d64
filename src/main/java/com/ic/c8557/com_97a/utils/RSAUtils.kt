/*
 * RSA-encrypts UTF-8 text to Base64 and decrypts it back, splitting data into blocks that fit the
 * key. Both directions feed runBlocks, which runs doFinal on each slice and joins the outputs.
 */
package com.ic.c8557.com_97a.utils

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.interfaces.RSAKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

/**
 * RSA 加解密（PKCS#1 v1.5 填充，按密钥长度分段）
 * 私钥为 PKCS#8、公钥为 X.509，均为 Base64 文本；密文为 Base64。
 */
object RSAUtils {

    private const val TRANSFORMATION = "RSA/ECB/PKCS1Padding"
    // PKCS#1 v1.5 填充占用 11 字节
    private const val PADDING_SIZE = 11

    fun decrypt(privateKeyBase64: String, cipherText: String): String {
        val key = KeyFactory.getInstance("RSA")
            .generatePrivate(PKCS8EncodedKeySpec(Base64.decode(privateKeyBase64, Base64.DEFAULT)))
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key)
        // The modulus size is rounded up to bytes. A 2048-bit key gives (2048 + 7) / 8 = 256, the
        // size of each ciphertext block.
        val blockSize = ((key as RSAKey).modulus.bitLength() + 7) / 8
        val plain = runBlocks(cipher, Base64.decode(cipherText, Base64.DEFAULT), blockSize)
        return String(plain, Charsets.UTF_8)
    }

    fun encrypt(publicKeyBase64: String, plainText: String): String {
        val key = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.decode(publicKeyBase64, Base64.DEFAULT)))
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // Each input block leaves room for the padding: 256 - 11 = 245 bytes for a 2048-bit key.
        // So 600 bytes of text become blocks of 245, 245 and 110, which give 768 bytes of
        // ciphertext.
        val blockSize = ((key as RSAKey).modulus.bitLength() + 7) / 8 - PADDING_SIZE
        val encrypted = runBlocks(cipher, plainText.toByteArray(Charsets.UTF_8), blockSize)
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    /**
     * Empty data skips the loop and returns no bytes. doFinal resets the cipher, so the same
     * instance serves every block.
     */
    private fun runBlocks(cipher: Cipher, data: ByteArray, blockSize: Int): ByteArray {
        val out = ByteArrayOutputStream()
        var offset = 0
        while (offset < data.size) {
            val length = minOf(blockSize, data.size - offset)
            out.write(cipher.doFinal(data, offset, length))
            offset += length
        }
        return out.toByteArray()
    }
}
