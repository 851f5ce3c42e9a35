/*
 * Stores punch-in records and the flags they belong to in a local SQLite database, and runs the
 * app's queries over them. The companion's read or write opens the database through a new helper
 * and wraps it in a DBOperate, whose methods run synchronously, hand results to a callback and
 * return the same DBOperate so calls can be chained before close. Days are stored as integers
 * built as year*10000 + month*100 + day, so date ranges become plain integer comparisons. Flags
 * are hidden by setting a DISABLE column instead of deleting rows, which keeps their names and
 * colors available to the punch-count joins.
 */
package liang.lollipop.lpunch.utils

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.util.Calendar
import liang.lollipop.lpunch.data.CountInfo
import liang.lollipop.lpunch.data.FlagInfo

/**
 * SQLite 管理工具
 */
class DBHelper private constructor(context: Context,
                                   dbName: String = DB_NAME,
                                   factory: SQLiteDatabase.CursorFactory? = null,
                                   version: Int = VERSION)
    : SQLiteOpenHelper(context, dbName, factory, version){

    companion object {

        const val DB_NAME = "LPunch.db"

        const val VERSION = 1

        /**
         * Each call builds a fresh helper, and the returned DBOperate owns the database it opens,
         * so the caller should call close on it when done.
         */
        fun read(context: Context): DBOperate {
            return DBOperate(DBHelper(context).readableDatabase)
        }

        fun write(context: Context): DBOperate {
            return DBOperate(DBHelper(context).writableDatabase)
        }

    }

    /**
     * Runs only when the database file is first created, and sets up both the punch table and the
     * flag table.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(LPunch.CREATE_SQL)
        db?.execSQL(FLAG.CREATE_SQL)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }

    private fun logD(text: String) {
        Log.d("Lollipop", "DBHelper: $text")
    }

    /**
     * Column names for the punch table; each row is one punch, FLAG holds the flag's ID and DAYS
     * holds the yyyymmdd integer that every range query filters on.
     */
    private object LPunch {
        const val TABLE = "LPunch_TABLE"

        const val ID = "ID"
        const val PUNCHTIME = "PUNCHTIME"
        const val FLAG = "FLAG"
        const val DAYS = "DAYS"

        const val CREATE_SQL = "CREATE TABLE " +
                TABLE + " ( " +
                " $ID INTEGER PRIMARY KEY, " +
                " $PUNCHTIME TimeStamp NOT NULL DEFAULT CURRENT_TIMESTAMP , " +
                " $FLAG INTEGER , " +
                " $DAYS INTEGER " +
                " ); "
    }

    /**
     * Column names for the flag table; POSI sets display order, and DISABLE is 0 for a shown flag
     * and 1 for a hidden one.
     */
    private object FLAG {
        const val TABLE = "FLAG_TABLE"

        const val ID = "ID"
        const val NAME = "NAME"
        const val COLOR = "COLOR"
        const val POSI = "POSI"
        const val CREATE_TIME = "CREATE_TIME"
        const val DISABLE = "DISABLE"

        const val CREATE_SQL = "CREATE TABLE " +
                TABLE + " ( " +
                " $ID INTEGER PRIMARY KEY, " +
                " $NAME TEXT , " +
                " $COLOR INTEGER , " +
                " $CREATE_TIME TimeStamp NOT NULL DEFAULT CURRENT_TIMESTAMP , " +
                " $DISABLE INTEGER DEFAULT 0 , " +
                " $POSI INTEGER " +
                " ); "
    }

    /**
     * Every public method returns this, so a caller can chain several operations and then call
     * close.
     */
    class DBOperate(private val database: SQLiteDatabase) {

        /**
         * Shared by the date-based methods; each one resets it to the current time before
         * adjusting it, so no offset carries over from an earlier call.
         */
        private val calendar = Calendar.getInstance()

        private fun logD(text: String) {
            Log.d("Lollipop", "DBOperate: $text")
        }

        private object SQL {

            /**
             * Column aliases given in the queries below, so the result columns can be looked up by
             * name with getColumnIndex.
             */
            const val TIME = "T"
            const val COUNT = "A"

            const val SELECT_ALL_FLAG =
                    " SELECT ${FLAG.ID}, " +
                            "${FLAG.NAME}, " +
                            " ${FLAG.COLOR}, " +
                            "${FLAG.POSI}, " +
                            "${FLAG.DISABLE} " +
                            " FROM ${FLAG.TABLE} " +
                            " ORDER BY ${FLAG.POSI} "

            /**
             * Returns enabled flags that have no punch row on the day bound to the placeholder,
             * meaning the flags that still need a punch that day.
             */
            const val SELECT_UNPUNCH =
                    " SELECT ${FLAG.ID}, " +
                    "${FLAG.NAME}, " +
                            " ${FLAG.COLOR}, " +
                            "${FLAG.POSI}, " +
                            "${FLAG.DISABLE} " +
                            " FROM ${FLAG.TABLE} " +
                    " WHERE ${FLAG.ID} NOT IN ( " +
                    "   SELECT ${LPunch.FLAG} " +
                    "   FROM ${LPunch.TABLE} " +
                    "   WHERE ${LPunch.DAYS} = ? " +
                    "   GROUP BY ${LPunch.FLAG} " +
                    " ) AND ${FLAG.DISABLE} = 0 " +
                    " ORDER BY ${FLAG.POSI} "

            /**
             * Filters and groups on the local yyyymmdd DAYS; T is its yyyymm part, DAYS / 100.
             */
            const val SELECT_BY_MONTH =
                    " SELECT p.${LPunch.DAYS} / 100 as $TIME , " +
                    "COUNT(1) as $COUNT , " +
                    " f.${FLAG.NAME}, " +
                    " f.${FLAG.COLOR} " +
                    " from ${LPunch.TABLE} p LEFT JOIN ${FLAG.TABLE} f ON p.${LPunch.FLAG} = f.${FLAG.ID} " +
                    " WHERE p.${LPunch.DAYS} >= ? AND p.${LPunch.DAYS} < ? " +
                    "group by p.${LPunch.FLAG}, $TIME " +
                    " ORDER BY $TIME "

            /**
             * Counts punches per flag inside a half-open DAYS range; the LEFT JOIN keeps punches
             * whose flag row no longer exists, and disabled flags are still counted.
             */
            const val SELECT_COUNT =
                    "SELECT COUNT(1) as $COUNT , " +
                    " f.${FLAG.NAME} , " +
                    " f.${FLAG.COLOR} " +
                    " from ${LPunch.TABLE} p LEFT JOIN ${FLAG.TABLE} f ON p.${LPunch.FLAG} = f.${FLAG.ID} " +
                    " WHERE p.${LPunch.DAYS} >= ? AND p.${LPunch.DAYS} < ? " +
                    "GROUP BY p.${LPunch.FLAG}"

            /**
             * Yields the largest flag ID, or no row at all when the table is empty.
             */
            const val FLAG_MAX_ID = "SELECT ${FLAG.ID} FROM ${FLAG.TABLE} ORDER BY ${FLAG.ID} DESC LIMIT 1"

        }

        /**
         * With month and day left at 0, the result sorts before every real day of that year or
         * month, so it works as a range bound; month 3 and day 5 add 305 to year*10000.
         */
        private fun getDays(year: Int, month: Int = 0, day: Int = 0): Int {
            return year * 10000 + month * 100 + day
        }

        fun close() {
            this.database.close()
        }

        /**
         * The new flag's POSI is one more than the largest existing ID, or 1 for an empty table,
         * which places it after flags still at the positions they were created with.
         */
        fun installFlag(info: FlagInfo, result: ((Boolean)->Unit)? = null): DBOperate {
            logD("installFlag()")
            val cursor = database.rawQuery(SQL.FLAG_MAX_ID, null)
            val maxPosi: Long = if (cursor != null && cursor.moveToFirst()) {
                cursor.getLong(0) + 1
            } else {
                1
            }
            cursor.close()

            val values = ContentValues()
            values.put(FLAG.NAME, info.name)
            values.put(FLAG.COLOR, info.color)
            values.put(FLAG.POSI, maxPosi)
            val insert = database.insert(FLAG.TABLE, "", values)
            logD("installFlag: $insert")
            // SQLiteDatabase.insert returns -1 on failure, so any non-negative row ID counts as
            // success.
            result?.invoke(insert >= 0)
            return this
        }

        private fun parseFlag(cursor: Cursor): FlagInfo {
            logD("parseFlag()")
            val info = FlagInfo()
            // The integer key is turned into a String, which is the form the update methods bind
            // back as their ID argument.
            info.id = "" + cursor.getInt(cursor.getColumnIndex(FLAG.ID))
            info.name = cursor.getString(cursor.getColumnIndex(FLAG.NAME))
            info.color = cursor.getInt(cursor.getColumnIndex(FLAG.COLOR))
            info.position = cursor.getInt(cursor.getColumnIndex(FLAG.POSI))
            // Any DISABLE value other than 1 reads as enabled.
            info.disable = cursor.getInt(cursor.getColumnIndex(FLAG.DISABLE)) == 1
            return info
        }

        private fun selectFlag(day: Int, result: (ArrayList<FlagInfo>)->Unit) {
            logD("selectFlag()")
            val list = ArrayList<FlagInfo>()
            val cursor = database.rawQuery(SQL.SELECT_UNPUNCH,
                    arrayOf(day.toString()))
            while (cursor.moveToNext()) {
                list.add(parseFlag(cursor))
            }
            logD("selectFlag: size -> ${list.size}")
            cursor.close()
            result.invoke(list)
        }

        fun selectFlag(result: (ArrayList<FlagInfo>)->Unit): DBOperate {
            logD("selectFlag()")
            calendar.timeInMillis = System.currentTimeMillis()
            // Calendar.MONTH counts from 0, hence the +1 to match the month numbering used in
            // DAYS.
            val day = getDays(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH))
            selectFlag(day, result)
            return this
        }

        fun selectAllFlag(result: (ArrayList<FlagInfo>)->Unit): DBOperate {
            logD("selectAllFlag()")
            val list = ArrayList<FlagInfo>()
            val cursor = database.rawQuery(SQL.SELECT_ALL_FLAG, null)
            while (cursor.moveToNext()) {
                list.add(parseFlag(cursor))
            }
            logD("selectAllFlag: size -> ${list.size}")
            cursor.close()
            result.invoke(list)
            return this
        }

        /**
         * Hides the flag instead of deleting it; the callback gets true when at least one row
         * matched the ID.
         */
        fun removeFlag(id: String, result: ((Boolean) -> Unit)? = null): DBOperate {
            logD("removeFlag()")
            val values = ContentValues()
            values.put(FLAG.DISABLE, 1)
            val update = database.update(FLAG.TABLE,
                    values,
                    " ${FLAG.ID} = ? ",
                    arrayOf(id))
            logD("removeFlag: $update")
            result?.invoke(update > 0)
            return this
        }

        /**
         * Reverses removeFlag by putting DISABLE back to 0, so the flag shows in the unpunched
         * list again.
         */
        fun retrieveFlag(id: String, result: ((Boolean) -> Unit)? = null): DBOperate {
            logD("retrieveFlag()")
            val values = ContentValues()
            values.put(FLAG.DISABLE, 0)
            val update = database.update(FLAG.TABLE,
                    values,
                    " ${FLAG.ID} = ? ",
                    arrayOf(id))
            logD("retrieveFlag: $update")
            result?.invoke(update > 0)
            return this
        }

        /**
         * Writes each item's position as its new POSI inside a single transaction, so either all
         * positions change or none do.
         */
        fun moveFlag(list: ArrayList<FlagInfo>, result: ((Boolean) -> Unit)? = null): DBOperate {
            logD("moveFlag(${list.size})")
            database.beginTransaction()
            val values = ContentValues()
            var rows = 0
            try {
                for (item in list) {
                    values.clear()
                    values.put(FLAG.POSI, item.position)
                    rows += database.update(FLAG.TABLE,
                            values,
                            " ${FLAG.ID} = ? ",
                            arrayOf(item.id))
                }
                // ID is the primary key, so each update touches at most one row; the total equals
                // the list size only when every ID matched, and any miss leaves the transaction
                // uncommitted so it is rolled back.
                if (rows == list.size) {
                    database.setTransactionSuccessful()
                }
                logD("moveFlag: rows -> $rows")
            } catch (e: Exception) {
                e.printStackTrace()
                logD("moveFlag: error -> $e")
            } finally {
                database.endTransaction()
                // Runs even after an exception, so the callback always fires; an empty list gives
                // 0 == 0 and reports true.
                result?.invoke(rows == list.size)
            }
            return this
        }

        fun installPunch(info: FlagInfo, result: ((Boolean)->Unit)? = null): DBOperate {
            calendar.timeInMillis = System.currentTimeMillis()
            return installPunch(info, calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH), result)
        }

        /**
         * Records a punch of the flag for the given date; month and day count from 1.
         */
        fun installPunch(info: FlagInfo, year: Int, month: Int, day: Int,
                         result: ((Boolean)->Unit)? = null): DBOperate {
            logD("installPunch()")
            val days = getDays(year, month, day)
            val values = ContentValues()
            // PUNCHTIME is left out so the column default records the insert time, while DAYS
            // holds the day the punch is filed under, which may differ from it.
            values.put(LPunch.FLAG, info.id)
            values.put(LPunch.DAYS, days)
            val insert = database.insert(LPunch.TABLE, "", values)
            logD("installPunch: $insert")
            // SQLite row IDs for a table like this start at 1, so a positive result means the row
            // was stored.
            result?.invoke(insert > 0)
            return this
        }

        fun selectForThisMonth(result: (ArrayList<CountInfo>)->Unit): DBOperate {
            logD("selectForThisMonth()")
            calendar.timeInMillis = System.currentTimeMillis()
            // Moves one month ahead first so the end bound is the start of next month; a current
            // month of 12 rolls into month 1 of the following year.
            calendar.add(Calendar.MONTH, 1)
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH) + 1
            val end = getDays(year, month)
            // The next month may already be January of the following year
            var start = if (month > 1) getDays(year, month - 1) else getDays(year - 1, 12)
            selectCountByDays(start, end, result)
            return this
        }

        fun selectForThisYear(result: (ArrayList<CountInfo>)->Unit): DBOperate {
            logD("selectForThisYear()")
            calendar.timeInMillis = System.currentTimeMillis()
            val year = calendar.get(Calendar.YEAR)
            // Covers year*10000 up to, but not including, (year+1)*10000, which is every day of
            // the current year.
            val end = getDays(year + 1)
            var start = getDays(year)
            selectCountByDays(start, end, result)
            return this
        }

        fun selectForThisWeek(result: (ArrayList<CountInfo>)->Unit): DBOperate {
            logD("selectForThisWeek()")
            calendar.timeInMillis = System.currentTimeMillis()
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting it lands on the
            // Saturday before the current week.
            val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
            calendar.add(Calendar.DAY_OF_WEEK, -dayOfWeek)
            // The start adds 1 to that Saturday's day number; on a Wednesday, for example, the
            // calendar goes back 4 days, and the start is that day's yyyymmdd plus one.
            val start = getDays(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH) + 1)
            // Seven days on from that Saturday is the Saturday that ends the current week, and the
            // exclusive end bound is again built by adding 1 to its day number.
            calendar.add(Calendar.DAY_OF_WEEK, 7)
            val end = getDays(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH) + 1)
            selectCountByDays(start, end, result)
            return this
        }

        /**
         * Fills one CountInfo per flag from SELECT_COUNT for DAYS in the half-open range [start,
         * end); the range methods above pass their bounds here.
         */
        private fun selectCountByDays(start: Int, end: Int, result: (ArrayList<CountInfo>)->Unit) {
            logD("selectCountByDays()")
            val list = ArrayList<CountInfo>()
            val cursor = database.rawQuery(SQL.SELECT_COUNT,
                    arrayOf(start.toString(), end.toString()))
            while (cursor.moveToNext()) {
                val info = CountInfo()
                info.name = cursor.getString(cursor.getColumnIndex(FLAG.NAME))
                info.color = cursor.getInt(cursor.getColumnIndex(FLAG.COLOR))
                info.count = cursor.getInt(cursor.getColumnIndex(SQL.COUNT))
                list.add(info)
            }
            logD("selectCountByDays: size -> ${list.size}")
            cursor.close()
            result.invoke(list)
        }

        /**
         * The end bound is the start of next month; going back 13 months from there gives the same
         * month one year earlier, so the range spans 13 calendar months including the current one.
         */
        fun selectByMonth(result: (ArrayList<CountInfo>)->Unit): DBOperate {
            logD("selectByMonth()")
            calendar.timeInMillis = System.currentTimeMillis()
            calendar.add(Calendar.MONTH, 1)
            val end = getDays(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1)
            calendar.add(Calendar.MONTH, -13)
            val start = getDays(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1)
            selectByMonth(start, end, result)
            return this
        }

        /**
         * Each result row is one flag in one month, with time holding the yyyymm value from the
         * query, ordered by month.
         */
        private fun selectByMonth(start: Int, end: Int, result: (ArrayList<CountInfo>)->Unit) {
            logD("selectByMonth()")
            val list = ArrayList<CountInfo>()
            val cursor = database.rawQuery(SQL.SELECT_BY_MONTH,
                    arrayOf(start.toString(), end.toString()))
            while (cursor.moveToNext()) {
                val info = CountInfo()
                info.name = cursor.getString(cursor.getColumnIndex(FLAG.NAME))
                info.color = cursor.getInt(cursor.getColumnIndex(FLAG.COLOR))
                info.time = cursor.getInt(cursor.getColumnIndex(SQL.TIME))
                info.count = cursor.getInt(cursor.getColumnIndex(SQL.COUNT))
                list.add(info)
            }
            logD("selectByMonth: size -> ${list.size}")
            cursor.close()
            result.invoke(list)
        }
    }

}
