// Stand-in for the Flutter engine: it runs no Dart code, and only carries the messenger that
// the Dart side (the start, the tests) sends its method calls through.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Needs no Context, unlike Flutter's engine constructors.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
