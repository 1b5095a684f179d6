/*
 * Runs as the content of ComposeHostView and builds the whole screen from plain views. It asks for
 * the notification permission when needed and shows a language field. It then watches whether a
 * saved plan exists and swaps the body between the setup form and the plan view. The plan view
 * collects PlanViewModel.state and rebuilds its views on each new state. Every button runs its
 * action in a coroutine of this content's scope, so the actions stop when the host's scope is
 * cancelled.
 */
package unnamed

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.callemex.app.MainActivity
import com.callemex.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import java.time.LocalTime

class PlanViewModel(val context: Context, val repository: SmokingRepository) {
    var today = DateUtils.today()
    var isActive = true
    var weeklyMinimum: WeeklyMinimumUi? = null
    var planWindows: PlanWindowsUi? = null
    val state = MutableStateFlow<PlanState?>(null)
}

data class PlanState(val plan: Plan, val day: PlanDay, val logs: List<SmokingLog>, val weeklyHistory: WeeklySummary?)

data class WeeklyMinimumUi(val value: Int)

data class PlanWindowsUi(val extra: Int, val total: Int)

class StatsViewModel(val repository: SmokingRepository) {
    val state = MutableStateFlow(StatsState(emptyList(), 0.0, 0, null, 0, 0, true))
}

/** [moneySaved] is the money that the saved cigarettes would have cost. */
data class StatsState(
    val days: List<DayStats>,
    val moneySaved: Double,
    val savedCigarettes: Int,
    val avgCigarettes: Double?,
    val streakDays: Int,
    val historyDays: Int,
    val loading: Boolean,
)

data class DayStats(val date: String, val target: Int, val smoked: Int, val past: Boolean)

/** The app's one screen: a setup form until a plan is saved, then today's plan and the stats. */
class MainContent(private val repository: SmokingRepository, private val activity: MainActivity, kind: Byte) :
    suspend (ComposeHostView) -> Unit {
    private lateinit var scope: CoroutineScope

    override suspend fun invoke(host: ComposeHostView): Unit = coroutineScope {
        // Stored before any button is made, so click handlers always find a scope that ends with
        // this content.
        scope = this
        val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        host.addView(ScrollView(activity).apply { fitsSystemWindows = true; addView(root) })
        val permission = Manifest.permission.POST_NOTIFICATIONS
        // Notification permission is a runtime permission only from API 33, and the request is
        // skipped when it is already granted.
        if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            activity.launcher.launch(permission)
        }
        val body = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        root.addView(body)
        val language = field(root, R.string.language).apply { setText(Helpers.loadSettings(activity).languageTag) }
        button(root, R.string.save_language) {
            Helpers.saveLanguage(activity, language.text.toString().trim())
            // The tag is committed before recreate, so the new activity reads it.
            activity.recreate()
        }
        // distinctUntilChanged rebuilds the body only when a plan appears or disappears.
        // collectLatest cancels the running plan view when that happens.
        repository.observeUserSettings().map { it != null }.distinctUntilChanged().collectLatest { hasPlan ->
            body.removeAllViews()
            if (hasPlan) showPlan(body) else showSetup(body)
        }
    }

    private fun showSetup(body: LinearLayout) {
        val fields = listOf(R.string.start_count, R.string.target_count, R.string.day_start, R.string.day_end, R.string.pack_price, R.string.pack_size)
            .map { field(body, it) }
        val message = TextView(activity)
        button(body, R.string.save_plan) {
            val text = fields.map { it.text.toString().trim() }
            // The text indices follow the field list: 0 start count, 1 target count, 5 pack size.
            val (startCount, targetCount, packSize) = listOf(text[0], text[1], text[5]).map { it.toIntOrNull() }
            // LocalTime.parse needs a form such as 07:30, which becomes 450 minutes after
            // midnight; any other text gives null.
            val (start, end) = listOf(text[2], text[3]).map { runCatching { LocalTime.parse(it) }.getOrNull()?.let { t -> t.hour * 60 + t.minute } }
            val packPrice = text[4].toFloatOrNull()
            // Only unparsable fields are refused; values such as a start after the end pass this
            // check.
            if (startCount == null || targetCount == null || packSize == null || start == null || end == null || packPrice == null) {
                message.setText(R.string.form_invalid)
            } else {
                repository.savePlan(Plan(start = start, end = end, startCount = startCount, targetCount = targetCount, packPrice = packPrice, packSize = packSize))
                repository.activatePlan(DateUtils.today())
            }
        }
        body.addView(message)
    }

    private suspend fun showPlan(body: LinearLayout) = coroutineScope {
        val model = PlanViewModel(activity, repository)
        val stats = StatsViewModel(repository)
        // Runs beside the collection below, which does not end while the plan is shown.
        launch { syncPlanOnce(model) }
        model.state.filterNotNull().collect { state ->
            StreakStatsCollector(stats).collect()
            render(body, model, state, stats.state.value)
        }
    }

    private fun render(body: LinearLayout, model: PlanViewModel, state: PlanState, stats: StatsState) {
        body.removeAllViews()
        val today = model.today
        val remaining = remainingSlots(state.day, state.logs)
        // Adds the count of each log, so logs of count 1 and 2 give 3.
        fun logged(type: LogType) = state.logs.filter { it.type == type }.sumOf { it.count }
        text(body, R.string.today, today)
        if (!model.isActive) text(body, R.string.completed)
        text(body, R.string.remaining, remaining.joinToString { clock(it) })
        text(body, R.string.logged, logged(LogType.SMOKED_ON_PLAN), logged(LogType.EXTRA), logged(LogType.RESISTED))
        // The smoked and resisted buttons apply to the first remaining slot and show only while
        // one is left.
        remaining.firstOrNull()?.let { next ->
            text(body, R.string.next_slot, clock(next))
            button(body, R.string.smoked) { repository.logSmokedCigarette(today, next) }
            button(body, R.string.resisted) { repository.logResistedCraving(today, next) }
        }
        button(body, R.string.log_extra) { LogExtraAction(today, activity, null, 1).run(repository) }
        // The button's label and action flip with the plan's enabled flag.
        button(body, if (state.plan.enabled) R.string.pause else R.string.resume) { repository.setPlanEnabled(!state.plan.enabled) }
        text(body, R.string.streak, state.day.streak, state.day.graceLeft)
        model.weeklyMinimum?.let { suggestion ->
            text(body, R.string.limit_suggestion, suggestion.value)
            button(body, R.string.accept) {
                // The suggestion is cleared before the update so it is not offered again.
                model.weeklyMinimum = null
                repository.updatePlanLimit(today, suggestion.value)
            }
        }
        model.planWindows?.let { text(body, R.string.extra_warning, it.extra, it.total) }
        state.weeklyHistory?.let { text(body, R.string.week_summary, it.activeDays, it.total) }
        // A missing average shows as 0.0.
        text(body, R.string.stats, stats.savedCigarettes, stats.moneySaved, stats.avgCigarettes ?: 0.0, stats.streakDays, stats.historyDays)
    }

    private fun text(parent: LinearLayout, format: Int, vararg args: Any) =
        parent.addView(TextView(activity).apply { text = activity.getString(format, *args) })

    private fun field(parent: LinearLayout, hint: Int) = EditText(activity).apply {
        setHint(hint)
        parent.addView(this)
    }

    private fun button(parent: LinearLayout, label: Int, onClick: suspend () -> Unit) = parent.addView(Button(activity).apply {
        setText(label)
        // Each click starts its own coroutine, so a slow action does not block later clicks.
        setOnClickListener { scope.launch { onClick() } }
    })
}
