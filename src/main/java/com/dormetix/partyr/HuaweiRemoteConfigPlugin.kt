/*
 * Bridges a Flutter method channel to the Huawei AppGallery Connect remote configuration SDK.
 * onMethodCall routes each channel method name to a private handler, which reads or changes the
 * shared agConnectConfig field and answers the Dart caller through its Result, often later from an
 * asynchronous fetch listener. "initialize" has to run first: it creates the config, applies the
 * bundled XML defaults and fetches remote values. Until then the typed reads return the caller's
 * default and most other calls answer CONFIG_NULL. Handlers turn exceptions into error codes or,
 * for the typed reads, into the default value.
 */
package com.dormetix.partyr

import android.content.Context
import android.util.Log
import com.huawei.agconnect.remoteconfig.AGConnectConfig
import com.huawei.agconnect.remoteconfig.AGConnectConfig.SOURCE
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * The lateinit channel and context are set in onAttachedToEngine, so that callback has to run
 * before any other member touches them.
 */
class HuaweiRemoteConfigPlugin: FlutterPlugin, MethodCallHandler {
    
    companion object {
        private const val TAG = "HuaweiRemoteConfig"
        /**
         * The Dart side has to open a MethodChannel with this exact name, or its calls never reach
         * onMethodCall.
         */
        private const val CHANNEL = "huawei_remote_config"
        private const val DEBUG_LOG_ENABLED = true
    }
    
    private lateinit var channel : MethodChannel
    private lateinit var context: Context
    /**
     * Stays null until "initialize". Reads then fall back to the caller's default, and the
     * attribute, refresh and debug calls answer CONFIG_NULL.
     */
    private var agConnectConfig: AGConnectConfig? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    /**
     * Each branch reads its arguments and delegates. A missing "key" arrives as null and the
     * handler rejects it with INVALID_KEY. A missing defaultValue becomes false, "" or 0, so a
     * Dart call without one still gets a typed answer.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "initialize" -> initialize(result)
            "getBoolValue" -> {
                val key = call.argument<String>("key")
                val defaultValue = call.argument<Boolean>("defaultValue") ?: false
                getBoolValue(key, defaultValue, result)
            }
            "getStringValue" -> {
                val key = call.argument<String>("key")
                val defaultValue = call.argument<String>("defaultValue") ?: ""
                getStringValue(key, defaultValue, result)
            }
            "getIntValue" -> {
                val key = call.argument<String>("key")
                val defaultValue = call.argument<Int>("defaultValue") ?: 0
                getIntValue(key, defaultValue, result)
            }
            "setCustomAttributes" -> {
                // A missing map arrives as null, and setCustomAttributes rejects it before it
                // checks the config.
                val attributes = call.argument<Map<String, String>>("attributes")
                setCustomAttributes(attributes, result)
            }
            "getCustomAttributes" -> getCustomAttributes(result)
            "fetchAndActivate" -> fetchAndActivate(result)
            "forceRefreshFromRemote" -> forceRefreshFromRemote(result)
            "clearCache" -> clearCache(result)
            "debugSingleConfig" -> {
                val key = call.argument<String>("key")
                debugSingleConfig(key, result)
            }
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Removing the handler stops the channel from delivering calls to this instance after the
        // engine lets go of it.
        channel.setMethodCallHandler(null)
    }

    /**
     * 初始化华为远程配置
     */
    private fun initialize(result: Result) {
        // The Result is answered later from a fetch listener, not before this method returns. Both
        // listeners report true, so Dart sees INIT_ERROR only when getInstance, applyDefault or
        // the fetch call throws synchronously.
        try {
            agConnectConfig = AGConnectConfig.getInstance()
            
            // 首先应用本地默认配置（兜底方案）
            agConnectConfig?.applyDefault(R.xml.remote_config)
            
            // 立即获取远程配置
            agConnectConfig?.fetch(0)
                ?.addOnSuccessListener { configValues ->
                    agConnectConfig?.apply(configValues)
                    // The fetched values are applied before success is sent, so reads issued after
                    // the Dart future completes already see them.
                    logD("✅ 华为远程配置初始化成功")
                    logAllConfigSources()
                    result.success(true)
                }
                ?.addOnFailureListener { exception ->
                    logE("❌ 获取远程配置失败", exception)
                    // 远程获取失败时仍以本地默认配置继续
                    logD("🔄 使用默认配置继续运行")
                    logAllConfigSources()
                    // The defaults from applyDefault stay active, which is why a failed fetch
                    // still reports true.
                    result.success(true)
                }
        } catch (e: Exception) {
            logE("❌ 华为远程配置初始化异常", e)
            result.error("INIT_ERROR", "初始化华为远程配置失败: ${e.message}", null)
        }
    }

    /**
     * 获取布尔配置值
     */
    private fun getBoolValue(key: String?, defaultValue: Boolean, result: Result) {
        if (key == null) {
            result.error("INVALID_KEY", "配置键不能为空", null)
            return
        }

        try {
            // If the config is null, value falls back to defaultValue and source is null, giving
            // sourceCode -1. For example, calling getBoolValue("x", true) before initialize
            // answers true.
            val value = agConnectConfig?.getValueAsBoolean(key) ?: defaultValue
            val source = agConnectConfig?.getSource(key)
            // This maps the SDK source to an integer used only in the log: REMOTE is 1, DEFAULT is
            // 0, and anything else, including null, is -1.
            val sourceCode = when (source) {
                SOURCE.REMOTE -> 1  // 远程配置
                SOURCE.DEFAULT -> 0 // 默认值
                else -> -1          // 其他来源
            }
            
            logD("📋 获取布尔配置详情:")
            logD("  - 配置键: $key")
            logD("  - 获取值: $value")
            logD("  - 默认值: $defaultValue")
            logD("  - 配置源: $sourceCode (0=默认值, 1=远程配置)")
            
            result.success(value)
        } catch (e: Exception) {
            logE("❌ 获取布尔配置失败 [$key]", e)
            // A failed lookup answers with the caller's default instead of an error, so Dart reads
            // never fail once a key is given.
            result.success(defaultValue)
        }
    }

    /**
     * 获取字符串配置值
     */
    private fun getStringValue(key: String?, defaultValue: String, result: Result) {
        if (key == null) {
            result.error("INVALID_KEY", "配置键不能为空", null)
            return
        }

        try {
            val value = agConnectConfig?.getValueAsString(key) ?: defaultValue
            logD("📋 获取字符串配置 [$key]: $value")
            result.success(value)
        } catch (e: Exception) {
            logE("❌ 获取字符串配置失败 [$key]", e)
            result.success(defaultValue)
        }
    }

    /**
     * 获取整数配置值
     */
    private fun getIntValue(key: String?, defaultValue: Int, result: Result) {
        if (key == null) {
            result.error("INVALID_KEY", "配置键不能为空", null)
            return
        }

        try {
            // The SDK value is a Long, and toInt keeps only its low 32 bits. For example,
            // 4294967297 becomes 1.
            val value = agConnectConfig?.getValueAsLong(key)?.toInt() ?: defaultValue
            logD("📋 获取整数配置 [$key]: $value")
            result.success(value)
        } catch (e: Exception) {
            logE("❌ 获取整数配置失败 [$key]", e)
            result.success(defaultValue)
        }
    }

    /**
     * 设置自定义用户属性
     */
    private fun setCustomAttributes(attributes: Map<String, String>?, result: Result) {
        // This check comes first, so a null map yields INVALID_ATTRIBUTES even before initialize.
        if (attributes == null) {
            result.error("INVALID_ATTRIBUTES", "自定义属性不能为空", null)
            return
        }

        try {
            val config = agConnectConfig
            if (config == null) {
                result.error("CONFIG_NULL", "远程配置未初始化", null)
                return
            }
            config.setCustomAttributes(attributes)
            logD("✅ 设置自定义属性成功:")
            attributes.forEach { (key, value) ->
                logD("  - $key: $value")
            }
            result.success(true)
        } catch (e: Exception) {
            logE("❌ 设置自定义属性失败", e)
            result.error("SET_ATTRIBUTES_ERROR", "设置自定义属性失败: ${e.message}", null)
        }
    }

    /**
     * 获取自定义属性
     */
    private fun getCustomAttributes(result: Result) {
        try {
            val config = agConnectConfig
            if (config == null) {
                result.error("CONFIG_NULL", "远程配置未初始化", null)
                return
            }
            // The map goes to Dart through the standard codec, and an empty map is returned as it
            // is.
            val attributes = config.getCustomAttributes()
            logD("📋 获取自定义属性:")
            if (attributes.isEmpty()) {
                logD("  - 暂无设置的自定义属性")
            } else {
                attributes.forEach { (key, value) ->
                    logD("  - $key: $value")
                }
            }
            result.success(attributes)
        } catch (e: Exception) {
            logE("❌ 获取自定义属性失败", e)
            result.error("GET_ATTRIBUTES_ERROR", "获取自定义属性失败: ${e.message}", null)
        }
    }

    /**
     * 从远程获取最新配置并自动激活
     */
    private fun fetchAndActivate(result: Result) {
        try {
            logD("🔄 获取并激活远程配置（正常模式）")
            
            if (agConnectConfig == null) {
                result.error("CONFIG_NULL", "远程配置未初始化", null)
                return
            }
            // This issues the same fetch(0) and apply as forceRefreshFromRemote. The two differ
            // only in their logs and error codes. Unlike initialize, a failed fetch is reported as
            // FETCH_ERROR, and apply is not called, so the values already active stay in place.
            agConnectConfig?.fetch(0)
                ?.addOnSuccessListener { configValues ->
                    agConnectConfig?.apply(configValues)
                    logD("✅ 远程配置刷新成功")
                    logAllConfigSources()
                    result.success(true)
                }
                ?.addOnFailureListener { exception ->
                    logE("❌ 刷新远程配置失败", exception)
                    logW("⚠️ 将继续使用本地缓存配置")
                    result.error("FETCH_ERROR", "刷新远程配置失败: ${exception.message}", null)
                }
        } catch (e: Exception) {
            logE("❌ 刷新远程配置异常", e)
            result.error("FETCH_ERROR", "刷新远程配置异常: ${e.message}", null)
        }
    }
    
    /**
     * Unlike getBoolValue, this answers CONFIG_NULL when the config is null instead of a default,
     * and it returns the source to Dart. For example, a remote true for "k" answers a four-entry
     * map with key "k", value true and source 1.
     */
    private fun debugSingleConfig(key: String?, result: Result) {
        if (key == null) {
            result.error("INVALID_KEY", "配置键不能为空", null)
            return
        }
        
        try {
            val config = agConnectConfig
            if (config == null) {
                result.error("CONFIG_NULL", "远程配置未初始化", null)
                return
            }
            val value = config.getValueAsBoolean(key)
            val source = config.getSource(key)
            val sourceDesc = when(source) {
                SOURCE.REMOTE -> "远程配置"
                SOURCE.DEFAULT -> "默认值"
                else -> "未知(-1)"
            }
            
            val debugInfo = mapOf(
                "key" to key,
                "value" to value,
                "source" to when(source) {
                    SOURCE.REMOTE -> 1
                    SOURCE.DEFAULT -> 0
                    else -> -1
                },
                "source_description" to sourceDesc
            )
            
            logD("🔍 配置调试信息: $debugInfo")
            result.success(debugInfo)
        } catch (e: Exception) {
            logE("❌ 调试配置项异常", e)
            result.error("DEBUG_ERROR", "调试失败: ${e.message}", null)
        }
    }
    
    /**
     * 强制从远程获取配置并激活
     */
    private fun forceRefreshFromRemote(result: Result) {
        try {
            logD("🔄 强制从远程获取配置（完全忽略缓存）")
            
            if (agConnectConfig == null) {
                result.error("CONFIG_NULL", "远程配置未初始化", null)
                return
            }
            // The failure listener answers FORCE_FETCH_ERROR, while the active values stay as they
            // were.
            agConnectConfig?.fetch(0)
                ?.addOnSuccessListener { configValues ->
                    agConnectConfig?.apply(configValues)
                    logD("✅ 强制远程配置获取成功（已忽略所有缓存）")
                    logAllConfigSources()
                    result.success(true)
                }
                ?.addOnFailureListener { exception ->
                    logE("❌ 强制远程配置获取失败", exception)
                    logW("⚠️ 如果是网络问题，请检查网络连接")
                    result.error("FORCE_FETCH_ERROR", "强制获取失败: ${exception.message}", null)
                }
        } catch (e: Exception) {
            logE("❌ 强制远程配置获取异常", e)
            result.error("FORCE_FETCH_ERROR", "强制获取异常: ${e.message}", null)
        }
    }
    
    /**
     * 重新设置自定义属性并从远程重新获取配置
     */
    private fun clearCache(result: Result) {
        try {
            logD("🧹 开始清除华为远程配置本地缓存...")
            
            // The return inside run exits clearCache itself, so the error is the only answer when
            // the config is null.
            val config = agConnectConfig ?: run {
                result.error("CONFIG_NULL", "远程配置未初始化", null)
                return
            }
            
            // 获取当前的自定义属性并重新设置
            val currentAttributes = config.getCustomAttributes().toMap()
            logD("📋 当前自定义属性: $currentAttributes")
            
            if (currentAttributes.isNotEmpty()) {
                config.setCustomAttributes(currentAttributes)
                logD("🔄 重新设置自定义属性")
            }
            
            // 强制立即从远程重新获取配置
            config.fetch(0)
                .addOnSuccessListener { configValues ->
                    config.apply(configValues)
                    logD("✅ 强制从远程获取配置成功，缓存已刷新")
                    logAllConfigSources()
                    result.success(true)
                }
                .addOnFailureListener { exception ->
                    logE("❌ 清除缓存失败", exception)
                    result.error("CLEAR_CACHE_ERROR", "清除缓存失败: ${exception.message}", null)
                }
        } catch (e: Exception) {
            logE("❌ 清除缓存异常", e)
            result.error("CLEAR_CACHE_ERROR", "清除缓存异常: ${e.message}", null)
        }
    }
    
    /**
     * 打印所有配置源信息，用于调试
     */
    private fun logAllConfigSources() {
        // Everything is caught here so that a logging problem cannot stop the success listeners
        // that call this from answering their Result.
        try {
            logD("📊 === 所有配置源信息 ===")
            
            // Only the keys listed here are printed. Right now that is a single key.
            val keysToCheck = listOf(
                "show_feedback_banner"
            )
            
            keysToCheck.forEach { key ->
                val source = agConnectConfig?.getSource(key)
                val value = agConnectConfig?.getValueAsBoolean(key)
                val stringValue = agConnectConfig?.getValueAsString(key)
                
                logD("  $key: $value (原始值: $stringValue, 源: $source)")
            }
            
            logD("📊 ========================")
        } catch (e: Exception) {
            logE("❌ 打印配置源信息失败", e)
        }
    }
    
    // ========== 日志工具方法 ==========
    
    private fun logD(message: String) {
        Log.d(TAG, message)
    }
    
    /**
     * The throwable is optional, so callers without an exception can log with just a message.
     */
    private fun logE(message: String, throwable: Throwable? = null) {
        Log.e(TAG, message, throwable)
    }
    
    private fun logW(message: String) {
        Log.w(TAG, message)
    }
    
    private fun logI(message: String) {
        Log.i(TAG, message)
    }
}
