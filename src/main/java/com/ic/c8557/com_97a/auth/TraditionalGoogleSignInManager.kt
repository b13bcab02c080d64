/*
 * Wraps the Google Play services GoogleSignIn client in a process-wide singleton. It builds one
 * client from a web client ID and uses it for interactive, account-picker or silent sign-in. The
 * interactive flows store the caller's SignInCallback in currentCallback and launch the sign-in
 * Intent with RC_SIGN_IN. The host Activity must pass its activity results to
 * handleActivityResult, which turns them into success, cancel or error calls and then clears the
 * stored callback. init must succeed first, or every sign-in method reports an error through the
 * callback. Silent sign-in, sign-out and revoke answer straight from their task listeners.
 */
package com.ic.c8557.com_97a.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.blankj.utilcode.util.LogUtils
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.ic.c8557.com_97a.sentry.SentryUtils

/**
 * 传统Google Sign-In管理器
 * 用于支持多账户选择功能
 */
class TraditionalGoogleSignInManager private constructor() {
    
    companion object {
        @Volatile
        private var INSTANCE: TraditionalGoogleSignInManager? = null
        
        fun getInstance(): TraditionalGoogleSignInManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: TraditionalGoogleSignInManager().also { INSTANCE = it }
            }
        }
        
        private const val TAG = "TraditionalGoogleSignIn"
        /**
         * handleActivityResult matches results against this request code, so both signIn paths
         * must launch with it.
         */
        const val RC_SIGN_IN = 9001
    }
    
    private var googleSignInClient: GoogleSignInClient? = null
    /**
     * Set only after the client is built and never reset, so a successful init is final for the
     * life of the process.
     */
    private var isInitialized = false
    /**
     * Holds the caller between launching the Intent and handleActivityResult. Starting a second
     * sign-in before the first result arrives overwrites it, so only the latest caller hears the
     * outcome.
     */
    private var currentCallback: SignInCallback? = null
    
    interface SignInCallback {
        fun onSignInSuccess(account: GoogleSignInAccount)
        fun onSignInError(error: String)
        fun onSignInCancelled()
    }
    
    /**
     * 初始化传统Google Sign-In
     */
    fun init(context: Context, webClientId: String): Boolean {
        return try {
            // A repeated call returns true without rebuilding, so a different webClientId or
            // context passed later is ignored.
            if (isInitialized) {
                return true
            }
            
            // Only the empty string is rejected here; a blank or malformed ID passes and is left
            // to the options builder.
            if (webClientId.isEmpty()) {
                LogUtils.e(TAG, "Web Client ID未配置")
                return false
            }
            
            // 配置Google Sign-In选项
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(webClientId)
                .requestEmail()
                .requestProfile()
                .build()
            
            // 创建GoogleSignInClient
            googleSignInClient = GoogleSignIn.getClient(context, gso)
            // Set after the client is assigned, so an exception while building leaves this false
            // and a later init can retry.
            isInitialized = true
            
            LogUtils.i(TAG, "传统Google Sign-In初始化成功")
            LogUtils.d(TAG, "使用Web Client ID: $webClientId")
            true
        } catch (e: Exception) {
            // Failures are swallowed into a false return; callers must check it, because the
            // sign-in methods will then report "not initialized".
            LogUtils.e(TAG, "初始化失败: ${e.message}")
            false
        }
    }
    
    /**
     * 检查是否已初始化
     */
    fun isInitialized(): Boolean = isInitialized
    
    /**
     * 启动Google登录流程（强制显示账户选择器）
     * 先调用signOut()清除选择状态
     */
    fun signInWithAccountPicker(activity: Activity, webClientId: String, callback: SignInCallback) {
        if (!isInitialized) {
            LogUtils.e(TAG, "Google Sign-In未初始化")
            callback.onSignInError("Google Sign-In未初始化")
            return
        }
        
        val client = googleSignInClient ?: run {
            LogUtils.e(TAG, "GoogleSignInClient为空")
            callback.onSignInError("GoogleSignInClient未配置")
            return
        }
        
        // Stored before the asynchronous sign-out, because the Intent is launched later inside the
        // listener and its result must still find this callback.
        currentCallback = callback
        LogUtils.i(TAG, "启动Google登录流程（强制显示账户选择器）")
        
        // 使用signOut()清除选择状态
        client.signOut().addOnCompleteListener { task ->
            LogUtils.i(TAG, "登出完成: ${task.isSuccessful}")
            
            // 使用传入的webClientId重新创建GoogleSignInClient
            try {
                // The listener runs whether or not sign-out succeeded. The webClientId check
                // happens only after sign-out, so an empty ID is still signed out before the error
                // is reported, and currentCallback stays set in this error path.
                if (webClientId.isNotEmpty()) {
                    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(webClientId)
                        .requestEmail()
                        .requestProfile()
                        .build()
                    
                    // This client exists only to produce the Intent; the googleSignInClient field
                    // is not replaced, so silentSignIn, signOut and revokeAccess keep using the
                    // client built by init.
                    val newClient = GoogleSignIn.getClient(activity, gso)
                    
                    // 启动登录Intent
                    val signInIntent = newClient.signInIntent
                    activity.startActivityForResult(signInIntent, RC_SIGN_IN)
                    
                    LogUtils.i(TAG, "已启动新的登录流程")
                } else {
                    LogUtils.e(TAG, "Web Client ID为空")
                    callback.onSignInError("配置错误")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "重新创建GoogleSignInClient失败: ${e.message}")
                callback.onSignInError("初始化失败: ${e.message}")
            }
        }
    }

    /**
     * 静默登录 - 自动尝试使用上次登录的账户
     */
    fun silentSignIn(context: Context, callback: SignInCallback) {
        if (!isInitialized) {
            LogUtils.e(TAG, "Google Sign-In未初始化")
            callback.onSignInError("Google Sign-In未初始化")
            return
        }
        val client = googleSignInClient ?: run {
            LogUtils.e(TAG, "GoogleSignInClient为空")
            callback.onSignInError("GoogleSignInClient未配置")
            return
        }
        
        LogUtils.i(TAG, "尝试静默登录")
        
        // Unlike the interactive flows, this does not touch currentCallback; the outcome goes
        // straight to the passed callback from the task listener.
        client.silentSignIn()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // task.result is read only after isSuccessful, so it does not throw here; a
                    // null account is still treated as a failure.
                    val account = task.result
                    if (account != null) {
                        LogUtils.i(TAG, "静默登录成功: ${account.email}")
                        callback.onSignInSuccess(account)
                    } else {
                        LogUtils.w(TAG, "静默登录失败: 账户为空")
                        callback.onSignInError("静默登录失败")
                    }
                } else {
                    LogUtils.w(TAG, "静默登录失败: ${task.exception?.message}")
                    callback.onSignInError("静默登录失败: ${task.exception?.message}")
                }
            }
    }

    /**
     * 启动Google登录流程
     */
    fun signIn(activity: Activity, callback: SignInCallback) {
        if (!isInitialized) {
            LogUtils.e(TAG, "Google Sign-In未初始化")
            callback.onSignInError("Google Sign-In未初始化")
            return
        }
        
        val client = googleSignInClient ?: run {
            LogUtils.e(TAG, "GoogleSignInClient为空")
            callback.onSignInError("GoogleSignInClient未配置")
            return
        }
        
        // Overwrites any earlier pending callback, which will then never be called.
        currentCallback = callback
        LogUtils.i(TAG, "启动Google登录流程")
        
        val signInIntent = client.signInIntent
        activity.startActivityForResult(signInIntent, RC_SIGN_IN)
    }
    
    /**
     * 处理登录结果
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // False tells the caller this result belongs to someone else and should be handled
        // elsewhere.
        if (requestCode != RC_SIGN_IN) {
            return false
        }
        
        LogUtils.i(TAG, "处理登录结果: requestCode=$requestCode, resultCode=$resultCode")
        
        val callback = currentCallback
        // Returns true even with no callback, so the result counts as handled and is dropped. This
        // happens, for example, after the callback was already cleared by an earlier result.
        if (callback == null) {
            LogUtils.w(TAG, "回调为空，无法处理结果")
            return true
        }
        
        try {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            // getResult throws ApiException for any failed status, cancellation included, so all
            // status handling happens in the catch below.
            val account = task.getResult(ApiException::class.java)
            
            if (account != null) {
                LogUtils.i(TAG, "登录成功: ${account.email}")
                // Only the first 20 characters of the ID token are logged.
                LogUtils.d(TAG, "ID Token: ${account.idToken?.take(20)}...")
                callback.onSignInSuccess(account)
            } else {
                LogUtils.w(TAG, "登录失败: 账户为空")
                callback.onSignInError("登录失败: 账户为空")
            }
        } catch (e: ApiException) {
            LogUtils.e(TAG, "登录失败: ${e.statusCode} - ${e.message}")

            // When the user backs out of the picker, SIGN_IN_CANCELLED or CANCELED calls
            // onSignInCancelled and nothing goes to Sentry. INTERNAL_ERROR goes to the
            // high-frequency Sentry stage, DEVELOPER_ERROR and unlisted codes go to the domain
            // stage, and NETWORK_ERROR is only logged.
            when (e.statusCode) {
                GoogleSignInStatusCodes.SIGN_IN_CANCELLED,
                CommonStatusCodes.CANCELED -> {
                    LogUtils.w(TAG, "登录取消 statusCode=${e.statusCode}")
                    callback.onSignInCancelled()
                }
                CommonStatusCodes.INTERNAL_ERROR -> {
                    // GMS 内部瞬时错误
                    LogUtils.w(TAG, "GMS 内部瞬时错误 statusCode=8")
                    SentryUtils.reportHighFreqStage(
                        "google_signin_api_error_8",
                        "Google登录 GMS 内部错误 statusCode=8",
                        e = e,
                        phase = SentryUtils.PHASE_AUTH
                    )
                    callback.onSignInError("登录失败，请重试")
                }
                CommonStatusCodes.DEVELOPER_ERROR -> {
                    LogUtils.e(TAG, "开发者错误，请检查配置")
                    SentryUtils.reportDomainStage(
                        "google_signin_developer_error",
                        "Google登录配置错误 DEVELOPER_ERROR(statusCode=10)",
                        e = e,
                        phase = SentryUtils.PHASE_AUTH
                    )
                    callback.onSignInError("配置错误，请联系开发者")
                }
                CommonStatusCodes.NETWORK_ERROR -> {
                    LogUtils.e(TAG, "网络错误")
                    callback.onSignInError("网络错误，请检查网络连接")
                }
                else -> {
                    // The event name carries the code, so statusCode 5 is reported as
                    // google_signin_api_error_5.
                    SentryUtils.reportDomainStage(
                        "google_signin_api_error_${e.statusCode}",
                        "Google登录失败 statusCode=${e.statusCode}",
                        e = e,
                        phase = SentryUtils.PHASE_AUTH
                    )
                    callback.onSignInError("登录失败: ${e.message}")
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "处理登录结果异常: ${e.message}")
            // Catches anything other than ApiException raised while reading the result Intent; it
            // is reported to Sentry as a plain exception.
            SentryUtils.captureException(e, "Google登录结果处理异常")
            callback.onSignInError("登录异常: ${e.message}")
        } finally {
            // Runs on every path after a matching result, so each stored callback is called at
            // most once.
            currentCallback = null
        }
        
        return true
    }
    
    /**
     * 获取当前账户
     */
    fun getCurrentAccount(context: Context): GoogleSignInAccount? {
        // Reads the last signed-in account from GoogleSignIn directly, so it works without init
        // and without the client.
        return GoogleSignIn.getLastSignedInAccount(context)
    }
    
    /**
     * 获取所有账户（仅包含当前账户）
     */
    fun getAllAccounts(context: Context): List<GoogleSignInAccount> {
        val currentAccount = getCurrentAccount(context)
        // The list holds at most one account.
        return if (currentAccount != null) listOf(currentAccount) else emptyList()
    }
    
    /**
     * 登出
     */
    fun signOut(context: Context, onComplete: (() -> Unit)? = null) {
        // With no client, onComplete is still called at once, so callers waiting on it never hang.
        val client = googleSignInClient ?: run {
            LogUtils.w(TAG, "GoogleSignInClient为空，无法登出")
            onComplete?.invoke()
            return
        }
        
        LogUtils.i(TAG, "执行登出操作")
        client.signOut()
            .addOnCompleteListener { _ ->
                LogUtils.i(TAG, "登出完成")
                // The task outcome is ignored; onComplete runs after a failed sign-out as well.
                onComplete?.invoke()
            }
    }
    
    /**
     * 撤销访问权限
     */
    fun revokeAccess(context: Context, onComplete: (() -> Unit)? = null) {
        val client = googleSignInClient ?: run {
            LogUtils.w(TAG, "GoogleSignInClient为空，无法撤销访问权限")
            onComplete?.invoke()
            return
        }
        
        LogUtils.i(TAG, "撤销访问权限")
        // As with signOut, onComplete runs when the task completes, whether or not revocation
        // succeeded.
        client.revokeAccess()
            .addOnCompleteListener { _ ->
                LogUtils.i(TAG, "撤销访问权限完成")
                onComplete?.invoke()
            }
    }
}
