/*
 * Orders string map entries by their value alone, comparing lowercased values so case is ignored.
 */
package live.remoteai.tv

class TvToolsListAppsComparator : Comparator<MutableMap.MutableEntry<String, String>> {
    override fun compare(o1: MutableMap.MutableEntry<String, String>, o2: MutableMap.MutableEntry<String, String>): Int {
        return compareValues(o1.value.lowercase(), o2.value.lowercase())
    }
}
