// Stand-in for the Flutter engine's host activity, which no registry here serves: a plain Activity,
// so that MainActivity opens. It runs no Dart code and draws nothing.
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {}
