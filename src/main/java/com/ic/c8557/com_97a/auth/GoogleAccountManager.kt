/*
 * Keeps a list of signed-in Google accounts in MMKV, newest first, through one lazily created
 * instance. saveAccount reads the stored array, drops matching entries, puts the new one at index
 * 0 and writes the whole list back. The two static helpers compare records by email or by id.
 */
package com.ic.c8557.com_97a.auth

import android.content.Context
import com.blankj.utilcode.util.LogUtils
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.ic.c8557.com_97a.utils.FunctionDispatcher
import com.ic.c8557.com_97a.utils.MMKVUtils

/**
 * Google账号管理器
 * 保存登录过的 Google 账号（MMKVUtils 中的 JSON 列表，最近登录的在最前）
 */
class GoogleAccountManager private constructor() {

    /**
     * 本地保存的账号信息
     */
    data class AccountInfo(
        val id: String = "",
        val email: String = "",
        val displayName: String = "",
        val photoUrl: String = ""
    )

    companion object {
        private const val TAG = "GoogleAccountManager"
        private const val KEY_ACCOUNTS = "google_accounts"

        @Volatile
        private var INSTANCE: GoogleAccountManager? = null

        fun getInstance(context: Context): GoogleAccountManager {
            // Double-checked locking: the volatile read skips the lock once the instance is set,
            // and the second check inside synchronized stops two threads from both creating one.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: GoogleAccountManager().also { INSTANCE = it }
            }
        }

        /**
         * 邮箱是否属于该账号（忽略大小写，空邮箱不匹配）
         */
        @JvmStatic
        fun matchesAccount(email: String, info: AccountInfo): Boolean {
            // An empty email never matches, even against a record whose email is also empty.
            return email.isNotEmpty() && email.equals(info.email, ignoreCase = true)
        }

        /**
         * 两条记录是否为同一 Google 账号（id 相同）
         */
        @JvmStatic
        fun isSameAccount(a: AccountInfo, b: AccountInfo): Boolean {
            return a.id.isNotEmpty() && a.id == b.id
        }
    }

    /**
     * 保存登录成功的账号：同 id 或同邮箱的旧记录被替换，新记录放在最前
     */
    fun saveAccount(account: GoogleSignInAccount) {
        val info = AccountInfo(
            id = account.id.orEmpty(),
            email = account.email.orEmpty(),
            displayName = account.displayName.orEmpty(),
            photoUrl = account.photoUrl?.toString().orEmpty()
        )
        // When nothing is stored this yields an empty list, so the first save ends with one entry.
        val accounts = MMKVUtils.getObject(KEY_ACCOUNTS, Array<AccountInfo>::class.java)
            ?.toMutableList() ?: mutableListOf()
        val sameId = FunctionDispatcher(info, 6)
        val sameEmail = FunctionDispatcher(info.email, 5)
        // Any record for which either dispatcher returns true is dropped, and a null result keeps
        // it. With stored [A, B, C] and B dropped, the list becomes [new, A, C].
        accounts.removeAll { sameId(it) == true || sameEmail(it) == true }
        accounts.add(0, info)
        MMKVUtils.putList(KEY_ACCOUNTS, accounts)
        LogUtils.d(TAG, "保存Google账号: ${info.email}, 共 ${accounts.size} 个")
    }
}
