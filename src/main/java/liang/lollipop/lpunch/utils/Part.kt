/*
 * Immutable pairing of a name with a value of any type.
 */
package liang.lollipop.lpunch.utils

data class Part<T>(
    val name: String,
    val value: T
)
