package liang.lollipop.lpunch.data

/**
 * A habit that can be punched once a day. Equality is identity, because sets hold flags while
 * their position changes.
 */
class FlagInfo {
    var id: String = ""
    var name: String = ""
    /**
     * Opaque white until a colour is set, as in RecordInfo.
     */
    var color: Int = 0xFFFFFFFF.toInt()
    var position: Int = 0
    /**
     * A disabled flag is kept in the database but no longer offered for punching.
     */
    var disable: Boolean = false
}
