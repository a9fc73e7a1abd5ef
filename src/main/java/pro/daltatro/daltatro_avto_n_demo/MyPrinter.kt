package pro.daltatro.daltatro_avto_n_demo

import com.mazenrashed.printooth.data.DefaultPrintingImagesHelper
import com.mazenrashed.printooth.data.PrintingImagesHelper
import com.mazenrashed.printooth.data.converter.Converter
import com.mazenrashed.printooth.data.converter.DefaultConverter
import com.mazenrashed.printooth.data.printer.Printer

class MyPrinter: Printer(){

    //ESC/POS command prefixes sent to the printer
    override fun initLineSpacingCommand(): ByteArray = byteArrayOf(0x1b, 0x33)

    /**
     * ESC @ resets the printer to its power-on settings and takes no parameter.
     */
    override fun initInitPrinterCommand(): ByteArray = byteArrayOf(0x1b, 0x40)

    override fun initJustificationCommand(): ByteArray = byteArrayOf(0x1B, 0x61)

    /**
     * GS ! takes one size byte. Its two nibbles scale width and height, so 0x11 means double width
     * and double height.
     */
    override fun initFontSizeCommand(): ByteArray = byteArrayOf(0x1D, 0x21)

    override fun initEmphasizedModeCommand(): ByteArray = byteArrayOf(0x1B, 0x45)

    override fun initUnderlineModeCommand(): ByteArray = byteArrayOf(0x1B, 0x2D)

    //install converter for this class from library
    override fun useConverter(): Converter = DefaultConverter()

    //install printerImageHelper from library for this class
    override fun initPrintingImagesHelper(): PrintingImagesHelper = DefaultPrintingImagesHelper()

    //ESC/POS command prefixes sent to the printer

    override fun initCharacterCodeCommand(): ByteArray = byteArrayOf(0x1B, 0x74)

    /**
     * ESC d feeds the number of lines given by the byte that follows it.
     */
    override fun initFeedLineCommand(): ByteArray = byteArrayOf(0x1B, 0x64)
}
