/*
 * Starts the JavaFX window through Main when there are no arguments, and otherwise runs the
 * command-line converter in CLI.
 */
package com.garrorel.crossstitch

import java.io.IOException

object JarMain {
    @Throws(IOException::class)
    @JvmStatic
    fun main(args: Array<String>) {
        if (args.isEmpty()) {
            Main.main(args)
        } else {
            CLI.main(args)
        }
    }
}
