/*
 * Mutable record holder defaulting to empty strings, opaque white, creation time, zero days.
 */
package liang.lollipop.lpunch.data

class RecordInfo {
    var id: String = ""
    var flagId: String = ""
    var name: String = ""
    var color: Int = 0xFFFFFFFF.toInt()
    var timestamp: Long = System.currentTimeMillis()
    var days: Int = 0
}
