/*
 * Appends each line's leading dotted address to the given list, skipping any line that contains
 * FAILED.
 */
package pro.daltatro.daltatro_avto_n_demo

class ArpIpCollector(private val result: MutableList<String>) : Function1<String, Unit> {
    override fun invoke(line: String) {
        if (!line.contains("FAILED")) {
            val split = line.split("\\s+".toRegex())
            // A line needs five or more fields, and this pattern also lets octets up to 999
            // through.
            if (split.size > 4 && split[0].matches("([0-9]{1,3}\\.){3}[0-9]{1,3}".toRegex()))
                result.add(split[0])
        }
    }
}
