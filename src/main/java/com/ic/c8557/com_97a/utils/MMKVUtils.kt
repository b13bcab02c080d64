/*
 * Wraps Android SharedPreferences in a singleton that reads and writes typed values by key, using
 * the file named by the optional name argument or else the default file. Every public method
 * except totalSize fetches the preferences through sp(), does one read or edit inside try/catch,
 * logs any failure, and returns false, a default, null or zero instead of throwing. Writes go
 * through apply(), so they return before the data reaches disk; sync() commits on the caller's
 * thread. Types SharedPreferences lacks are encoded: doubles as raw long bits, byte arrays as
 * Base64 strings, and objects, lists and other values as Gson JSON strings.
 */
package com.ic.c8557.com_97a.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.google.gson.Gson

/**
 * SharedPreferences 存储工具类。
 * 统一管理应用内的 KV 存储。
 */
object MMKVUtils {

    private const val TAG = "MMKVUtils"

    /**
     * One Gson instance is shared by putObject, getObject, putList and the fallback branch of
     * putBatch.
     */
    private val gson = Gson()

    // 默认 SharedPreferences 文件名
    private const val DEFAULT_PREF_NAME = "liying_kv"

    // ──────────────────── Keys ────────────────────

    const val AWS_DATE_URL = "AWS_DATE_URL"
    const val CURRENT_URL = "CURRENT_URL"
    const val FIRST_USER = "FIRST_USER"
    const val KC_LANGUAGE = "KC_LANGUAGE"
    const val KC_STYLE = "KC_STYLE"
    const val LOCALHOST_URL = "LOCALHOST_URL"
    const val SCHEME_INFO = "SCHEME_INFO"
    const val SCHEME_INFO_WEB = "SCHEME_INFO_WEB"
    const val SUSPEND_ICON_URL = "SUSPEND_ICON_URL"
    const val SUSPEND_JUMP_URL = "SUSPEND_JUMP_URL"
    const val WEB_USER_ID = "WEB_USER_ID"

    /**
     * 获取 SharedPreferences 实例（每次调用都重新获取）
     */
    private fun sp(name: String? = null): SharedPreferences {
        // A null name and an empty name both fall back to the default file, so they address the
        // same store.
        val prefName = if (name.isNullOrEmpty()) DEFAULT_PREF_NAME else name
        return Utils.getApp().getSharedPreferences(prefName, Context.MODE_PRIVATE)
    }

    // ──────────────────── String ────────────────────

    /**
     * 存储字符串
     */
    fun putString(key: String, value: String, name: String? = null): Boolean {
        return try {
            // apply() updates memory and queues the disk write, so true means the edit was
            // accepted in memory, not that it was persisted.
            sp(name).edit().putString(key, value).apply()
            true
        } catch (e: Exception) {
            LogUtils.e(TAG, "存储字符串失败: key=$key", e)
            false
        }
    }

    /**
     * 读取字符串
     */
    fun getString(key: String, defaultValue: String = "", name: String? = null): String {
        return try {
            // If the key holds a value of another type, getString throws ClassCastException, which
            // the catch below turns into defaultValue. The other typed getters behave the same
            // way.
            sp(name).getString(key, defaultValue) ?: defaultValue
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取字符串失败: key=$key", e)
            defaultValue
        }
    }

    // ──────────────────── Boolean ────────────────────

    fun putBoolean(key: String, value: Boolean, name: String? = null): Boolean {
        return try {
            sp(name).edit().putBoolean(key, value).apply()
            true
        } catch (e: Exception) {
            LogUtils.e(TAG, "存储布尔值失败: key=$key", e)
            false
        }
    }

    fun getBoolean(key: String, default: Boolean = false, name: String? = null): Boolean {
        return try {
            sp(name).getBoolean(key, default)
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取布尔值失败: key=$key", e)
            default
        }
    }

    // ──────────────────── Int ────────────────────

    fun putInt(key: String, value: Int, name: String? = null): Boolean {
        return try {
            sp(name).edit().putInt(key, value).apply()
            true
        } catch (e: Exception) {
            LogUtils.e(TAG, "存储整数失败: key=$key", e)
            false
        }
    }

    fun getInt(key: String, default: Int = 0, name: String? = null): Int {
        return try {
            sp(name).getInt(key, default)
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取整数失败: key=$key", e)
            default
        }
    }

    // ──────────────────── Long ────────────────────

    fun putLong(key: String, value: Long, name: String? = null): Boolean {
        return try {
            sp(name).edit().putLong(key, value).apply()
            true
        } catch (e: Exception) {
            LogUtils.e(TAG, "存储长整数失败: key=$key", e)
            false
        }
    }

    fun getLong(key: String, default: Long = 0L, name: String? = null): Long {
        return try {
            sp(name).getLong(key, default)
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取长整数失败: key=$key", e)
            default
        }
    }

    // ──────────────────── Float ────────────────────

    fun putFloat(key: String, value: Float, name: String? = null): Boolean {
        return try {
            sp(name).edit().putFloat(key, value).apply()
            true
        } catch (e: Exception) {
            LogUtils.e(TAG, "存储浮点数失败: key=$key", e)
            false
        }
    }

    fun getFloat(key: String, default: Float = 0f, name: String? = null): Float {
        return try {
            sp(name).getFloat(key, default)
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取浮点数失败: key=$key", e)
            default
        }
    }

    // ──────────────────── Double ────────────────────

    fun putDouble(key: String, value: Double, name: String? = null): Boolean {
        return try {
            // The double is stored as its exact bit pattern in a long; for example, 1.0 becomes
            // 0x3FF0000000000000. Reading the key with getLong therefore returns these bits, not
            // the number.
            sp(name).edit().putLong(key, java.lang.Double.doubleToRawLongBits(value)).apply()
            true
        } catch (e: Exception) {
            LogUtils.e(TAG, "存储双精度浮点数失败: key=$key", e)
            false
        }
    }

    fun getDouble(key: String, default: Double = 0.0, name: String? = null): Double {
        return try {
            val sp = sp(name)
            // The contains check is needed because absent bits of 0L would decode to 0.0. Without
            // it, a missing key read with default 5.0 would return 0.0 instead of 5.0.
            if (sp.contains(key)) {
                java.lang.Double.longBitsToDouble(sp.getLong(key, 0L))
            } else {
                default
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取双精度浮点数失败: key=$key", e)
            default
        }
    }

    // ──────────────────── ByteArray ────────────────────

    fun putByteArray(key: String, value: ByteArray, name: String? = null): Boolean {
        return try {
            // NO_WRAP keeps the encoded text free of line breaks, and getByteArray decodes with
            // the same flag.
            sp(name).edit().putString(key, Base64.encodeToString(value, Base64.NO_WRAP)).apply()
            true
        } catch (e: Exception) {
            LogUtils.e(TAG, "存储字节数组失败: key=$key", e)
            false
        }
    }

    fun getByteArray(key: String, default: ByteArray? = null, name: String? = null): ByteArray? {
        return try {
            val base64 = sp(name).getString(key, null)
            // An empty string counts as absent, so a stored empty byte array (which encodes to "")
            // reads back as default rather than as an empty array.
            if (base64.isNullOrEmpty()) {
                default
            } else {
                // Malformed Base64 throws IllegalArgumentException, and the catch below turns it
                // into default.
                Base64.decode(base64, Base64.NO_WRAP)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取字节数组失败: key=$key", e)
            default
        }
    }

    // ──────────────────── Object ────────────────────

    /**
     * 存储对象（自动 JSON 序列化）
     */
    fun <T> putObject(key: String, value: T, name: String? = null): Boolean {
        return try {
            val json = gson.toJson(value)
            // putString catches its own storage errors, so the catch in this method only sees
            // serialization failures from Gson.
            putString(key, json, name)
        } catch (e: Exception) {
            LogUtils.e(TAG, "存储对象失败: key=$key", e)
            false
        }
    }

    /**
     * 读取对象（自动 JSON 反序列化）
     */
    fun <T> getObject(key: String, clazz: Class<T>, name: String? = null): T? {
        return try {
            val json = getString(key, "", name)
            // A missing key comes back as "" from getString and maps to null. Malformed JSON, or
            // JSON that does not fit clazz, makes fromJson throw, and the catch returns null.
            if (json.isEmpty()) null else gson.fromJson(json, clazz)
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取对象失败: key=$key", e)
            null
        }
    }

    // ──────────────────── List ────────────────────

    /**
     * 存储列表
     */
    fun <T> putList(key: String, list: List<T>, name: String? = null): Boolean {
        return try {
            // Gson writes the list as a JSON array, and the element type is not stored with it.
            putString(key, gson.toJson(list), name)
        } catch (e: Exception) {
            LogUtils.e(TAG, "存储列表失败: key=$key", e)
            false
        }
    }

    // ──────────────────── 通用操作 ────────────────────

    /**
     * 删除指定 Key
     */
    fun remove(key: String, name: String? = null): Boolean {
        return try {
            sp(name).edit().remove(key).apply()
            true
        } catch (e: Exception) {
            LogUtils.e(TAG, "删除键失败: key=$key", e)
            false
        }
    }

    /**
     * 批量删除 Keys
     */
    fun removeKeys(keys: Array<String>, name: String? = null): Boolean {
        return try {
            // All removals go into one editor that is applied once, so they take effect together.
            // An empty array applies an empty edit and still returns true.
            val editor = sp(name).edit()
            for (key in keys) {
                editor.remove(key)
            }
            editor.apply()
            true
        } catch (e: Exception) {
            LogUtils.e(TAG, "批量删除键失败", e)
            false
        }
    }

    /**
     * 检查 Key 是否存在
     */
    fun containsKey(key: String, name: String? = null): Boolean {
        return try {
            sp(name).contains(key)
        } catch (e: Exception) {
            LogUtils.e(TAG, "检查键失败: key=$key", e)
            false
        }
    }

    /**
     * 获取所有 Keys
     */
    fun getAllKeys(name: String? = null): Array<String>? {
        return try {
            // Calling all loads every entry of the file just to collect its keys, so the cost
            // grows with the size of the file.
            sp(name).all.keys.toTypedArray()
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取所有键失败", e)
            null
        }
    }

    /**
     * 清空所有数据
     */
    fun clearAll(name: String? = null): Boolean {
        return try {
            sp(name).edit().clear().apply()
            true
        } catch (e: Exception) {
            LogUtils.e(TAG, "清空所有数据失败", e)
            false
        }
    }

    /**
     * 同步数据到磁盘（apply() 已异步写入，此方法强制同步）
     */
    fun sync(name: String? = null): Boolean {
        return try {
            // This returns commit()'s own result, so a failed disk write reports false instead of
            // only being logged.
            sp(name).edit().commit()
        } catch (e: Exception) {
            LogUtils.e(TAG, "同步数据到磁盘失败", e)
            false
        }
    }

    /**
     * 获取当前 SharedPreferences 总大小（SP 无此 API，返回 0）
     */
    fun totalSize(name: String? = null): Long {
        return 0L
    }

    /**
     * 获取存储数据总数
     */
    fun count(name: String? = null): Long {
        return try {
            // The count covers entries of every type, including doubles stored as longs and byte
            // arrays stored as strings.
            sp(name).all.size.toLong()
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取数据总数失败", e)
            0L
        }
    }

    /**
     * 批量存储数据
     */
    fun putBatch(data: Map<String, Any>, name: String? = null): Boolean {
        return try {
            val editor = sp(name).edit()
            for ((key, value) in data) {
                // Each branch encodes its value the same way as the matching single-value putter,
                // so a Double written here reads back with getDouble. Any other type, such as a
                // Short or a List, becomes a JSON string; for example, a Short of 5 is stored as
                // "5".
                when (value) {
                    is String -> editor.putString(key, value)
                    is Int -> editor.putInt(key, value)
                    is Long -> editor.putLong(key, value)
                    is Float -> editor.putFloat(key, value)
                    is Double -> editor.putLong(key, java.lang.Double.doubleToRawLongBits(value))
                    is Boolean -> editor.putBoolean(key, value)
                    is ByteArray -> editor.putString(key, Base64.encodeToString(value, Base64.NO_WRAP))
                    else -> editor.putString(key, gson.toJson(value))
                }
            }
            // A single apply() covers the whole map. If encoding throws partway through, apply()
            // is skipped and no entry from the batch is written.
            editor.apply()
            true
        } catch (e: Exception) {
            LogUtils.e(TAG, "批量存储数据失败", e)
            false
        }
    }

}
