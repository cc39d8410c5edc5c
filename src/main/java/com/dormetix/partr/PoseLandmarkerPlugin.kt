/*
 * Connects a Flutter method channel to a MediaPipe pose landmarker that runs in live-stream mode.
 * Calls arrive on the platform thread, which checks the arguments, answers each call at once with
 * null and hands the pixel work to one background HandlerThread. A volatile busy flag drops any
 * frame that arrives while an earlier one is still being converted. The worker repacks YUV planes
 * into NV21, or RGBA into ARGB, then rotates and mirrors the bitmap to match the display and
 * submits it with detectAsync. Results come back through the landmarker's listener, are smoothed
 * if enabled, and are pushed to Dart as onResult on the main looper.
 */
package com.dormetix.partr

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Display
import android.view.Surface
import app.garvevan.PoseSmoother
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarkerResult
import com.dormetix.partyr.YuvConverter
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * PoseLandmarkerPlugin 类用于处理姿态检测相关的MethodCall。
 * 
 * 该类实现了Flutter插件的接口,提供了姿态检测的功能,包括初始化姿态检测器、图像帧检测、
 * 启用GPU加速等。
 *
 * 主要功能:
 * - 初始化MediaPipe姿态检测器
 * - 处理图像帧进行姿态检测
 * - 支持GPU加速
 * - 姿态数据平滑处理
 * - 检测结果返回给Flutter层
 *
 * @property context Android应用上下文
 * @property activity 关联的Android Activity
 * @property channel Flutter方法通道
 * @property poseLandmarker 姿态检测器实例
 * @property enableSmoothing 是否启用数据平滑处理
 * @property useGpu 是否使用GPU加速
 */
class PoseLandmarkerPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
    companion object {
        const val TAG = "PoseLandmarker"
        /**
         * Dart must open a channel with this same name, because onAttachedToEngine registers the
         * handler under it.
         */
        const val CHANNEL_NAME = "pose_landmarker_plugin"
    }

    private lateinit var context: Context
    private var activity: Activity? = null
    private lateinit var channel: MethodChannel

    /**
     * Replaced by initialize and enableGpu. While it is null, both detect paths answer null and
     * queue no work.
     */
    var poseLandmarker: PoseLandmarker? = null
    /**
     * Kept from the last initialize so enableGpu can rebuild with the same pose count; it stays 1
     * if enableGpu runs first.
     */
    private var currentMaxPoses = 1
    
    private var enableSmoothing: Boolean = false
    private var smoothingService: PoseSmoother? = null
    private var workerThread: HandlerThread? = null
    private var workerHandler: Handler? = null
    /**
     * Raised on the platform thread before a task is posted and cleared in that task's finally
     * block, so new frames are dropped rather than queued while it is set; volatile so the
     * platform thread sees the worker's reset.
     */
    @Volatile private var isProcessingFrame = false
    /**
     * Together with isWarmingUp, this limits warmUpLandmarker to one dummy inference per
     * landmarker; initialize clears it and releaseWorker clears both.
     */
    @Volatile private var hasWarmedUp = false
    @Volatile private var isWarmingUp = false
    /**
     * Picks the delegate that initialize builds with; only enableGpu sets it true, and its failure
     * path sets it back to false.
     */
    private var useGpu: Boolean = false
    
    /**
     * Throttle state for saveImageToGallery: a save is skipped until SAVE_INTERVAL ms have passed
     * since the last one that succeeded.
     */
    var lastSaveTime = 0L
    val SAVE_INTERVAL = 10000L

    /**
     * 插件与Flutter引擎关联时的回调。
     *
     * 初始化插件的基本配置,创建方法通道并启动工作线程。
     *
     * @param binding Flutter插件绑定对象,包含Flutter引擎的绑定信息
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Log.i(TAG, "插件开始初始化")
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)
        context = binding.applicationContext
        // Started here so the first frame finds a running looper; later callers use ensureWorker
        // to restart it if it has stopped.
        ensureWorker()
        Log.i(TAG, "插件初始化完成")
    }

    /**
     * 插件与Flutter引擎分离时的回调。
     *
     * 清理资源,释放姿态检测器和工作线程。
     *
     * @param binding Flutter插件绑定对象
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Log.i(TAG, "插件开始释放资源")
        channel.setMethodCallHandler(null)
        poseLandmarker?.close()
        // quitSafely lets frame tasks that are already due finish before the looper stops.
        releaseWorker()
        Log.i(TAG, "插件资源释放完成")
    }

    /**
     * 插件与Activity关联时的回调。
     *
     * @param binding Activity插件绑定对象,包含Activity的绑定信息
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // getDeviceOrientation reads the display from this activity. While it is null that call
        // throws, both detect paths catch the error and answer null, so frames are dropped between
        // detach and reattach.
        activity = binding.activity
    }

    /**
     * 插件与Activity分离时的回调。
     */
    override fun onDetachedFromActivity() {
        activity = null
    }

    /**
     * 处理配置更改时的插件与Activity分离的回调。
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    /**
     * 处理配置更改时的插件与Activity重新关联的回调。
     *
     * @param binding Activity插件绑定对象
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * Flutter方法调用的入口。
     *
     * 根据不同的方法名分发到对应的处理函数:
     * - initialize: 初始化姿态检测器
     * - detect: 检测YUV格式的图像帧
     * - detectRGBA: 检测RGBA格式的图像帧
     * - enableGpu: 启用GPU加速
     *
     * @param call Flutter方法调用对象,包含方法名和参数
     * @param result Flutter方法结果回调
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "initialize" -> initialize(call, result)
            "detect" -> detect(call, result)
            "detectRGBA" -> detectRGBA(call, result)
            "enableGpu" -> enableGpu(result)
            else -> {
                Log.w(TAG, "未实现的方法: ${call.method}")
                result.notImplemented()
            }
        }
    }

    /**
     * 初始化姿态检测器。
     *
     * 创建MediaPipe姿态检测器实例,配置最大检测人数、GPU加速、平滑处理等参数。
     *
     * @param call Flutter方法调用对象,包含initialize方法的参数
     * @param result Flutter方法结果回调
     */
    fun initialize(call: MethodCall, result: Result) {
        try {
            Log.i(TAG, "开始初始化姿态检测器")
            // A missing maxPoses falls back to 1.
            val maxPoses = call.argument<Int>("maxPoses") ?: 1
            currentMaxPoses = maxPoses
            enableSmoothing = call.argument<Boolean>("enableSmoothing") ?: false

            // The old instance is closed and cleared first. If building the new one throws,
            // poseLandmarker stays null, and detect then drops frames instead of using a closed
            // instance. The close runs on the worker, after any frame it is still detecting.
            poseLandmarker?.let { old -> workerHandler?.post { old.close() } ?: old.close() }
            poseLandmarker = null
            // A new smoother is made on every initialize, so smoothing state does not carry over
            // from the previous landmarker.
            smoothingService = PoseSmoother(enableSmoothing, maxPoses, 33, 0f, 0, 24, null)

            // Uses the delegate chosen by an earlier enableGpu. If this throws, for example when
            // the model asset cannot be copied, the catch below replies with an error and
            // poseLandmarker stays null.
            poseLandmarker = buildLandmarker(maxPoses, if (useGpu) Delegate.GPU else Delegate.CPU)

            hasWarmedUp = false
            // This raises isProcessingFrame, so camera frames are dropped until the dummy
            // inference has run; the success reply below does not wait for it.
            warmUpLandmarker()
            Log.i(TAG, "姿态检测器初始化成功,最大检测人数: $maxPoses, 使用GPU: $useGpu, 平滑处理: $enableSmoothing")
            result.success(null)
        } catch (e: Exception) {
            val error = "姿态检测器初始化失败: ${e.message}"
            Log.e(TAG, error, e)
            result.error("INITIALIZE_ERROR", error, null)
        }
    }

    /**
     * Takes one camera frame as three YUV planes and answers the Dart call at once with null; any
     * pose arrives later through handleResult. Every rejection path (no detector, missing
     * argument, wrong plane count, busy worker) also answers null, so the caller cannot tell a
     * dropped frame from a queued one.
     */
    fun detect(call: MethodCall, result: Result) {
        // Records whether a reply was already sent, so the outer catch never answers the same call
        // twice.
        var resultPosted = false
        try {
            if (poseLandmarker == null) {
                Log.w(TAG, "检测器未初始化，丢弃帧")
                result.success(null)
                return
            }

            val width = call.argument<Int>("width") ?: run {
                Log.e(TAG, "缺少图像宽度参数"); result.success(null); return
            }
            val height = call.argument<Int>("height") ?: run {
                Log.e(TAG, "缺少图像高度参数"); result.success(null); return
            }
            val planes = call.argument<List<Map<String, Any>>>("planes") ?: run {
                Log.e(TAG, "缺少图像平面数据"); result.success(null); return
            }
            if (planes.size != 3) {
                Log.e(TAG, "图像平面数据格式错误,需要 3 个平面(Y/U/V),实际收到 ${planes.size} 个平面")
                result.success(null); return
            }
            val sensorOrientation = call.argument<Int>("sensorOrientation") ?: run {
                Log.e(TAG, "缺少传感器方向参数"); result.success(null); return
            }
            val isFront = call.argument<Boolean>("isFront") ?: run {
                Log.e(TAG, "缺少相机朝向参数"); result.success(null); return
            }
            val requestedTargetWidth = call.argument<Int>("targetWidth") ?: 0

            // Downscaling applies only to a target strictly between 0 and the source width. For
            // width 1280, a target of 480 is kept, while 0, a negative value or 1280 and above
            // give 0, meaning native resolution.
            val effectiveTargetWidth = if (requestedTargetWidth in 1 until width) requestedTargetWidth else 0

            // Read here, before posting, so the worker uses the rotation at the moment the frame
            // arrived; it throws when no activity is attached.
            val deviceOrientation = getDeviceOrientation()

            if (isProcessingFrame) { result.success(null); return }
            ensureWorker()
            val handler = workerHandler
            if (handler == null) { result.success(null); return }
            // The reply goes out before the work is posted, and the busy flag is raised on this
            // thread so that the next call sees it.
            result.success(null)
            resultPosted = true
            isProcessingFrame = true

            handler.post {
                try {
                    // 平面参数提取：各平面的字节数据、行跨度与 U 平面的像素跨度
                    val yPlane = planes[0]
                    val uPlane = planes[1]
                    val vPlane = planes[2]

                    // These casts throw if a plane lacks a key or holds another type; the worker's
                    // catch logs the error and the frame is dropped.
                    val yBytes = yPlane["bytes"] as ByteArray
                    val uBytes = uPlane["bytes"] as ByteArray
                    val vBytes = vPlane["bytes"] as ByteArray
                    val yRowStride = yPlane["bytesPerRow"] as Int
                    val uRowStride = uPlane["bytesPerRow"] as Int
                    // The U plane's row and pixel strides are used to walk both chroma planes.
                    val uPixelStride = uPlane["bytesPerPixel"] as Int

                    // 1. 打包 NV21 [Y][VUVU...]（移除行内 padding）
                    val frameSize = width * height
                    // NV21 holds a full Y plane plus one VU pair per 2x2 block, so it needs
                    // width*height*3/2 bytes; 640x480 gives 307200 + 153600 = 460800.
                    val nv21 = ByteArray(frameSize * 3 / 2)
                    var offset = 0
                    for (row in 0 until height) {
                        // Copying width bytes from each row start skips the padding that
                        // yRowStride adds past the visible width.
                        System.arraycopy(yBytes, row * yRowStride, nv21, offset, width)
                        offset += width
                    }
                    val uvWidth = width / 2
                    val uvHeight = height / 2
                    var nv21Idx = frameSize
                    var uIdx = 0
                    var vIdx = 0
                    for (row in 0 until uvHeight) {
                        for (col in 0 until uvWidth) {
                            // V is written first in each pair, the order convertYUVToRGB reads
                            // back.
                            nv21[nv21Idx++] = vBytes[vIdx]
                            nv21[nv21Idx++] = uBytes[uIdx]
                            uIdx += uPixelStride
                            vIdx += uPixelStride
                        }
                        // After a row, the indexes are uvWidth*pixelStride bytes in, and the
                        // remainder up to the row stride moves them to the next row. With width
                        // 640, pixel stride 1 and row stride 352, 320 bytes are used and 32 are
                        // skipped.
                        val uPad = uRowStride - uvWidth * uPixelStride
                        uIdx += uPad
                        vIdx += uPad
                    }

                    // 2. 计算推理 bitmap 尺寸（高度取偶数，最小为 2）
                    val safeW: Int
                    val safeH: Int
                    if (effectiveTargetWidth > 0) {
                        // Height scales by the same factor as width and is then rounded down to
                        // even: 1280x720 at width 480 gives 270, and a computed 271 would become
                        // 270.
                        var targetHeight = height * effectiveTargetWidth / width
                        if (targetHeight % 2 != 0) targetHeight--
                        safeW = effectiveTargetWidth
                        // When the scaled height comes out 0 (for example, a target of 1 on a
                        // 1280x720 frame), it is forced to 2 so createBitmap never gets a zero
                        // height.
                        safeH = if (targetHeight > 0) targetHeight else 2
                    } else {
                        safeW = width
                        safeH = height
                    }

                    // 3. 在 native 内完成 YUV→(缩放)→RGBA
                    //    targetWidth>0 时先尝试缩放转换，失败再用原生分辨率路径。
                    //    产出的 RGBA 尺寸不匹配时回退到下方的纯 Kotlin 转换。
                    val rgba: ByteArray? = if (effectiveTargetWidth > 0) {
                        YuvConverter.INSTANCE.nv21ToRgbaScaled(nv21, width, height, effectiveTargetWidth)
                            ?: YuvConverter.INSTANCE.nv21ToRgba(nv21, width, height)
                    } else {
                        YuvConverter.INSTANCE.nv21ToRgba(nv21, width, height)
                    }

                    val finalImage: MPImage
                    // copyPixelsFromBuffer needs exactly safeW*safeH*4 bytes. A buffer of any
                    // other length, such as a full-resolution one when downscaling was asked for,
                    // goes to the branch below.
                    if (rgba != null && rgba.size == safeW * safeH * 4) {
                        val inputBitmap = Bitmap.createBitmap(safeW, safeH, Bitmap.Config.ARGB_8888)
                        // ARGB_8888 pixels are laid out in memory as R, G, B, A bytes, so the RGBA
                        // buffer is copied in without reordering.
                        inputBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgba))
                        val transformBitmap = transformBitmap(inputBitmap, sensorOrientation, deviceOrientation, isFront)
                        finalImage = BitmapImageBuilder(transformBitmap).build()
                    } else {
                        // 兜底：原生转换无结果或尺寸不匹配时，纯 Kotlin 按原分辨率转换
                        val inputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        val pixels = IntArray(width * height)
                        // This path ignores the target width, so inference gets the
                        // full-resolution image.
                        convertYUVToRGB(nv21, width, height, pixels)
                        inputBitmap.setPixels(pixels, 0, width, 0, 0, width, height)
                        val transformBitmap = transformBitmap(inputBitmap, sensorOrientation, deviceOrientation, isFront)
                        finalImage = BitmapImageBuilder(transformBitmap).build()
                    }

                    // Live-stream mode needs timestamps that rise from call to call. The result
                    // arrives through the listener set in buildLandmarker, and this reads whatever
                    // landmarker is current when the task runs, possibly null.
                    poseLandmarker?.detectAsync(finalImage, System.currentTimeMillis())
                } catch (e: Exception) {
                    Log.e(TAG, "后台处理图像失败", e)
                } finally {
                    // Cleared even after a failure; otherwise every later frame would be dropped.
                    isProcessingFrame = false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "图像检测失败: ${e.message}", e)
            if (!resultPosted) {
                try { result.success(null) } catch (_: Exception) {}
            }
        }
    }

    /**
     * 检测 RGBA 格式的图像帧。
     *
     * imageData 长度须为 width * height * 4。
     */
    fun detectRGBA(call: MethodCall, result: Result) {
        var resultPosted = false
        try {
            if (poseLandmarker == null) {
                Log.w(TAG, "检测器未初始化，丢弃RGBA帧")
                result.success(null)
                return
            }

            val width = call.argument<Int>("width") ?: run {
                Log.e(TAG, "缺少图像宽度参数")
                result.success(null)
                return
            }
            val height = call.argument<Int>("height") ?: run {
                Log.e(TAG, "缺少图像高度参数")
                result.success(null)
                return
            }
            val imageData = call.argument<ByteArray>("imageData") ?: run {
                Log.e(TAG, "缺少RGBA图像数据")
                result.success(null)
                return
            }

            // For example, 640x480 needs 1228800 bytes; a buffer of any other size is rejected
            // before a bitmap is made.
            val expectedSize = width * height * 4
            if (imageData.size != expectedSize) {
                Log.e(TAG, "RGBA数据大小不符合预期: 实际 ${imageData.size} 字节, 预期 $expectedSize 字节")
                result.success(null)
                return
            }

            // Unlike detect, a missing orientation or facing defaults to 0 and the rear camera
            // instead of rejecting the frame.
            val sensorOrientation = call.argument<Int>("sensorOrientation") ?: 0
            val isFront = call.argument<Boolean>("isFront") ?: false
            val deviceOrientation = getDeviceOrientation()

            if (isProcessingFrame) {
                result.success(null)
                return
            }
            ensureWorker()
            val handler = workerHandler
            if (handler == null) {
                result.success(null)
                return
            }

            result.success(null)
            resultPosted = true
            isProcessingFrame = true

            handler.post {
                try {
                    val inputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    // 直接从RGBA字节数组转换为像素数组
                    val pixels = IntArray(width * height)
                    // RGBA转ARGB(Android Bitmap需要的格式)
                    convertRGBAToARGB(imageData, pixels, width * height)
                    inputBitmap.setPixels(pixels, 0, width, 0, 0, width, height)
                    val transformBitmap = transformBitmap(inputBitmap, sensorOrientation, deviceOrientation, isFront)
                    val finalImage = BitmapImageBuilder(transformBitmap).build()
                    poseLandmarker?.detectAsync(finalImage, System.currentTimeMillis())
                } catch (e: Exception) {
                    Log.e(TAG, "处理RGBA帧失败", e)
                } finally {
                    isProcessingFrame = false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "RGBA图像检测失败: ${e.message}", e)
            if (!resultPosted) {
                try { result.success(null) } catch (_: Exception) {}
            }
        }
    }

    /**
     * Called from the listener registered in buildLandmarker. Without smoothing, each pose becomes
     * a list of maps with x, y, z, visibility and presence, where a missing visibility or presence
     * becomes 0, and a frame with no poses still sends an empty list. The channel call is posted
     * to the main looper because method channel calls must run on the platform thread.
     */
    fun handleResult(result: PoseLandmarkerResult) {
        try {
            val convertedResult: List<List<Map<String, Any>>> = if (enableSmoothing && smoothingService != null) {
                smoothingService!!.smoothLandmarks(result.landmarks())
            } else {
                result.landmarks().map { landmarks: List<NormalizedLandmark> ->
                    landmarks.map { landmark: NormalizedLandmark ->
                        mapOf<String, Any>(
                            "x" to landmark.x(),
                            "y" to landmark.y(),
                            "z" to landmark.z(),
                            "visibility" to landmark.visibility().orElse(0f),
                            "presence" to landmark.presence().orElse(0f)
                        )
                    }
                }
            }
            Handler(android.os.Looper.getMainLooper()).post {
                channel.invokeMethod("onResult", convertedResult)
            }
        } catch (e: Exception) {
            Log.e(TAG, "处理检测结果失败", e)
        }
    }

    /**
     * Converts the display's rotation constant to degrees, treating a missing display as 0; it
     * throws when no activity is attached.
     */
    private fun getDeviceOrientation(): Int {
        val currentActivity = activity ?: throw IllegalStateException("Activity not available")
        val display: Display? = currentActivity.display
        return when (display?.rotation ?: Surface.ROTATION_0) {
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
    }

    /**
     * 启用 GPU 加速。
     *
     * 如果当前未使用 GPU 或实例不存在，先关闭现有实例再以 GPU 模式重建；
     * 重建失败时回退为 CPU 模式。
     */
    private fun enableGpu(result: Result) {
        try {
            if (useGpu && poseLandmarker != null) {
                Log.i(TAG, "GPU 已启用且实例存在，直接返回")
                result.success(true)
                return
            }
            // The old instance is handed off the same way as in initialize, so it is closed on the
            // worker after any frame still using it.
            poseLandmarker?.let { old -> workerHandler?.post { old.close() } ?: old.close() }
            poseLandmarker = null
            poseLandmarker = buildLandmarker(currentMaxPoses, Delegate.GPU)
            // Set only after the GPU build succeeds, so a later initialize also uses the GPU.
            useGpu = true
            Log.i(TAG, "GPU 加速已启用")
            result.success(true)
        } catch (e: Exception) {
            Log.w(TAG, "GPU 加速启用失败，回退 CPU: ${e.message}")
            // The fallback builds a CPU instance. If that also fails, only a log entry is written,
            // and Dart receives false in both cases.
            useGpu = false
            try {
                poseLandmarker?.close()
                poseLandmarker = buildLandmarker(currentMaxPoses, Delegate.CPU)
            } catch (cpuEx: Exception) {
                Log.e(TAG, "GPU 启用失败后回退 CPU 也失败: ${cpuEx.message}", cpuEx)
            }
            result.success(false)
        }
    }

    /**
     * Each call copies the model asset to the cache if needed and creates a live-stream landmarker
     * that reports at most maxPoses people and forwards every result to handleResult.
     */
    private fun buildLandmarker(maxPoses: Int, delegate: Delegate): PoseLandmarker {
        val modelPath = copyAssetToCache(context, "pose_landmarker_lite.task")
        val baseOptions = BaseOptions.builder()
            .setDelegate(delegate)
            .setModelAssetPath(modelPath)
            .build()
        val options = PoseLandmarker.PoseLandmarkerOptions.builder()
            .setBaseOptions(baseOptions)
            .setRunningMode(RunningMode.LIVE_STREAM)
            .setNumPoses(maxPoses)
            .setResultListener { result, _ -> handleResult(result) }
            .build()
        return PoseLandmarker.createFromOptions(context, options)
    }

    /**
     * Queues one inference on a blank 2x2 bitmap so the first camera frame is not the first call
     * into a new landmarker. Any result it yields goes through handleResult like a real one.
     */
    private fun warmUpLandmarker() {
        if (poseLandmarker == null || hasWarmedUp || isWarmingUp) return
        ensureWorker()
        val handler = workerHandler ?: return
        isWarmingUp = true
        isProcessingFrame = true
        handler.post {
            try {
                val dummy = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
                val mpImg = BitmapImageBuilder(dummy).build()
                poseLandmarker?.detectAsync(mpImg, System.currentTimeMillis())
                Log.i(TAG, "模型预热完成")
            } catch (e: Exception) {
                Log.w(TAG, "模型预热失败: ${e.message}")
            } finally {
                // Set even on failure, so a failed warm-up is not retried until the next
                // initialize.
                hasWarmedUp = true
                isWarmingUp = false
                isProcessingFrame = false
            }
        }
    }


    /**
     * The landmarker is given a file path, so the bundled asset is copied into cacheDir. An
     * existing copy is reused when its length equals the asset's and is overwritten otherwise; any
     * failure is logged and rethrown to the builder's caller.
     */
    private fun copyAssetToCache(context: Context, assetFileName: String): String {
        try {
            val cacheFile = File(context.cacheDir, assetFileName)
            if (cacheFile.exists()) {
                val assetLength = context.assets.openFd(assetFileName).use { it.length }
                if (cacheFile.length() == assetLength) return cacheFile.absolutePath
            }
            context.assets.open(assetFileName).use { input -> FileOutputStream(cacheFile).use { output -> input.copyTo(output) } }
            return cacheFile.absolutePath
        } catch (e: Exception) {
            Log.e(TAG, "复制模型文件到缓存失败", e)
            throw e
        }
    }

    /**
     * Rotates the frame upright, mirrors it for the front camera and returns a new filtered
     * bitmap. For the back camera, rotation is sensor minus device: sensor 90 gives 90 in portrait
     * and 0 at device 90. For the front camera it is -(sensor + device) mod 360: sensor 270 gives
     * 90 in portrait and 0 at device 90.
     */
    fun transformBitmap(bitmap: Bitmap, sensorOrientation: Int, deviceOrientation: Int, isFront: Boolean): Bitmap = try {
        val matrix = Matrix()
        val deviceRotation = when (deviceOrientation) { 90 -> 90; 180 -> 180; 270 -> 270; else -> 0 }
        val finalRotation = if (isFront) {
            (360 - ((sensorOrientation + deviceRotation) % 360)) % 360
        } else {
            (sensorOrientation - deviceRotation + 360) % 360
        }.toFloat()
        matrix.postRotate(finalRotation)
        // The mirror is applied after the rotation, so it acts on the rotated axes: a vertical
        // flip at 0 and 180, a horizontal one at 90 and 270.
        if (isFront) {
            when (deviceOrientation) {
                0 -> matrix.postScale(1f, -1f)
                90 -> matrix.postScale(-1f, 1f)
                180 -> matrix.postScale(1f, -1f)
                270 -> matrix.postScale(-1f, 1f)
            }
        }
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    } catch (e: Exception) { Log.e(TAG, "旋转或翻转失败", e); throw e }

    /**
     * Starts a new worker only when none is alive. Every task is posted to this one looper, so
     * tasks run one at a time and in order.
     */
    private fun ensureWorker() {
        if (workerThread?.isAlive == true && workerHandler != null) return
        workerThread = HandlerThread("PoseLandmarkerWorker").apply { start() }
        workerHandler = Handler(workerThread!!.looper)
    }

    /**
     * Also resets the frame and warm-up flags, so a worker started later does not inherit a busy
     * flag from a task that never ran.
     */
    private fun releaseWorker() {
        try { workerThread?.quitSafely() } catch (_: Exception) {} finally {
            workerThread = null; workerHandler = null; isProcessingFrame = false; isWarmingUp = false; hasWarmedUp = false
        }
    }

    /**
     * Packs each 4-byte RGBA pixel into one ARGB int for setPixels; the bytes FF 00 80 40 become
     * 0x40FF0080.
     */
    private fun convertRGBAToARGB(rgba: ByteArray, argb: IntArray, size: Int) {
        try {
            for (i in 0 until size) {
                val rgbaIndex = i * 4
                val r = rgba[rgbaIndex].toInt() and 0xFF
                val g = rgba[rgbaIndex + 1].toInt() and 0xFF
                val b = rgba[rgbaIndex + 2].toInt() and 0xFF
                val a = rgba[rgbaIndex + 3].toInt() and 0xFF
                argb[i] = (a shl 24) or (r shl 16) or (g shl 8) or b
            }
        } catch (e: Exception) { Log.e(TAG, "RGBA转ARGB失败", e); throw e }
    }

    /**
     * For each pixel it reads Y and the VU pair shared by its 2x2 block, then applies full-range
     * BT.601 coefficients and clamps to 0..255. Chroma rows are width bytes apart, so with width
     * 640 the pixel at row 3, column 5 reads V at frameSize + 1*640 + 2*2 = frameSize + 644. Alpha
     * is always opaque.
     */
    fun convertYUVToRGB(input: ByteArray, width: Int, height: Int, output: IntArray) {
        val frameSize = width * height
        for (i in 0 until frameSize) {
            try {
                val y = input[i].toInt() and 0xFF
                // NV21 色度为 VU 交错
                val vIndex = frameSize + (i / width / 2) * width + (i % width / 2) * 2
                val uIndex = frameSize + (i / width / 2) * width + (i % width / 2) * 2 + 1
                val v = input[vIndex].toInt() and 0xFF
                val u = input[uIndex].toInt() and 0xFF
                val r = (y + 1.402f * (v - 128)).toInt().coerceIn(0, 255)
                val g = (y - 0.344f * (u - 128) - 0.714f * (v - 128)).toInt().coerceIn(0, 255)
                val b = (y + 1.772f * (u - 128)).toInt().coerceIn(0, 255)
                output[i] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            } catch (e: Exception) { Log.e(TAG, "YUV420转RGB失败", e); throw e }
        }
    }

    /**
     * 将图片以 JPEG 保存到应用外部图片目录下的 poses 文件夹，
     * 距上次保存不足 SAVE_INTERVAL 毫秒时跳过。
     */
    fun saveImageToGallery(bitmap: Bitmap, originalWidth: Int, originalHeight: Int, context: Context) {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastSaveTime < SAVE_INTERVAL) return
        try {
            // The name combines a timestamp to the second with the given dimensions.
            // getExternalFilesDir is app-specific storage, so writing there needs no storage
            // permission.
            val filename = "POSE_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())}_${originalWidth}_${originalHeight}.jpg"
            val poseDir = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "poses")
            if (!poseDir.exists()) { poseDir.mkdirs() }
            val file = File(poseDir, filename)
            // A failed write is only logged and leaves lastSaveTime unchanged, so the next call
            // tries again at once.
            FileOutputStream(file).use { out -> bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out); out.flush() }
            Log.i(TAG, "图片已保存: ${file.absolutePath}")
            lastSaveTime = currentTime
        } catch (e: Exception) { Log.e(TAG, "保存图片失败", e) }
    }
}
