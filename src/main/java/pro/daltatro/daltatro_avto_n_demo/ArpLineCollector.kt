package pro.daltatro.daltatro_avto_n_demo

/**
 * Each input line is checked on its own, and every kept line appends one pair, even if it repeats
 * an earlier one.
 */
private class ArpLineCollector(
    private val result: MutableList<Pair<String, String>>,
) : (String) -> Unit {
    override fun invoke(line: String) {
        if (!line.contains("FAILED")) {
            val sp = line.split(Regex("\\s+"))
            // Keeps lines that start with an IPv4 address, paired with their sixth column
            if (sp.size > 5 && sp[0].matches(Regex("([0-9]{1,3}\\.){3}[0-9]{1,3}"))) {
                result.add(Pair(sp[0], sp[5]))
            }
        }
    }
}
