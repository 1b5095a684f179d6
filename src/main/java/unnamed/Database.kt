/*
 * A small SQLite layer: AppDatabaseBase opens the file through SQLiteOpenHelper, and subclasses
 * supply the schema delegate, the table tracker and the migrations. open must run before anything
 * else, because sqlite and tracker are lateinit. Every write replaces a row by primary key and
 * then tells TableTracker the table's name. Each DAO's observe flow listens to those names and
 * runs its query again. The DAOs read and write the user_settings, daily_plan and smoking_log
 * tables through query and write.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.callemex.app.data.local.CalleMexDatabase
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onSubscription
import kotlin.reflect.KClass

abstract class AppDatabaseBase {
    lateinit var sqlite: SQLiteDatabase
    lateinit var tracker: TableTracker

    abstract fun migrationsFor(autoMigrationSpecs: LinkedHashMap<*, *>): List<SchemaMigration>
    abstract fun createTracker(): TableTracker
    abstract fun createDelegate(): SchemaDelegate
    abstract fun migrationSpecClasses(): Set<*>
    abstract fun daoConverters(): LinkedHashMap<*, *>

    /** Opens the database file [name]: created by the delegate, or upgraded one migration at a time. */
    fun open(context: Context, name: String, vararg migrations: SchemaMigration) {
        // The subclass's own steps come first, so on a duplicate from version first() picks one of
        // them over a passed migration.
        val steps = migrationsFor(LinkedHashMap<Any, Any>()) + migrations
        val delegate = createDelegate()
        tracker = createTracker()
        // A new install gets the full schema from the delegate's createAllTables and runs no
        // migrations. Reading writableDatabase opens the file at once, running onCreate or
        // onUpgrade on the calling thread.
        sqlite = object : SQLiteOpenHelper(context, name, null, delegate.version) {
            override fun onCreate(db: SQLiteDatabase) = delegate.createAllTables(db)

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                var version = oldVersion
                // Example: from 3 to 5 the step with from 3 runs and moves to 4, then the step
                // with from 4 moves to 5. If no step starts at the current version, first throws
                // NoSuchElementException and the open fails.
                while (version < newVersion) version = steps.first { it.from == version }.also { it.migrate(db) }.to
            }
        }.writableDatabase
    }

    fun <T> query(sql: String, vararg args: String, row: (Cursor) -> T): List<T> =
        sqlite.rawQuery(sql, args).use { cursor -> buildList { while (cursor.moveToNext()) add(row(cursor)) } }

    /** Inserts or replaces a row and tells the tracker that [table] changed. */
    fun write(table: String, vararg values: Pair<String, Any?>) {
        val row = ContentValues()
        // ContentValues stores a Boolean as 1 or 0. Any type not listed is stored as its toString
        // text.
        for ((key, value) in values) when (value) {
            null -> row.putNull(key)
            is Int -> row.put(key, value)
            is Long -> row.put(key, value)
            is Float -> row.put(key, value)
            is Double -> row.put(key, value)
            is Boolean -> row.put(key, value)
            else -> row.put(key, value.toString())
        }
        // On a matching primary key, REPLACE deletes the old row and inserts the new one, so
        // columns left out get their defaults rather than their old values.
        sqlite.insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_REPLACE)
        tracker.notify(table)
    }
}

abstract class SchemaDelegate(val version: Int) {
    abstract fun createAllTables(db: SQLiteDatabase)
}

/** The version-5 schema; the column order and defaults are those that the migrations leave. */
class CalleMexSchemaDelegate(database: AppDatabaseBase) : SchemaDelegate(5) {
    /**
     * Each CREATE runs as its own execSQL call, since execSQL runs a single statement.
     */
    override fun createAllTables(db: SQLiteDatabase) = listOf(
        "CREATE TABLE user_settings (id INTEGER PRIMARY KEY NOT NULL, startMinute INTEGER NOT NULL, " +
            "endMinute INTEGER NOT NULL, note TEXT, startCount INTEGER NOT NULL, targetCount INTEGER NOT NULL, " +
            "enabled INTEGER NOT NULL, timestamp INTEGER NOT NULL, dayLimit INTEGER, startWeek TEXT, date TEXT, " +
            "completed INTEGER NOT NULL DEFAULT 0, pendingNotice TEXT, packPrice REAL NOT NULL DEFAULT 0, " +
            "packSize INTEGER NOT NULL DEFAULT 20)",
        "CREATE TABLE daily_plan (date TEXT PRIMARY KEY NOT NULL, count INTEGER NOT NULL, slots TEXT NOT NULL, " +
            "graceLeft INTEGER NOT NULL DEFAULT 3, streak INTEGER NOT NULL DEFAULT 0, carry REAL NOT NULL DEFAULT 0)",
        "CREATE TABLE smoking_log (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, date TEXT NOT NULL, " +
            "timestamp INTEGER NOT NULL, type TEXT NOT NULL, minutes INTEGER, count INTEGER NOT NULL DEFAULT 1)",
    ).forEach(db::execSQL)
}

/** One schema step: kind 10 is 1→2, 11 is 2→3, 12 is 3→4 and 13 is 4→5. */
class SchemaMigration(@JvmField val from: Int, @JvmField val to: Int, private val kind: Byte) {
    fun migrate(db: SQLiteDatabase) = when (kind.toInt()) {
        10 -> listOf(
            "ALTER TABLE daily_plan ADD COLUMN graceLeft INTEGER NOT NULL DEFAULT 3",
            "ALTER TABLE daily_plan ADD COLUMN streak INTEGER NOT NULL DEFAULT 0",
        )
        11 -> listOf(
            "ALTER TABLE daily_plan ADD COLUMN carry REAL NOT NULL DEFAULT 0",
            "ALTER TABLE smoking_log ADD COLUMN count INTEGER NOT NULL DEFAULT 1",
        )
        12 -> listOf(
            "ALTER TABLE user_settings ADD COLUMN dayLimit INTEGER",
            "ALTER TABLE user_settings ADD COLUMN startWeek TEXT",
            "ALTER TABLE user_settings ADD COLUMN date TEXT",
            "ALTER TABLE user_settings ADD COLUMN completed INTEGER NOT NULL DEFAULT 0",
        )
        else -> listOf(
            "ALTER TABLE user_settings ADD COLUMN pendingNotice TEXT",
            "ALTER TABLE user_settings ADD COLUMN packPrice REAL NOT NULL DEFAULT 0",
            "ALTER TABLE user_settings ADD COLUMN packSize INTEGER NOT NULL DEFAULT 20",
        )
    }.forEach(db::execSQL)
}

class TypeConverterSet(kind: Byte) {
    /**
     * Log types are stored by enum name, so renaming a LogType constant makes toLogType throw
     * IllegalArgumentException for rows already written.
     */
    fun fromLogType(type: LogType): String = type.name

    fun toLogType(text: String): LogType = LogType.valueOf(text)
}

/** Tells its observers the name of each table that a write changed. */
class TableTracker(database: AppDatabaseBase, shadowTables: Map<*, *>, viewTables: Map<*, *>, vararg val tables: String) {
    /**
     * tryEmit never suspends. A collector more than 64 names behind loses the oldest ones, and
     * names emitted with no collector are dropped.
     */
    private val changes = MutableSharedFlow<String>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    fun notify(table: String) {
        changes.tryEmit(table)
    }

    /** Runs [query] now and again after every change of one of [names]. */
    fun <T> observe(vararg names: String, query: () -> T): Flow<T> =
        changes.onSubscription { emit(names[0]) }.filter { it in names }.map { query() }
}

class DaoFactory(private val db: AppDatabaseBase, private val kind: Byte) : () -> Any {
    override fun invoke(): Any = when (kind.toInt()) {
        0 -> PlanDao(db)
        1 -> CacheDao(db)
        else -> LogDao(db)
    }
}

object ClassRefs {
    @JvmStatic
    fun of(type: Class<*>): KClass<*> = type.kotlin
}

object EmptyListValue : List<Nothing> by emptyList()

/**
 * getInt would read SQL NULL as 0, so nullable columns are checked first.
 */
private fun Cursor.intOrNull(index: Int): Int? = if (isNull(index)) null else getInt(index)

class PlanDao(@JvmField val db: AppDatabaseBase) {
    /**
     * Only row id 1 is read, so there is one plan at most; with no row the result is null.
     */
    fun getCurrentPlan(): Plan? = db.query(
        "SELECT startMinute, endMinute, note, startCount, targetCount, dayLimit, startWeek, date, enabled, " +
            "timestamp, completed, pendingNotice, packPrice, packSize FROM user_settings WHERE id = 1"
    ) {
        Plan(
            it.getInt(0), it.getInt(1), it.getString(2), it.getInt(3), it.getInt(4), it.intOrNull(5), it.getString(6),
            it.getString(7), it.getInt(8) != 0, it.getLong(9), it.getInt(10) != 0, it.getString(11), it.getFloat(12), it.getInt(13),
        )
    }.firstOrNull()

    fun upsert(plan: Plan) = db.write(
        "user_settings", "id" to 1, "startMinute" to plan.start, "endMinute" to plan.end, "note" to plan.note,
        "startCount" to plan.startCount, "targetCount" to plan.targetCount, "dayLimit" to plan.limit,
        "startWeek" to plan.startWeek, "date" to plan.date, "enabled" to plan.enabled, "timestamp" to plan.timestamp,
        "completed" to plan.completed, "pendingNotice" to plan.pendingNotice, "packPrice" to plan.packPrice,
        "packSize" to plan.packSize,
    )

    fun observeCurrentPlan(): Flow<Plan?> = db.tracker.observe("user_settings") { getCurrentPlan() }
}

class CacheDao(@JvmField val db: AppDatabaseBase) {
    /**
     * The where text is pasted into the SQL as is; values go only through the bound args.
     */
    private fun days(where: String, vararg args: String) =
        db.query("SELECT date, count, slots, graceLeft, streak, carry FROM daily_plan $where", *args) {
            PlanDay(it.getString(0), it.getInt(1), it.getString(2), it.getInt(3), it.getInt(4), it.getDouble(5))
        }

    fun getDay(date: String): PlanDay? = days("WHERE date = ?", date).firstOrNull()

    /** The [count] days before [date], newest first. */
    fun getDaysBefore(date: String, count: Int) = days("WHERE date < ? ORDER BY date DESC LIMIT ?", date, count.toString())

    /** The days from [from] up to, and not with, [to]. */
    fun getDaysBetween(from: String, to: String) = days("WHERE date >= ? AND date < ? ORDER BY date", from, to)

    /**
     * With no clause, every row comes back in no set order.
     */
    fun getAll() = days("")

    fun upsert(day: PlanDay) = db.write(
        "daily_plan", "date" to day.date, "count" to day.count, "slots" to day.slots, "graceLeft" to day.graceLeft,
        "streak" to day.streak, "carry" to day.carry,
    )

    fun observeDay(date: String): Flow<PlanDay?> = db.tracker.observe("daily_plan") { getDay(date) }
}

class LogDao(@JvmField val db: AppDatabaseBase) {
    fun insert(log: SmokingLog) = db.write(
        "smoking_log", "id" to log.id.takeIf { it != 0L }, "date" to log.date, "timestamp" to log.timestamp,
        "type" to CalleMexDatabase.typeConverters.fromLogType(log.type), "minutes" to log.minutes, "count" to log.count,
    )

    fun getLogsForDate(date: String) =
        db.query("SELECT id, date, timestamp, type, minutes, count FROM smoking_log WHERE date = ? ORDER BY timestamp", date) {
            SmokingLog(it.getLong(0), it.getString(1), it.getLong(2), CalleMexDatabase.typeConverters.toLogType(it.getString(3)), it.intOrNull(4), it.getInt(5))
        }

    /** Every log of [date], whatever its type. */
    fun countForDate(date: String): Int = db.query("SELECT COUNT(*) FROM smoking_log WHERE date = ?", date) { it.getInt(0) }.first()

    fun observeLogs(date: String): Flow<List<SmokingLog>> = db.tracker.observe("smoking_log") { getLogsForDate(date) }
}
