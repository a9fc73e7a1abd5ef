// Stand-in for the Bluetooth printer library com.mazenrashed.printooth (no registry here serves it):
// only what MyPrinter uses, written from that caller. Nothing in the app prints.
package com.mazenrashed.printooth.data.converter

/** The converter MyPrinter installs. */
class DefaultConverter : Converter
