/*
 * Runs the command-line conversion: it reads flag and value pairs from the arguments, checks the
 * source file, and prepares the DIZE file and the optional SAGA output file. It then loads the
 * pattern, puts the mark into the pattern's notes and writes the outputs. Each failed check prints
 * a message to standard error and returns from main without throwing. The output files are created
 * and checked before the pattern is loaded.
 */
package com.garrorel.crossstitch

import paradise.io2.FileUtil
import paradise.io2.PatternLoader
import paradise.security.ContrastChecker
import java.io.File
import java.io.IOException

object CLI {
    @Throws(IOException::class)
    @JvmStatic
    fun main(args: Array<String>) {
        if (args.isEmpty()) return
        // The help flag is recognised only as the first argument.
        if (args[0] == "--help" || args[0] == "-h") {
            println("Paradise pattern toolkit 3.7.2")
            println("\tCommand line params:")
            println("\t-h this help")
            println("\t-source inputFilePath(required, must be xsd, xsp, oxs or dize without mark)")
            println("\t-dize outputDizeFilePath(required)")
            println("\t-saga outputSagaFilePath(optional)")
            println("\t-mark \"embedded pattern mark\"(optional)")
            println("\t-overwrite (optional overwrite existing output files)")
            println("\t-account (optional set DIZE file account)")
            return
        }

        var source: File? = null
        var dizePath: File? = null
        var sagaPath: File? = null
        var mark = ""
        var overwrite = false
        var account: String? = null

        var i = 0
        // A flag that takes a value moves i onto its value with the pre-increment, and the i++ at
        // the end moves on to the next token. For example, [-source a.oxs -dize b.dize] sets
        // source at i=1 and dizePath at i=3, then stops at i=4. Unknown tokens are skipped, and a
        // repeated flag keeps its last value.
        while (i < args.size) {
            if (args[i] == "-source") {
                source = File(args[++i])
            }
            if (args[i] == "-dize") {
                dizePath = File(args[++i])
            }
            if (args[i] == "-saga") {
                sagaPath = File(args[++i])
            }
            if (args[i] == "-mark") {
                mark = args[++i]
            }
            if (args[i] == "-overwrite") {
                overwrite = true
            }
            if (args[i] == "-account") {
                account = args[++i]
            }
            i++
        }
        // Only the source file's existence is checked here; the loader's null result for a pattern
        // it cannot read is reported below.
        if (source == null || !source.exists()) {
            System.err.println("Source file not found")
            return
        }
        if (dizePath == null) {
            System.err.println("Dize file unable to write")
            return
        }
        // An existing DIZE file is replaced only when -overwrite was given. Otherwise the file is
        // created here, so the canWrite check below tests a real file.
        if (dizePath.exists() && !overwrite) {
            System.err.println("Dize file already exist, if you want to overwrite output files add key -overwrite")
            return
        }
        if (!dizePath.exists() && !dizePath.createNewFile()) {
            System.err.println("Dize file unable to create new file")
            return
        }
        if (!dizePath.canWrite()) {
            System.err.println("Dize file unable to write")
            return
        }
        // The SAGA output gets the same checks for existing, overwrite, create and write, but only
        // when -saga was given.
        if (sagaPath != null) {
            if (sagaPath.exists() && !overwrite) {
                System.err.println("Saga file already exist, if you want to overwrite output files add key -overwrite")
                return
            }
            if (!sagaPath.exists() && !sagaPath.createNewFile()) {
                System.err.println("Saga file unable to create new file")
                return
            }
            if (!sagaPath.canWrite()) {
                System.err.println("Saga file unable to write")
                return
            }
        }
        try {
            val pattern = PatternLoader.loadPattern(source)
            if (pattern == null) {
                System.err.println("Unable to load this pattern")
                return
            }
            val stitchPattern = pattern
            val notes = stitchPattern.notes
            // The mark is stored only when the notes are blank. A pattern that already has notes
            // is rejected if a non-blank mark is also given, and left unchanged if the mark is
            // blank. Without -mark, mark stays empty, so blank notes are set to an empty string.
            if (notes.isBlank()) {
                stitchPattern.notes = mark
            } else if (mark.isNotBlank()) {
                System.err.println("Source pattern already marked, unable to override watermark")
                return
            }
            // With -account, writeDize gets a key derived from the account string by
            // ContrastChecker.deriveMd5Key; without it, writeDize gets null.
            FileUtil.writeDize(stitchPattern, dizePath, if (account != null) ContrastChecker.deriveMd5Key(account) else null)
            if (sagaPath != null)
                FileUtil.writeSaga(stitchPattern, sagaPath)
            println("Success")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
