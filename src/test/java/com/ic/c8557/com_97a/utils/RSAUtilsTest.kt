/*
 * Checks that RSAUtils.decrypt reverses RSAUtils.encrypt for a freshly generated key pair when the
 * text needs more than one RSA block.
 */
package com.ic.c8557.com_97a.utils

import android.util.Base64
import java.security.KeyPairGenerator
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RSAUtilsTest {

    @Test
    fun decryptsWhatTheMatchingPublicKeyEncryptedBlockByBlock() {
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair()
        // The public key is Base64 without line breaks and the private key with them, so the test
        // also expects both forms to be accepted.
        val publicKey = Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP)
        val privateKey = Base64.encodeToString(pair.private.encoded, Base64.DEFAULT)
        val text = "https://127.0.0.1/,https://127.0.0.2/,https://127.0.0.3/".repeat(4) // 228 bytes: two blocks
        val cipherText = RSAUtils.encrypt(publicKey, text)
        // A 1024-bit key gives 128-byte cipher blocks, so 256 bytes means the text was split into
        // two blocks.
        assertEquals(256, Base64.decode(cipherText, Base64.DEFAULT).size)
        assertEquals(text, RSAUtils.decrypt(privateKey, cipherText))
    }
}
