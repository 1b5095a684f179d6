/*
 * Lazily creates the app-wide database and repository, and keeps the chosen language in shared
 * preferences. LazyValue runs its factory once, on the first read of value. Reading the
 * repository's factory first reads app.lazyComponent.value, which opens the database first.
 * Helpers reads and writes the "settings" preferences and builds a context whose locale is the
 * saved language tag.
 */
package unnamed

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import com.callemex.app.CalleMexApplication
import com.callemex.app.data.local.CalleMexDatabase
import com.callemex.app.data.local.CalleMexDatabase_Impl
import java.util.Locale

class LazyValue(factory: () -> Any) {
    /**
     * Kotlin's default lazy is synchronized, so concurrent first reads still run the factory only
     * once.
     */
    val value: Any by lazy(factory)
}

/** Kind 0 opens the database once into [CalleMexDatabase.instance]; kind 1 builds the repository on it. */
class AppLazyFactory(private val app: CalleMexApplication, private val kind: Byte) : () -> Any {
    override fun invoke(): Any = if (kind.toInt() == 0) {
        // The class lock plus the instance check means a second caller, even through another
        // LazyValue, gets the already opened database instead of opening the file twice.
        synchronized(CalleMexDatabase::class.java) {
            CalleMexDatabase.instance ?: CalleMexDatabase_Impl().also {
                // The migrations are passed together, and open picks each one by its from version,
                // so their order here does not decide the upgrade path.
                it.open(
                    app, "callemex.db", CalleMexDatabase.migration1To2, CalleMexDatabase.migration2To3,
                    CalleMexDatabase.migration3To4, CalleMexDatabase.migration4To5,
                )
                CalleMexDatabase.instance = it
            }
        }
    } else {
        SmokingRepository(app.lazyComponent.value as CalleMexDatabase)
    }
}

class AppSettings(@JvmField val languageTag: String)

object Helpers {
    private const val SETTINGS = "settings"

    /** The app's settings; the language is the device's until one is saved. */
    @JvmStatic
    fun loadSettings(context: Context) = AppSettings(
        context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getString("languageTag", null)
            ?: Resources.getSystem().configuration.locales[0].toLanguageTag()
    )

    fun saveLanguage(context: Context, languageTag: String) {
        // commit writes synchronously, so a recreate right after it already reads the new tag.
        context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit().putString("languageTag", languageTag).commit()
    }

    /** A context whose resources speak the saved language. */
    @JvmStatic
    fun localizedContext(context: Context): Context {
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(loadSettings(context).languageTag))
        return context.createConfigurationContext(configuration)
    }

    @JvmStatic
    fun areEqual(a: Any?, b: Any?) = a == b
}
