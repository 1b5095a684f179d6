package unnamed

import android.content.Context
import java.util.Calendar
import java.util.concurrent.CancellationException

internal suspend fun syncPlanOnce(viewModel: PlanViewModel) {
    val repository = viewModel.repository
    // Nothing is synced when there is no current plan.
    val plan = repository.fetchCurrentPlan() ?: return
    m3.f0.j(viewModel.context, repository)
    val today = DateUtils.today()
    viewModel.today = today
    val regenerated = repository.regeneratePlan(plan, today)
    val isMonday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY
    // Weekly history is only collected on Mondays.
    val weeklyHistory = if (isMonday) repository.collectWeeklyHistory(today) else null
    viewModel.isActive = !plan.isCompleted
    viewModel.weeklyMinimum = repository.findWeeklyMinimum(plan, today)?.let { WeeklyMinimumUi(it.value) }
    viewModel.planWindows = repository.collectPlanWindows(plan, today)?.let { PlanWindowsUi(it.first, it.second) }
    val onDay = xo1(l7(viewModel, null, 4), 0)
    val dayFlow = bb0(repository.observeDay(today), onDay, tx(3, null), 0)
    val changesFlow = repository.observeChanges()
    val transform = ux(viewModel, plan, regenerated, weeklyHistory, null)
    val collector = k7(viewModel, 2)
    // Both the day flow and the change flow feed the same transform, so an update from either one
    // refreshes the view model.
    ky.q(collector, ne.h, ta0(transform, null, 1), arrayOf<ba0>(dayFlow, changesFlow))
}

internal suspend fun xu.mutateWithDefaultPriority(mutex: n31, block: we0): Any? {
    // Throws if the calling context has no job.
    val job = k().q(m3.X)!! as qp0
    val mutator = j31(job)
    val current = mutex.a
    while (true) {
        val previous = current.get() as j31?
        if (previous != null) {
            // Only the default priority is used, so a running mutator is always interrupted.
            val priority = g31.Default
            if (priority < priority) {
                throw CancellationException("Current mutation had a higher priority")
            }
        }
        // Retries until this mutator replaces whichever one was current; only then is the previous
        // one interrupted.
        if (current.compareAndSet(previous, mutator)) {
            if (previous != null) {
                previous.a.f(h31("Mutation interrupted"))
            }
            break
        }
    }
    val lock = mutex.b
    // The lock is taken after the interrupt, so the interrupted block can release it first.
    lock.f()
    try {
        try {
            return block.h()
        } finally {
            // Clears only if still ours, so a newer mutator that has already taken over is kept.
            mutex.a.compareAndSet(mutator, null)
        }
    } finally {
        lock.b(null)
    }
}

internal suspend fun runRecompositionLoop(
    composition: br,
    session: bd,
    context: Context,
    recomposer: ok1,
    scope: va2,
) {
    try {
        composition.w(op(-650544734, true, sc(context, session)))
        recomposer.I()
    } catch (e: CancellationException) {
        // Cancellation simply ends the loop.
    } catch (t: Throwable) {
        // The flag is set before the error is reported and forwarded.
        session.c.set(true)
        session.a(context, t)
        cl2.o(scope, d80.e("Error in recomposition coroutine", t))
    }
}
