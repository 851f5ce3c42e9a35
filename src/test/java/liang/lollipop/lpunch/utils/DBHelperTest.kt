/*
 * Exercises DBHelper on Robolectric's SQLite. It covers which flags count as today's unpunched
 * ones, soft removal and retrieval, that moveFlag changes all or nothing, which punches fall
 * inside the week and month counts, and grouping by month. Each test uses one write handle, closed
 * after it runs; helpers look flags up by name and read results through the callback-style select
 * methods.
 */
package liang.lollipop.lpunch.utils

import java.util.Calendar
import liang.lollipop.lpunch.data.CountInfo
import liang.lollipop.lpunch.data.FlagInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DBHelperTest {

    /**
     * JUnit builds a new instance for each test, so each test opens its own handle.
     */
    private val db = DBHelper.write(RuntimeEnvironment.getApplication())

    @After
    fun close() = db.close()

    private fun add(vararg names: String) = names.forEach { db.installFlag(FlagInfo().apply { name = it }) }
    /**
     * Includes disabled flags, unlike selectFlag.
     */
    private fun all() = ArrayList<FlagInfo>().also { r -> db.selectAllFlag { r += it } }
    private fun today() = ArrayList<String>().also { r -> db.selectFlag { l -> l.forEach { r += it.name } } }
    private fun flag(name: String) = all().first { it.name == name }
    /**
     * Calendar months are 0-based, so one is added.
     */
    private fun punch(name: String, c: Calendar) = db.installPunch(flag(name),
            c[Calendar.YEAR], c[Calendar.MONTH] + 1, c[Calendar.DAY_OF_MONTH])
    private fun day(change: Calendar.() -> Unit) = Calendar.getInstance().apply(change)
    /**
     * Takes a select method reference and maps each name to its count; a repeated name keeps the
     * last count.
     */
    private fun counts(select: ((ArrayList<CountInfo>) -> Unit) -> Any) =
            HashMap<String, Int>().also { r -> select { l -> l.forEach { r[it.name] = it.count } } }

    @Test
    fun todayFlagsFollowPunchesRemovalAndRetrieval() {
        add("a", "b", "c")
        db.installPunch(flag("b"))
        punch("a", day { add(Calendar.DAY_OF_MONTH, -1) })
        punch("c", day { add(Calendar.DAY_OF_MONTH, 1) })
        // "b" is punched today and drops out; punches yesterday and tomorrow do not count for
        // today.
        assertEquals(listOf("a", "c"), today())
        db.removeFlag(flag("c").id)
        assertEquals(listOf("a"), today())
        // Removal only sets disable, so "c" is still listed.
        assertEquals(listOf(false, false, true), all().map { it.disable })
        db.retrieveFlag(flag("c").id)
        assertEquals(listOf("a", "c"), today())
    }

    @Test
    fun moveFlagIsAllOrNothingAndNewFlagsGoLast() {
        add("a", "b", "c")
        val (a, b, c) = all()
        // The also idiom swaps the two positions without a temporary variable.
        a.position = c.position.also { c.position = a.position }
        val unknown = FlagInfo().apply { id = "999"; position = 7 }
        var ok: Boolean? = null
        db.moveFlag(arrayListOf(a, c, unknown)) { ok = it }
        // Id 999 is not in the database, so the whole batch fails.
        assertEquals(false, ok)
        // The failed batch left the order unchanged, including a and c.
        assertEquals(listOf("a", "b", "c"), today())
        db.moveFlag(arrayListOf(a, c)) { ok = it }
        assertEquals(true, ok)
        // Without the unknown flag the swap is stored, so the order becomes c, b, a.
        assertEquals(listOf("c", "b", "a"), today())
        add("d")
        // A new flag is ordered after the existing ones.
        assertEquals(listOf("c", "b", "a", "d"), today())
    }

    @Test
    fun weekAndMonthCountOnlyTheirRange() {
        add("t", "w", "m")
        listOf("t", "w", "m").forEach { db.installPunch(flag(it)) }
        // Forty days back lies outside both this week and this month, so "t" counts once in each.
        punch("t", day { add(Calendar.DAY_OF_MONTH, -40) })
        // Sunday is 1, so the shift is 1 − DAY_OF_WEEK; a Wednesday (4) goes back 3 days.
        val sunday = day { add(Calendar.DAY_OF_MONTH, 1 - this[Calendar.DAY_OF_WEEK]) }
        punch("w", sunday)
        // The day before Sunday belongs to last week, so "w" counts 2.
        punch("w", (sunday.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, -1) })
        punch("m", day { set(Calendar.DAY_OF_MONTH, 1) })
        // The last day of last month is excluded, so "m" counts 2.
        punch("m", day { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.DAY_OF_MONTH, -1) })
        val week = counts(db::selectForThisWeek)
        assertEquals(1, week["t"])
        assertEquals(2, week["w"])
        val month = counts(db::selectForThisMonth)
        assertEquals(1, month["t"])
        assertEquals(2, month["m"])
    }

    @Test
    fun byMonthGroupsTheLastMonthsPerFlag() {
        add("a", "b")
        db.installPunch(flag("a")).installPunch(flag("a")).installPunch(flag("b"))
        // A punch two years back falls outside the months grouped.
        punch("b", day { add(Calendar.YEAR, -2) })
        val now = Calendar.getInstance()
        val key = now[Calendar.YEAR] * 100 + now[Calendar.MONTH] + 1
        val rows = ArrayList<String>().also { r -> db.selectByMonth { l -> l.forEach { r += "${it.name} ${it.time} ${it.count}" } } }
        // Two punches of "a" today give 2 under the year × 100 + month key; the set ignores row
        // order.
        assertEquals(setOf("a $key 2", "b $key 1"), rows.toSet())
    }
}
