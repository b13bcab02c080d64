/*
 * Joins the private-key segments held by App and SecureDnsResolver into one string, and checks
 * whether a Base64 string parses as an RSA key, so callers can test the joined key before relying
 * on it.
 */
package com.ic.c8557.com_97a.utils

import android.util.Base64
import com.ic.app.App
import com.ic.c8557.com_97a.dns.SecureDnsResolver
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/**
 * 密钥管理：拼接代码中持有的私钥片段（App 的第 4 段、SecureDnsResolver 的第 5 段）。
 * 缺失的片段不补造；拼出的密钥不完整时 validateKeyIntegrity 为 false，调用方按其降级逻辑处理。
 */
object SecureKeyManager {

    fun getObfuscatedPrivateKey(): String =
        App.getPrivateKeySegment() + SecureDnsResolver.getPrivateKeySegment()

    /** 代码中没有公钥片段 */
    fun getObfuscatedPublicKey(): String = ""

    /** 能解析为 RSA 公钥（X.509）或私钥（PKCS#8）才算完整 */
    fun validateKeyIntegrity(key: String): Boolean {
        if (key.isBlank()) return false
        val bytes = try {
            // Malformed Base64 throws IllegalArgumentException here, which counts as a key that is
            // not whole.
            Base64.decode(key, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            return false
        }
        val factory = KeyFactory.getInstance("RSA")
        // The public form is tried first; || skips the private parse when the public one succeeds.
        return runCatching { factory.generatePublic(X509EncodedKeySpec(bytes)) }.isSuccess ||
            runCatching { factory.generatePrivate(PKCS8EncodedKeySpec(bytes)) }.isSuccess
    }
}
