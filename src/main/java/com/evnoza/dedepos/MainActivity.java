/*
 * Android entry activity whose behavior all comes from the inherited Flutter activity.
 */
package com.evnoza.dedepos;

import io.flutter.embedding.android.FlutterActivity;

public final class MainActivity extends FlutterActivity {}
