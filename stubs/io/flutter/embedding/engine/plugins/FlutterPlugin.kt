// Stand-in for the Flutter engine, which no registry reached here serves: only what OnnxPlugin uses.
package io.flutter.embedding.engine.plugins

import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * Carries only the messenger, unlike Flutter's fuller binding.
     */
    class FlutterPluginBinding(val binaryMessenger: BinaryMessenger)
}
