/*
 * Drives CustomActivity under Robolectric and checks what its buttons, menu and dialogs do through
 * started intents, dialog texts and shared preferences. Most tests first wait for the
 * configuration fetch to fill UiHelper.MAIN_P, because apply depends on it. The main looper shadow
 * is idled by hand after clicks and sleeps so that work queued for the UI thread, including the
 * fetch's result, actually runs.
 */
package jala.cute.rabbit.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import io.theme.launcher.R
import io.theme.launcher.UiHelper
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog
import org.robolectric.shadows.ShadowPopupMenu

// Needs the config server's stand-in from stubs/ running, as the README says
@RunWith(RobolectricTestRunner::class)
class CustomActivityTest {

    private val main = shadowOf(Looper.getMainLooper())
    private val app = "jala.cute.rabbit.launcher"
    private val store = "market://details?id="

    /**
     * MAIN_P is static, so a value left by an earlier test would satisfy awaitLauncher at once;
     * blanking it makes each test wait for its own fetch.
     */
    @Before
    fun forgetLauncher() {
        UiHelper.MAIN_P = ""
    }

    private fun open() = Robolectric.buildActivity(CustomActivity::class.java).setup()

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper each round so the
     * posted result can be applied; once MAIN_P is filled, the remaining rounds do nothing and the
     * value is asserted.
     */
    private fun awaitLauncher() {
        repeat(100) {
            if (UiHelper.MAIN_P.isNullOrBlank()) {
                Thread.sleep(50)
                main.idle()
            }
        }
        assertEquals("com.example.launcher", UiHelper.MAIN_P)
    }

    private fun openAndLoad(): Activity = open().get().also { awaitLauncher() }

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * Takes the next recorded started intent off the queue, so consecutive calls see successive
     * starts.
     */
    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity

    private fun prefs(activity: Activity) = activity.getSharedPreferences("Pref_$app", 0)

    private fun goOffline(activity: Activity) {
        shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
    }

    /**
     * When press is true, it clicks the positive button and idles the looper so the click's
     * effects, such as a started intent, exist before the caller checks.
     */
    private fun dialog(title: Int, message: Int, press: Boolean = true): AlertDialog {
        val dialog = getLatestAlertDialog()
        assertEquals(dialog.context.getString(title), shadowOf(dialog).title)
        assertEquals(dialog.context.getString(message), shadowOf(dialog).message)
        if (press) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            main.idle()
        }
        return dialog
    }

    @Test
    fun opensAndAppliesTheLauncherFromTheConfigServer() {
        val activity = openAndLoad()
        listOf(R.id.more, R.id.share, R.id.policy).forEach { assertNotNull(activity.findViewById(it)) }
        click(activity, R.id.apply)
        val intent = started(activity)
        assertEquals("com.example.launcher/.ThemeActivity", intent.component!!.flattenToShortString())
        assertEquals(app, intent.getStringExtra("package"))
        // Only a positive value is required, since applying stores some timestamp under ATime.
        assertTrue(prefs(activity).getLong("ATime", 0) > 0)
    }

    @Test
    fun applyWithoutLauncherShowsErrorOnlineAndRetryOffline() {
        val activity = openAndLoad()
        // Blanking MAIN_P after loading makes apply behave as if no launcher were known: online it
        // shows the load error, and offline it shows the no-internet dialog, after whose positive
        // press MAIN_P is expected to be filled again.
        UiHelper.MAIN_P = ""
        click(activity, R.id.apply)
        dialog(R.string.error, R.string.load_error, press = false)
        goOffline(activity)
        click(activity, R.id.apply)
        assertNotNull(dialog(R.string.error, R.string.no_internet).getButton(AlertDialog.BUTTON_NEGATIVE))
        awaitLauncher()
    }

    @Test
    fun launcherThatWontStartIsOfferedFromTheStore() {
        val activity = openAndLoad()
        // With activity checking on, starting the unresolvable launcher component fails and no
        // ATime is written; checking is turned off again so the store intent from the dialog is
        // recorded.
        shadowOf(activity.application).checkActivities(true)
        click(activity, R.id.apply)
        assertEquals(0L, prefs(activity).getLong("ATime", 0))
        shadowOf(activity.application).checkActivities(false)
        dialog(R.string.no_launcher, R.string.install_launcher)
        assertEquals(store + "com.example.launcher", started(activity).dataString)
    }

    @Test
    fun reopenedAfterApplyAsksForRatingOnceUntilNewApplyAndWait() {
        // An apply in one activity makes the next opened one show the rating prompt, and accepting
        // it opens the store and sets RCount to 1; after a new apply, opening again adds no
        // dialog, so the latest is still the old prompt.
        click(openAndLoad(), R.id.apply)
        val activity = open().get()
        val prompt = dialog(R.string.rate, R.string.mesg)
        assertEquals(store + app, started(activity).dataString)
        assertEquals(1, prefs(activity).getInt("RCount", 0))
        click(open().get(), R.id.apply)
        open()
        assertSame(prompt, getLatestAlertDialog())
    }

    @Test
    fun moreMenuRatesAndUninstalls() {
        val activity = open().get()
        click(activity, R.id.more)
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        // Ids 1 and 2 select the rate and uninstall entries, and each starts one intent.
        menu.performIdentifierAction(1, 0)
        assertEquals(store + app, started(activity).dataString)
        menu.performIdentifierAction(2, 0)
        val delete = started(activity)
        assertEquals(Intent.ACTION_DELETE, delete.action)
        assertEquals("package:$app", delete.dataString)
    }

    @Test
    fun shareOffersTheShareText() {
        val activity = open().get()
        click(activity, R.id.share)
        val chooser = started(activity)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
        assertEquals(activity.getString(R.string.share, app), text)
    }

    @Test
    fun policyOpensThePolicyPage() {
        val activity = open().get()
        click(activity, R.id.policy)
        assertEquals("https://sites.example/view/launcher-themes", started(activity).dataString)
    }

    @Test
    fun backLeavesAndDestroyDropsThePendingLoad() {
        val controller = open()
        val activity = controller.get()
        awaitLauncher()
        UiHelper.MAIN_P = ""
        goOffline(activity)
        click(activity, R.id.apply)
        getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The positive press while offline with MAIN_P blank leaves a fetch pending; after back
        // and destroy, the sleep and idle let it finish, and MAIN_P must stay blank because the
        // destroyed screen drops the result.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        controller.destroy()
        Thread.sleep(500)
        main.idle()
        assertEquals("", UiHelper.MAIN_P)
    }
}
