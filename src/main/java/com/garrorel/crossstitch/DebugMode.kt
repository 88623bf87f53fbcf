package com.garrorel.crossstitch

object DebugMode {

    // true when the JVM is started with -Ddebug=true
    @JvmStatic
    val isDebug = java.lang.Boolean.getBoolean("debug")
}
