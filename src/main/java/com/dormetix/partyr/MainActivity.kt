package com.dormetix.partyr

import android.os.Bundle
import app.fileimport.FileImportHandler
import com.dormetix.partr.PoseLandmarkerPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(PoseLandmarkerPlugin())
        flutterEngine.plugins.add(HuaweiRemoteConfigPlugin())
        // Typed so that Kotlin reads the Java static field, not the nested class of that name.
        val videoExtractor: PoseVideoExtractor.Companion = PoseVideoExtractor.Companion
        videoExtractor.register(flutterEngine.dartExecutor.binaryMessenger, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A .kdance file opened or shared from another app is staged for the Dart side.
        val fileImport: FileImportHandler.Companion = FileImportHandler.Companion
        fileImport.handleIntent(intent, this)
    }
}
