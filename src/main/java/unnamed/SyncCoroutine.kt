/*
 * Loads the current plan into a PlanViewModel and keeps its state updated, runs a block under a
 * MutatorMutex after cancelling any running mutation, and drives one widget recomposition pass.
 * syncPlanOnce suspends in collect for as long as its flows stay active.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import java.util.Calendar
import java.util.concurrent.CancellationException

internal suspend fun syncPlanOnce(viewModel: PlanViewModel) {
    val repository = viewModel.repository
    val plan = repository.fetchCurrentPlan() ?: return
    WidgetNotifier.triggerNotification(viewModel.context, repository)
    val today = DateUtils.today()
    viewModel.today = today
    repository.regeneratePlan(today)
    val isMonday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY
    // Weekly history is only collected on Mondays.
    val weeklyHistory = if (isMonday) repository.summarizeRecentWeek(today) else null
    viewModel.isActive = !plan.completed
    viewModel.weeklyMinimum = repository.checkLimitUpgrade(plan, today)?.let { WeeklyMinimumUi(it.value) }
    viewModel.planWindows = repository.checkExtraWarning(plan, today)?.let { PlanWindowsUi(it.first, it.second) }
    val dayFlow = repository.observeDay(today)
    val changesFlow = repository.observeChanges()
    // Either flow emitting re-reads the plan and logs; the change value itself is discarded, and a
    // null day falls back to a computed summary.
    combine(dayFlow, changesFlow) { day, _ -> day }.collect { day ->
        val current = repository.fetchCurrentPlan() ?: plan
        val shown = day ?: repository.getDailyPlanSummary(current, today)
        viewModel.state.value = PlanState(current, shown, repository.logDao.getLogsForDate(today), weeklyHistory)
    }
}

/**
 * Requires a Job in the calling context. The new mutator replaces the previous one by
 * compare-and-set, retrying if another caller swapped it in between, and cancels the previous job;
 * the lock then makes block wait until the interrupted one has released it.
 */
internal suspend fun CoroutineScope.mutateWithDefaultPriority(mutex: MutatorMutex, block: suspend () -> Any?): Any? {
    val job = coroutineContext[Job]!!
    val mutator = Mutator(job)
    val current = mutex.mutator
    while (true) {
        val previous = current.get() as Mutator?
        if (previous != null) {
            // Only the default priority is used, so a running mutator is always interrupted.
            val priority = MutatePriority.Default
            if (priority < priority) {
                throw CancellationException("Current mutation had a higher priority")
            }
        }
        if (current.compareAndSet(previous, mutator)) {
            if (previous != null) {
                previous.job.cancel(MutationInterruptedException("Mutation interrupted"))
            }
            break
        }
    }
    val lock = mutex.lock
    lock.lock()
    try {
        try {
            return block()
        } finally {
            // Clears the slot only if it still holds this mutator, so a newer caller's mutator
            // stays in place.
            mutex.mutator.compareAndSet(mutator, null)
        }
    } finally {
        lock.unlock(null)
    }
}

internal suspend fun runRecompositionLoop(
    composition: WidgetComposition,
    session: WidgetSession,
    context: Context,
    recomposer: WidgetRecomposer,
    scope: CoroutineScope,
) {
    try {
        composition.content = ComposableBlock(-650544734, true, WidgetContent(context, session))
        recomposer.recompose()
    } catch (e: CancellationException) {
        // Cancellation simply ends the loop.
    } catch (t: Throwable) {
        // Marks the session failed and reports the error before cancelling the scope with the
        // error as cause.
        session.failed.set(true)
        session.onError(context, t)
        scope.cancel(kotlinx.coroutines.CancellationException("Error in recomposition coroutine", t))
    }
}
