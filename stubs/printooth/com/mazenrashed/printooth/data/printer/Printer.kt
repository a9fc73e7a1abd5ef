// Stand-in for the Bluetooth printer library com.mazenrashed.printooth (no registry here serves it):
// only what MyPrinter uses, written from that caller. Nothing in the app prints.
package com.mazenrashed.printooth.data.printer

import com.mazenrashed.printooth.data.PrintingImagesHelper
import com.mazenrashed.printooth.data.converter.Converter

/** A printer model: the ESC/POS command prefixes, the text converter and the image helper it uses. */
abstract class Printer {
    abstract fun initLineSpacingCommand(): ByteArray
    abstract fun initInitPrinterCommand(): ByteArray
    abstract fun initJustificationCommand(): ByteArray
    abstract fun initFontSizeCommand(): ByteArray
    abstract fun initEmphasizedModeCommand(): ByteArray
    abstract fun initUnderlineModeCommand(): ByteArray
    abstract fun initCharacterCodeCommand(): ByteArray
    abstract fun initFeedLineCommand(): ByteArray
    abstract fun useConverter(): Converter
    abstract fun initPrintingImagesHelper(): PrintingImagesHelper
}
