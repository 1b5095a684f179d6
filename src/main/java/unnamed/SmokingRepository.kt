/*
 * Keeps a cigarette-reduction plan on top of three DAOs: one holds the current Plan, one caches
 * one PlanDay per date, and one holds SmokingLog entries. getDailyPlanSummary returns a cached day
 * or builds one, either from Plan.startCount or through buildNextDay from the previous cached day,
 * and both paths lay out times with generateTimeSlots. regeneratePlan writes recent logged minutes
 * into Plan.note, and generateTimeSlots reads them back as history. Most Plan edits read the
 * current plan, copy it with a field or two changed and upsert it, doing nothing when no plan
 * exists. Dates are passed and compared as strings.
 */
package unnamed

import com.callemex.app.data.local.CalleMexDatabase
import kotlinx.coroutines.flow.Flow
import java.time.LocalDate
import java.util.Calendar
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class SmokingRepository(database: CalleMexDatabase) {

    val planDao: PlanDao = database.settingsDao()
    val cacheDao: CacheDao = database.planDao()
    val logDao: LogDao = database.logDao()

    // ── 设置 ──────────────────────────────────────────────────────

    fun observeUserSettings(): Flow<Plan?> = planDao.observeCurrentPlan()

    suspend fun savePlan(plan: Plan) {
        planDao.upsert(plan)
    }

    /**
     * Does nothing when no plan is stored; otherwise only the enabled flag changes.
     */
    suspend fun setPlanEnabled(enabled: Boolean) {
        val existing = planDao.getCurrentPlan() ?: return
        planDao.upsert(existing.copy(enabled = enabled))
    }

    // ── 计划生成 ─────────────────────────────────────────────────

    fun generateTimeSlots(plan: Plan, cigarettesPerDay: Int): List<Int> {
        // Returns minutes of the day, one per cigarette, inside the window from plan.start to
        // plan.end; plan.note is parsed as comma-separated history minutes, skipping entries that
        // are not integers.
        var startMin = plan.start
        var endMin = plan.end
        // 历史吸烟时间（逗号分隔的当日分钟数）
        val history = plan.note?.split(",")?.mapNotNull { it.trim().toIntOrNull() } ?: emptyList()
        // A zero or negative count yields no slots.
        if (cigarettesPerDay <= 0) return emptyList()
        // 截止时间不晚于起始时间时视为跨过午夜
        if (endMin <= startMin) endMin += 1440
        // The window loses 30 minutes at the start and 60 at the end, and its end is capped at
        // 1439. For example, 480..1320 becomes 510..1260, and an overnight 1320..60 becomes
        // 1350..1439. If nothing is left after trimming, only the 1439 cap applies and the start
        // stays untrimmed.
        val earliest = startMin + 30
        var latest = min(endMin - 60, 1439)
        if (latest <= earliest) {
            latest = min(endMin, 1439)
        } else {
            startMin = earliest
        }

        // History is used only when it has at least five minutes and when count-1 gaps of 45
        // minutes fit the window. Otherwise fromHistory is null and the even layout below runs.
        if (history.size >= 5) {
            val lastIndex = cigarettesPerDay - 1
            val fromHistory: List<Int>? = if (lastIndex * 45 > latest - startMin) {
                null
            } else {
                // History times outside the window are clamped to its edges before sorting.
                val sorted = history.map { it.coerceIn(startMin, latest) }.sorted()
                // 按分位数从历史时间中取点
                val picked = (0 until cigarettesPerDay).map { i ->
                    val pos = (i + 0.5) / cigarettesPerDay * (sorted.size - 1)
                    // Each slot is the (i+0.5)/n quantile, linearly interpolated. For example, n=2
                    // over 5 sorted values gives positions 1.0 and 3.0, which are sorted[1] and
                    // sorted[3].
                    val lower = pos.toInt()
                    val upper = min(lower + 1, sorted.size - 1)
                    ((sorted[upper] - sorted[lower]) * (pos - lower) + sorted[lower].toDouble()).roundToInt()
                }
                val slots = ArrayList(picked)
                // 相邻两支至少间隔 45 分钟
                for (i in 1 until cigarettesPerDay) {
                    // The forward pass puts each slot at least 45 minutes after the one before it,
                    // which can push the last slot past latest.
                    slots[i] = max(slots[i], slots[i - 1] + 45)
                }
                if (slots.last() > latest) {
                    // The last slot is then pinned to latest, and a backward pass pulls earlier
                    // slots down to keep the 45-minute gaps. The earlier check that (n-1)*45 fits
                    // the window keeps the first slot at or above startMin.
                    slots[lastIndex] = latest
                    for (i in cigarettesPerDay - 2 downTo 0) {
                        slots[i] = min(slots[i], slots[i + 1] - 45)
                    }
                }
                slots
            }
            if (fromHistory != null) return fromHistory
        }

        // Kept at least 1 so the layouts below always get a positive span.
        val totalMinutes = max(latest - startMin, 1)

        // A single cigarette goes in the middle of the window; for 510..1260 that is 510+375=885.
        if (cigarettesPerDay == 1) {
            // 单支：放在正中间
            return listOf(totalMinutes / 2 + startMin)
        }

        // 均匀分布；间隔不足 45 分钟时首末支落在起止时间
        val interval = totalMinutes.toDouble() / (cigarettesPerDay + 1)
        // Splitting into n+1 gaps keeps slots off the window edges; for example, 750 minutes and 4
        // cigarettes give 150-minute gaps and slots at 660, 810, 960 and 1110. When those gaps are
        // under 45 minutes, n-1 gaps are used instead, so the first and last slots fall on the
        // edges.
        val points = if (interval >= 45.0) {
            (1..cigarettesPerDay).map { i -> i * interval + startMin }
        } else {
            val step = totalMinutes.toDouble() / (cigarettesPerDay - 1)
            (0 until cigarettesPerDay).map { i -> i * step + startMin }
        }
        // In a short window rounding can make neighbouring points equal, so distinct can return
        // fewer slots than requested.
        return points.map { it.roundToInt() }.distinct()
    }

    // ── 智能重规划 ───────────────────────────────────────────────

    /**
     * 重新生成计划——将计划日期设为今天，
     * 并把最近 7 天的吸烟时间记录写入 note。
     */
    suspend fun regeneratePlan(today: String) {
        val plan = fetchCurrentPlan() ?: return

        // Only cached days later than the current plan.date are used, so days that fed an earlier
        // regeneration are skipped once date is moved to today.
        val recentDays = collectPlanWindows(plan, today, 7)
        val allTimeMinutes = mutableListOf<Int>()
        for (log in recentDays.flatten()) {
            // An on-plan entry contributes its recorded minute. An extra entry contributes the
            // local clock minute of its timestamp, repeated once per counted cigarette. Resisted
            // entries add nothing.
            val times = when (log.type) {
                LogType.SMOKED_ON_PLAN -> listOfNotNull(log.minutes)
                LogType.EXTRA -> List(log.count) {
                    val cal = Calendar.getInstance().apply { timeInMillis = log.timestamp }
                    cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
                }
                else -> emptyList()
            }
            allTimeMinutes.addAll(times)
        }

        // The sorted list is what generateTimeSlots parses as history once it holds five or more
        // minutes.
        val updated = plan.copy(
            date = today,
            note = allTimeMinutes.sorted().joinToString(",")
        )
        savePlan(updated)
    }

    /**
     * 更新上限，并记录当前所在周的起始日期。
     */
    suspend fun updatePlanLimit(today: String, maxLimit: Int) {
        // startWeek is what checkLimitUpgrade uses to ignore weeks starting on or before it.
        val plan = fetchCurrentPlan() ?: return
        val updated = plan.copy(
            limit = maxLimit,
            startWeek = weekStart(today)
        )
        savePlan(updated)
    }

    // ── SmokingLog（实际记录）────────────────────────────────────

    fun observeSmokingLog(date: String): Flow<List<SmokingLog>> =
        logDao.observeLogs(date)

    fun observeDay(date: String): Flow<PlanDay?> = cacheDao.observeDay(date)

    /** Emits now and after every change of the plan, its days or the logs. */
    fun observeChanges(): Flow<Unit> = planDao.db.tracker.observe(*planDao.db.tracker.tables) { }

    suspend fun logResistedCraving(date: String, minutes: Int) {
        logDao.insert(SmokingLog(
            date = date,
            timestamp = System.currentTimeMillis(),
            type = LogType.RESISTED,
            minutes = minutes
        ))
    }

    /**
     * timestamp is wall-clock time while minutes is the slot minute passed in; buildNextDay counts
     * on-plan entries by distinct minutes.
     */
    suspend fun logSmokedCigarette(date: String, minutes: Int) {
        logDao.insert(SmokingLog(
            date = date,
            timestamp = System.currentTimeMillis(),
            type = LogType.SMOKED_ON_PLAN,
            minutes = minutes
        ))
    }

    /** 启用计划，并记录当前所在周的起始日期 */
    suspend fun activatePlan(date: String) {
        val plan = fetchCurrentPlan() ?: return
        savePlan(plan.copy(
            enabled = true,
            startWeek = weekStart(date)
        ))
    }

    suspend fun resetPlanForDate(date: String) {
        val plan = fetchCurrentPlan() ?: return
        savePlan(plan.copy(
            date = date
        ))
    }

    /** 清除计划中的历史时间记录 */
    suspend fun clearPlanData() {
        val plan = fetchCurrentPlan() ?: return
        savePlan(plan.copy(
            note = null
        ))
    }

    suspend fun dismissPendingNotice() {
        val plan = fetchCurrentPlan() ?: return
        savePlan(plan.copy(
            pendingNotice = null
        ))
    }

    /** 设置起始支数，目标支数不超过起始支数 */
    suspend fun setPlanStart(startCount: Int) {
        // A target above the new start is lowered to it, so start 10 with target 12 stores target
        // 10; the time is stamped and completed is cleared.
        val plan = fetchCurrentPlan() ?: return
        val target = plan.targetCount
        savePlan(plan.copy(
            startCount = startCount,
            targetCount = if (target > startCount) startCount else target,
            timestamp = System.currentTimeMillis(),
            completed = false
        ))
    }

    // ── 每日计划与统计 ───────────────────────────────────────────

    suspend fun fetchCurrentPlan(): Plan? = planDao.getCurrentPlan()

    /** 取得某天的计划；尚未生成时根据前一天生成，只保留还未到的时间点并保存 */
    suspend fun getDailyPlanSummary(plan: Plan, date: String): PlanDay {
        // A cached day is returned as it is, so its slots are filtered only once, when it is first
        // built.
        cacheDao.getDay(date)?.let { return it }
        // With no earlier cached day, the plan starts at startCount with three grace uses;
        // otherwise the previous day drives buildNextDay.
        val previous = cacheDao.getDaysBefore(date, 1).firstOrNull()
        val day = if (previous == null) {
            val count = plan.startCount
            PlanDay(
                date = date,
                count = count,
                slots = generateTimeSlots(plan, count).joinToString(","),
                graceLeft = 3
            )
        } else {
            buildNextDay(plan, date, previous)
        }
        // For today only, slots at or before the current minute of day are dropped; other dates
        // use -1, which keeps every slot. count stays as built even when slots are dropped.
        val currentMinutes = if (date == LocalDate.now().toString()) {
            val cal = Calendar.getInstance().apply { timeInMillis = System.currentTimeMillis() }
            cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        } else -1
        val futureOnly = day.slotMinutes().filter { it > currentMinutes }
        val result = day.copy(slots = futureOnly.joinToString(","))
        cacheDao.upsert(result)
        return result
    }

    /** 根据前一天的执行情况计算新一天的支数、时间点与连续天数 */
    suspend fun buildNextDay(plan: Plan, date: String, previous: PlanDay): PlanDay {
        // skippedRatio is the share of the previous day's planned slots with no on-plan log,
        // counted by distinct logged minutes; 4 planned and 1 smoked gives 0.75. A day with no
        // planned slots counts as fully skipped.
        val logs = logDao.getLogsForDate(previous.date)
        val plannedCount = previous.slotMinutes().size
        val smokedSlots = logs
            .filter { it.type == LogType.SMOKED_ON_PLAN }
            .mapNotNull { it.minutes }
            .distinct()
            .size
        val skippedRatio = if (plannedCount <= 0) {
            1.0
        } else {
            (plannedCount - smokedSlots).coerceIn(0, plannedCount).toDouble() / plannedCount
        }
        val extraCount = logs.filter { it.type == LogType.EXTRA }.sumOf { it.count }

        val graceLeft = previous.graceLeft
        val streak = previous.streak
        // A day without extra cigarettes extends the streak. Extras use up one grace while any
        // remain; with no grace left, both streak and grace go to 0.
        val streakUpdate = when {
            extraCount <= 0 -> StreakUpdate(streak + 1, graceLeft, false, false)
            graceLeft > 0 -> StreakUpdate(streak + 1, graceLeft - 1, true, false)
            else -> StreakUpdate(0, 0, false, true)
        }

        var current = previous.count
        val target = plan.targetCount
        var start = plan.startCount
        val clampedTarget = target.coerceIn(0, start)
        val days = plan.limit
        require(start >= 0) {
            "startCount \u043d\u0435 \u043c\u043e\u0436\u0435 \u0434\u0430 \u0435 \u043e\u0442\u0440\u0438\u0446\u0430\u0442\u0435\u043b\u0435\u043d"
        }
        require(clampedTarget in 0..start) {
            "targetCount \u0442\u0440\u044f\u0431\u0432\u0430 \u0434\u0430 \u0435 \u043c\u0435\u0436\u0434\u0443 0 \u0438 startCount"
        }

        // 每天应减少的支数
        val remaining = (start - clampedTarget).toDouble()
        // With a day limit, the gap is spread evenly: 20 down to 10 over 50 days is 0.2 per day.
        // Without one, the step is the larger of 6% of start per week and the gap over 90 days:
        // start 20 and target 10 give max(0.171, 0.111)=0.171.
        var dailyStep = when {
            remaining <= 0.0 -> 0.0
            days != null && days > 0 -> remaining / days
            else -> max(start * 0.06 / 7.0, remaining / 90.0)
        }
        val carry = previous.carry
        // current is raised to target and start to current, so target never exceeds start in the
        // coerceIn ranges below.
        if (current < target) current = target
        if (start < current) start = current
        if (dailyStep < 0.0) dailyStep = 0.0

        // Skipping under half the slots adds one cigarette, capped at start. Otherwise the step,
        // halved unless at least 80% was skipped, is added to the carry; its whole part is removed
        // and the fraction carried, so carry 0.7 plus 0.5 removes 1 and carries 0.2. Reaching
        // target clears the carry.
        val next = if (skippedRatio < 0.5) {
            val count = (current + 1).coerceIn(target, start)
            NextCount(count, 0.0, count == current)
        } else {
            val step = carry.coerceAtLeast(0.0) + if (skippedRatio >= 0.8) dailyStep else dailyStep / 2.0
            val whole = step.toInt()
            val count = (current - whole).coerceIn(target, start)
            val leftover = if (count == target) 0.0 else step - whole
            NextCount(count, leftover, count == current)
        }

        val slots = generateTimeSlots(plan, next.count)
        // 跨周时重置可用次数
        val graceForDay = if (weekStart(previous.date) != weekStart(date)) 3 else streakUpdate.graceLeft
        return PlanDay(
            date = date,
            count = next.count,
            slots = slots.joinToString(","),
            graceLeft = graceForDay,
            streak = streakUpdate.streak,
            carry = next.carry
        )
    }

    /**
     * Returns one log list per cached day that getDaysBefore gives, dropping days on or before
     * plan.date; a null plan.date keeps them all.
     */
    suspend fun collectPlanWindows(plan: Plan, today: String, recentDays: Int): List<List<SmokingLog>> {
        val since = plan.date
        return cacheDao.getDaysBefore(today, recentDays)
            .filter { since == null || it.date > since }
            .map { logDao.getLogsForDate(it.date) }
    }

    /** 前两周每周都至少有 2 天有记录时，建议下一档上限 */
    suspend fun checkLimitUpgrade(plan: Plan, date: String): LimitSuggestion? {
        val current = plan.limit
        val options = LimitOptions.choices
        // The suggestion is the first option above the current limit, or the last option when no
        // limit is set; null when no option is higher.
        val next = (if (current != null) options.firstOrNull { it > current } else options.last())
            ?: return null
        val thisWeek = weekStart(date)
        val since = plan.startWeek
        val weeklyActiveDays = mutableListOf<Int>()
        // Looks at the two weeks before this one. A week is dropped when it starts on or before
        // startWeek or has no cached days. Both weeks must remain, and each needs at least two
        // days with logs.
        for (weeksAgo in 1..2) {
            val weekFrom = shiftDate(thisWeek, weeksAgo * -7)
            val activeDays: Int? = if (since != null && weekFrom <= since) {
                null
            } else {
                val days = cacheDao.getDaysBetween(weekFrom, shiftDate(weekFrom, 7))
                if (days.isEmpty()) null else days.count { logDao.countForDate(it.date) > 0 }
            }
            if (activeDays != null) weeklyActiveDays.add(activeDays)
        }
        if (weeklyActiveDays.size < 2) return null
        return if (weeklyActiveDays.takeLast(2).all { it >= 2 }) LimitSuggestion(next) else null
    }

    /** 最近 3 天额外吸烟占比超过 30% 时给出提醒 */
    suspend fun checkExtraWarning(plan: Plan, date: String): ExtraWarning? {
        // A warning needs three day lists, at least six cigarettes in all, and an extra share
        // above 30%. On-plan entries are counted while extras are summed by count, so 4 planned
        // and 2 extra give 2/6=0.33, which warns.
        val tallies = collectPlanWindows(plan, date, 3).map { logs ->
            DayTally(
                logs.count { it.type == LogType.SMOKED_ON_PLAN },
                logs.filter { it.type == LogType.EXTRA }.sumOf { it.count }
            )
        }
        if (tallies.size < 3) return null
        val total = tallies.sumOf { it.planned + it.extra }
        if (total < 6) return null
        val extra = tallies.sumOf { it.extra }
        val extraRatio = if (total == 0) 0.0 else extra.toDouble() / total
        if (extraRatio <= 0.3) return null
        return ExtraWarning(extra, total)
    }

    /** 最近 7 天中有记录的天数、记录总数与对应日期 */
    suspend fun summarizeRecentWeek(today: String): WeeklySummary? {
        // Each of the seven dates before today is looked up in the day cache; uncached days are
        // ignored, and null is returned only when none is cached.
        val recentDays = (1..7)
            .map { daysAgo -> shiftDate(today, -daysAgo) }
            .mapNotNull { cacheDao.getDay(it) }
        if (recentDays.isEmpty()) return null
        val dates = mutableListOf<String>()
        var total = 0
        var activeDays = 0
        for (day in recentDays) {
            // Only cached days with at least one log add to activeDays, total and dates.
            val count = logDao.countForDate(day.date)
            if (count > 0) {
                total += count
                dates.add(day.date)
                activeDays++
            }
        }
        return WeeklySummary(activeDays, total, dates)
    }

}
