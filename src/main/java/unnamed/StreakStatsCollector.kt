/*
 * Builds a StatsState from the current plan and the cached daily entries: each entry's actual
 * count is its on-plan log entries plus the summed extra counts, and the totals come only from
 * days before today. Without a plan it returns without touching state.
 */
package unnamed

internal class StreakStatsCollector(private val viewModel: StatsViewModel) {

    suspend fun collect() {
        val repository = viewModel.repository
        val plan = repository.fetchCurrentPlan() ?: return
        val weekEntries = repository.cacheDao.getAll().sortedBy { it.date }
        val today = DateUtils.today()
        val days = weekEntries.map { w ->
            val logDao = viewModel.repository.logDao
            val logs = logDao.getLogsForDate(w.date)
            val planActual = logs.count { it.type == LogType.SMOKED_ON_PLAN }
            val extraActual = logs.filter { it.type == LogType.EXTRA }.sumOf { it.count }
            DayStats(w.date, w.count, planActual + extraActual, w.date < today)
        }
        val pricePerCigarette = (plan.packPrice / plan.packSize).toDouble()
        val history = days.filter { it.date < today }
        // Days over the plan's start count add zero, e.g. startCount 20 and smoked 25 gives 0, not
        // -5.
        val savedCigarettes = history.sumOf { day -> (plan.startCount - day.smoked).coerceAtLeast(0) }
        val last7Window = if (history.size <= 7) history else history.subList(history.size - 7, history.size)
        val last7 = last7Window.toList()
        val moneySaved = savedCigarettes * pricePerCigarette
        val avgCigarettes = if (last7.isEmpty()) null else last7.map { it.smoked }.average()
        // Counts every past day at or under target, not only consecutive ones.
        val streakDays = history.count { it.smoked <= it.target }
        viewModel.state.value = StatsState(days, moneySaved, savedCigarettes, avgCigarettes, streakDays, history.size, false)
    }
}
