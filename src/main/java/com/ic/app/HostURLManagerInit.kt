/*
 * Resets host verification state, then picks a working host. A cached host list is tried by
 * verifying only its first entry, and when that fails or no cache exists, initFullScan takes over.
 * The application context is kept only through a weak reference. Any failure other than
 * cancellation falls back to the host list from the webUrl string resource.
 */
package com.ic.app

import android.content.Context
import com.blankj.utilcode.util.LogUtils
import com.ic.c8557.com_97a.sentry.SentryUtils
import com.ic.c8557.com_97a.utils.MMKVUtils
import java.lang.ref.WeakReference

    suspend fun HostURLManager.Companion.init(context: Context) {
        // 重置校验状态
        val applicationContext = context.applicationContext
        val cachedUrl = MMKVUtils.getString(MMKVUtils.CURRENT_URL)
        // Context, verified flag and wait time are reset together under the class monitor before
        // any check starts.
        synchronized(HostURLManager::class.java) {
            instance.contextRef = WeakReference(applicationContext)
            isVerify = false
            currentWaitTime = null
        }

        verifyStartMs = System.currentTimeMillis()
        try {
            // 缓存校验：首项健康则跳过全量扫描
            if (cachedUrl.isNotEmpty()) {
                hosts = parseAndTrimHosts(cachedUrl)
                // Only the first entry is checked, so a cache of three hosts costs one request
                // when the first passes.
                val preferredDomain = hosts?.keys?.firstOrNull()
                val preferredFullUrl = preferredDomain?.let { hosts?.get(it) }
                if (preferredDomain != null && preferredFullUrl != null) {
                    val singleEntryMap = mapOf(preferredDomain to preferredFullUrl)
                    if (verifyHostMap(singleEntryMap)) {
                        LogUtils.d("HostURLManager", "缓存首项健康，跳过全量扫描")
                        reportVerifySuccess("cache")
                        return
                    } else {
                        LogUtils.w("HostURLManager", "缓存首项不健康，进入全量扫描+兜底链")
                    }
                }
            }

            // 全量扫描：缓存 + 内置域名（webUrl），再 OSS 与劫持验证兜底
            initFullScan(context)
        } catch (e: Exception) {
            // Rethrowing cancellation lets the calling coroutine stop instead of falling back to
            // defaults.
            if (e is kotlinx.coroutines.CancellationException) throw e
            LogUtils.e("HostURLManager", "初始化异常，使用默认配置", e)
            SentryUtils.reportDomainStage("init", "域名校验初始化异常，使用默认配置", e)
            synchronized(HostURLManager::class.java) {
                val defaultUrl = context.getString(R.string.webUrl)
                val parsedUrl = decodeUrlIfNeeded(defaultUrl)
                hosts = parseAndTrimHosts(parsedUrl)
                hosts?.keys?.firstOrNull()?.let { name ->
                    if (currentHost == null) {
                        currentHost = name
                        LogUtils.w("HostURLManager", "初始化异常兜底，使用首项: $name")
                    } else {
                        LogUtils.w("HostURLManager", "初始化异常，保留已有 currentHost: $currentHost")
                    }
                }
            }
        }
    }
