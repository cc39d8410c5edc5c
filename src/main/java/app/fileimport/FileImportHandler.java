/*
 * Accepts files handed over by other apps through VIEW or SEND intents, checks that they look like
 * .kdance files, turns the URI into a readable local path and records that path for later pickup.
 * handleIntent dispatches on the action to handleViewIntent or handleSendIntent, which extract the
 * URI and pass it to handleUri. handleUri checks the type with isSupportedFile, resolves a path
 * with resolveLocalPath (content URIs are copied into the cache by copyToCache) and stores the
 * result with stagePendingFile. The static pendingFilePath is the only shared state, and the
 * Companion methods and the static accessors all read and write that same field.
 */
package app.fileimport;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

/**
 * 处理文件导入的Intent
 */
public final class FileImportHandler {
    
    /**
     * Holds the absolute path of the latest successfully resolved import, or null when nothing is
     * pending; each later successful import overwrites it, and clearPendingFile or
     * setPendingFilePath(null) resets it.
     */
    public static String pendingFilePath = null;

    /**
     * Single instance through which the handler methods are called, for example
     * FileImportHandler.Companion.handleIntent(intent, context).
     */
    public static final Companion Companion = new Companion();
    
    public static final class Companion {
        /**
         * 处理文件导入的Intent
         * @param intent 来自外部应用的Intent
         * @param context 上下文
         * @return 是否成功处理了文件导入
         */
        public final boolean handleIntent(Intent intent, Context context) {
            if (intent == null) {
                Log.w("FileImportHandler", "Intent为空，无法处理文件导入");
                return false;
            }
            
            Log.d("FileImportHandler", "处理文件导入Intent: action=" + intent.getAction() + ", data=" + intent.getData());
            
            // 检查是否是 VIEW 或 SEND 动作
            String action = intent.getAction();
            // Only ACTION_VIEW and ACTION_SEND are routed; a null action or any other action falls
            // through to the warning and returns false.
            if (action != null) {
                switch (action) {
                    case Intent.ACTION_VIEW:
                        return handleViewIntent(intent, context);
                    case Intent.ACTION_SEND:
                        return handleSendIntent(intent, context);
                }
            }
            
            Log.w("FileImportHandler", "不支持的Intent action: " + intent.getAction());
            return false;
        }
        
        /**
         * 处理 VIEW Intent (用户点击文件)
         */
        public final boolean handleViewIntent(Intent intent, Context context) {
            // VIEW carries the file URI in the intent data, while SEND carries it in the
            // EXTRA_STREAM extra.
            Uri uri = intent.getData();
            if (uri == null) {
                Log.w("FileImportHandler", "VIEW Intent中没有数据URI");
                return false;
            }
            
            return handleUri(uri, context);
        }
        
        /**
         * 处理 SEND Intent (分享文件)
         */
        public final boolean handleSendIntent(Intent intent, Context context) {
            // A missing EXTRA_STREAM extra yields null here, which ends the import with false.
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri == null) {
                Log.w("FileImportHandler", "SEND Intent中没有文件流");
                return false;
            }
            
            return handleUri(uri, context);
        }
        
        /**
         * 处理文件URI
         */
        public final boolean handleUri(Uri uri, Context context) {
            // Exceptions thrown during type checking or path resolution are caught below, so
            // callers get true or false rather than an exception.
            try {
                Log.d("FileImportHandler", "处理文件URI: " + uri);
                
                // 检查文件类型
                if (!isSupportedFile(uri, context)) {
                    Log.w("FileImportHandler", "不是有效的.kdance文件: " + uri);
                    return false;
                }
                
                // 获取文件路径
                String filePath = resolveLocalPath(uri, context);
                
                // When resolution fails the pending path is left untouched, so a previously staged
                // file stays pending.
                if (filePath != null) {
                    // 将文件路径保存到静态变量
                    stagePendingFile(filePath);
                    Log.i("FileImportHandler", "文件导入处理成功: " + filePath);
                    return true;
                } else {
                    Log.e("FileImportHandler", "无法获取文件的本地路径");
                    return false;
                }
                
            } catch (Exception e) {
                Log.e("FileImportHandler", "处理文件URI时发生错误", e);
                return false;
            }
        }
        
        /**
         * 检查是否是支持的文件类型
         */
        public final boolean isSupportedFile(Uri uri, Context context) {
            // 获取文件名，检查扩展名
            String fileName = queryDisplayName(uri, context);
            // The extension check lowercases with Locale.ROOT, so a name ending in .KDANCE is
            // accepted without consulting the MIME type.
            if (fileName != null && fileName.toLowerCase(Locale.ROOT).endsWith(".kdance")) {
                return true;
            }
            
            // 检查 MIME 类型
            String mimeType = context.getContentResolver().getType(uri);
            Log.d("FileImportHandler", "文件MIME类型: " + mimeType + ", 文件名: " + fileName);
            
            // 支持的MIME类型
            boolean supportedMime = "application/octet-stream".equals(mimeType) ||
                                   "application/zip".equals(mimeType) ||
                                   (fileName != null && fileName.toLowerCase(Locale.ROOT).endsWith(".kdance"));
            
            // A name without the .kdance ending is still accepted if the provider reports
            // application/octet-stream or application/zip; a null MIME type combined with an
            // unrecognised or unknown name is rejected.
            return supportedMime;
        }
        
        /**
         * 查询文件显示名称
         */
        public final String queryDisplayName(Uri uri, Context context) {
            try {
                String scheme = uri.getScheme();
                // A null scheme is mapped to the empty string so the switch does not throw and the
                // method ends by returning null.
                switch (scheme == null ? "" : scheme) {
                    case "content":
                        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                        if (cursor != null) {
                            try {
                                // Only the first row is read; a missing DISPLAY_NAME column gives
                                // null, and the finally block closes the cursor on every path,
                                // including the early return.
                                if (cursor.moveToFirst()) {
                                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                    return nameIndex >= 0 ? cursor.getString(nameIndex) : null;
                                }
                            } finally {
                                cursor.close();
                            }
                        }
                        break;
                    case "file":
                        // For file URIs no query is made and the name is the last path segment, so
                        // /sdcard/Download/a.kdance gives a.kdance.
                        File file = new File(uri.getPath() != null ? uri.getPath() : "");
                        return file.getName();
                }
            } catch (Exception e) {
                Log.w("FileImportHandler", "获取文件名失败", e);
            }
            return null;
        }
        
        /**
         * 解析文件的本地路径
         */
        public final String resolveLocalPath(Uri uri, Context context) {
            try {
                String scheme = uri.getScheme();
                switch (scheme == null ? "" : scheme) {
                    case "file":
                        // file:// URI，直接返回路径
                        File file = new File(uri.getPath() != null ? uri.getPath() : "");
                        // file URIs are used in place without copying, and only if the file exists
                        // and is readable at this moment.
                        if (file.exists() && file.canRead()) {
                            return file.getAbsolutePath();
                        } else {
                            Log.w("FileImportHandler", "文件不存在或无法读取: " + file.getAbsolutePath());
                            return null;
                        }
                        
                    // A content URI gives access to a stream rather than a filesystem path, so its
                    // bytes are copied to a cache file whose path is returned.
                    case "content":
                        // content:// URI，需要复制到本地缓存目录
                        return copyToCache(uri, context);
                        
                    default:
                        Log.w("FileImportHandler", "不支持的URI scheme: " + uri.getScheme());
                        return null;
                }
            } catch (Exception e) {
                Log.e("FileImportHandler", "获取本地文件路径失败", e);
                return null;
            }
        }
        
        /**
         * 将content:// URI的文件复制到本地缓存
         */
        public final String copyToCache(Uri uri, Context context) {
            try {
                String fileName = queryDisplayName(uri, context);
                if (fileName == null) {
                    // The fallback name embeds the current time in milliseconds, so nameless
                    // imports made at different moments get different cache files.
                    fileName = "imported_" + System.currentTimeMillis() + ".kdance";
                }
                // 只保留文件名部分，防止路径穿越
                fileName = new File(fileName).getName();
                
                // 创建本地文件
                File cacheDir = context.getCacheDir();
                // Because getName kept only the final segment, a display name such as ../x.kdance
                // becomes x.kdance and is written inside cache/imports/; an existing file with the
                // same name there is overwritten.
                File localFile = new File(cacheDir, "imports/" + fileName);
                File parentFile = localFile.getParentFile();
                if (parentFile != null) {
                    // The result of mkdirs is not checked; if the directory is missing, the
                    // FileOutputStream constructor throws and the outer catch returns null.
                    parentFile.mkdirs();
                }
                
                // 复制文件内容
                try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
                    if (inputStream != null) {
                        try (FileOutputStream outputStream = new FileOutputStream(localFile)) {
                            byte[] buffer = new byte[8192];
                            int read;
                            // read returns -1 at end of stream, which ends the loop;
                            // try-with-resources closes both streams before the path is returned.
                            while ((read = inputStream.read(buffer)) >= 0) {
                                outputStream.write(buffer, 0, read);
                            }
                        }
                    } else {
                        Log.e("FileImportHandler", "无法打开输入流: " + uri);
                        return null;
                    }
                }
                
                Log.d("FileImportHandler", "文件复制成功: " + localFile.getAbsolutePath());
                return localFile.getAbsolutePath();
                
            } catch (Exception e) {
                Log.e("FileImportHandler", "复制文件到本地失败", e);
                return null;
            }
        }
        
        /**
         * 设置待导入文件路径
         */
        public final void stagePendingFile(String filePath) {
            // Replaces any earlier staged path without checking or clearing it.
            pendingFilePath = filePath;
            Log.d("FileImportHandler", "设置待导入文件: " + filePath);
        }
        
        /**
         * 获取待导入的文件路径
         */
        public final String getPendingFilePath() {
            return pendingFilePath;
        }
        
        /**
         * 清除待导入文件路径
         */
        public final void clearPendingFile() {
            // The old value is kept only so it can appear in the log message.
            String oldPath = pendingFilePath;
            pendingFilePath = null;
            Log.d("FileImportHandler", "清除待导入文件: " + oldPath);
        }
    }
    
    // Java兼容方法
    public static String readPendingFilePath() {
        // Static accessor returning the same field as Companion.getPendingFilePath.
        return pendingFilePath;
    }
    /**
     * Writes the shared field directly, without the logging done by stagePendingFile and
     * clearPendingFile.
     */
    public static void setPendingFilePath(String value) {
        pendingFilePath = value;
    }
}
