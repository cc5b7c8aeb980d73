// Stand-in for the Flutter engine's method call: the arguments are as the engine's codec hands them
// to Android code.
package io.flutter.plugin.common

/**
 * Lacks Flutter's argument(key) accessors.
 */
class MethodCall(val method: String, val arguments: Any?)
