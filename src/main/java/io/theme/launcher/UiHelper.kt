/*
 * Wires an activity's more, share and policy buttons, launches a target launcher activity, and
 * decides when to show a rating prompt. All state lives in one private SharedPreferences file:
 * apply writes ATime after a successful launch, showAlert writes VIEWTIME, and rateFromPopup
 * writes RTime and increments RCount. init reads these four values to return whether the prompt is
 * due. MAIN_P and MAIN_C must hold a package and class name before apply can launch anything;
 * while MAIN_P is blank, apply shows an error dialog instead.
 */
package io.theme.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.text.format.DateUtils
import android.view.Menu
import android.view.View
import android.widget.ImageButton
import android.widget.PopupMenu

object UiHelper {

    /**
     * Every preference read and write here uses this one file, so the timestamps and count persist
     * across launches.
     */
    private const val PName = "Pref_jala.cute.rabbit.launcher"

    /**
     * Package name of the launcher that apply starts; while it is null or blank, apply reports an
     * error rather than launching.
     */
    internal var MAIN_P: String? = ""
    internal var MAIN_C: String? = ""

    private const val ATime = "ATime"
    private const val RTime = "RTime"
    private const val RCount = "RCount"
    private const val VIEWTIME = "VIEWTIME"

    /**
     * Sets the button listeners, then returns true only when all three conditions hold: an apply
     * happened after the last prompt view, the rating wait has passed, and five minutes have
     * passed since the last view.
     */
    internal fun init(activity: Activity): Boolean {
        activity.findViewById<ImageButton>(R.id.more).setOnClickListener {
            UiHelper.showMenu(activity, it)
        }

        activity.findViewById<ImageButton>(R.id.share).setOnClickListener {
            UiHelper.share(activity)
        }

        activity.findViewById<ImageButton>(R.id.policy).setOnClickListener {
            UiHelper.policy(activity)
        }

        var isAlert = false
        val pref = activity.getSharedPreferences(PName, Activity.MODE_PRIVATE)
        val atime = pref.getLong(ATime, 0)
        val rtime = pref.getLong(RTime, 0)
        val vtime = pref.getLong(VIEWTIME, 0)
        val rcount = pref.getInt(RCount, 0)
        // Prompt only after an apply since the last prompt; the wait grows with the rating count
        if (atime > vtime) {
            // Example: with rcount 4 the wait is 4 * 5 = 20 hours since the last rating; with
            // rcount 3 or less it is a flat 900000 ms, which is 15 minutes.
            val time = if (rcount > 3) (rcount * 5 * DateUtils.HOUR_IN_MILLIS) else 900000L
            // The five-minute gap since VIEWTIME keeps the prompt from reappearing right after it
            // was shown.
            if (System.currentTimeMillis() - rtime > time && System.currentTimeMillis() - vtime > (5 * 60 * 1000)) {
                isAlert = true
            }
        }
        return isAlert
    }

    internal fun showAlert(activity: Activity) {
        // VIEWTIME is stored before the dialog shows, so even a cancelled prompt counts as viewed,
        // and ATime must advance again before init returns true.
        activity.getSharedPreferences(PName, Activity.MODE_PRIVATE)
            .edit()
            .putLong(VIEWTIME, System.currentTimeMillis())
            .apply()

        AlertDialog.Builder(activity)
            .setTitle(R.string.rate)
            .setMessage(R.string.mesg)
            .setPositiveButton(R.string.btn_rate) { _, _ ->
                UiHelper.rateFromPopup(activity)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .show()
    }

    private fun rateFromPopup(activity: Activity) {
        val pref = activity.getSharedPreferences(PName, Activity.MODE_PRIVATE)
        // Raising RCount past 3 switches init to the longer wait, which grows by 5 hours for each
        // further rating.
        pref.edit()
            .putLong(RTime, System.currentTimeMillis())
            .putInt(RCount, pref.getInt(RCount, 0) + 1)
            .apply()

        UiHelper.toUrl(activity, activity.packageName)
    }

    internal fun apply(activity: Activity, ui: CustomUI) {
        if (MAIN_P.isNullOrBlank()) {
            // Connectivity decides the message: when online, loading failed for another reason;
            // when offline, Retry calls ui.load.
            if (checkInternet(activity)) {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.error)
                    .setMessage(R.string.load_error)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show()
            } else {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.error)
                    .setMessage(R.string.no_internet)
                    .setPositiveButton(R.string.retry) { _, _ -> ui.load() }
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
                    .show()
            }
        } else {
            val ap = MAIN_P!!
            // From Android 11 (API R), package visibility rules can hide installed apps from
            // getPackageInfo, so the install check is skipped there and the launch attempt
            // decides.
            if (!isInstalled(activity, ap) && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.no_launcher)
                    .setMessage(R.string.install_launcher)
                    .setPositiveButton(R.string.yes) { _, _ ->
                        UiHelper.toUrl(activity, ap)
                    }
                    .setNegativeButton(R.string.no, null)
                    .create()
                    .show()
            } else {
                // Any exception from building or starting the intent, including a null MAIN_C,
                // leads to the install dialog below.
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.setClassName(ap, MAIN_C!!)
                    intent.putExtra("package", activity.packageName)
                    activity.startActivity(intent)

                    // ATime is written only after startActivity returns without throwing, so a
                    // failed launch never makes the rating prompt eligible.
                    val pref = activity.getSharedPreferences(PName, Activity.MODE_PRIVATE)
                    pref.edit()
                        .putLong(ATime, System.currentTimeMillis())
                        .apply()
                } catch (ignored: Exception) {
                    AlertDialog.Builder(activity)
                        .setTitle(R.string.no_launcher)
                        .setMessage(R.string.install_launcher)
                        .setPositiveButton(R.string.yes) { _, _ ->
                            UiHelper.toUrl(activity, ap)
                        }
                        .setNegativeButton(R.string.no, null)
                        .create()
                        .show()
                }
            }
        }
    }

    private fun checkInternet(activity: Activity): Boolean {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null activeNetworkInfo (no network) yields false.
        return cm.activeNetworkInfo?.isConnected == true
    }

    private fun isInstalled(activity: Activity, pack: String): Boolean {
        return try {
            activity.packageManager.getPackageInfo(pack, 0)
            true
        } catch (ignored: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * The market scheme is tried first; if it throws, for example when no app handles it, the web
     * store page is opened instead.
     */
    internal fun toUrl(activity: Activity, pack: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pack")))
        } catch (ex: Exception) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pack")))
        }
    }

    private fun showMenu(activity: Activity, view: View) {
        val popup = PopupMenu(activity, view)
        popup.menu.add(Menu.FIRST, 1, Menu.FIRST, R.string.menu_rate)
        popup.menu.add(Menu.FIRST, 2, Menu.FIRST, R.string.menu_delete)
        // Item id 1 rates the app; any other id, which here can only be 2, starts the uninstall.
        popup.setOnMenuItemClickListener { item ->
            if (item == null) return@setOnMenuItemClickListener false
            if (item.itemId == 1) {
                UiHelper.rate(activity)
            } else {
                UiHelper.delete(activity)
            }

            true
        }
        popup.show()
    }

    private fun rate(activity: Activity) {
        UiHelper.toUrl(activity, activity.packageName)
    }

    private fun share(activity: Activity) {
        try {
            val text = activity.resources.getString(R.string.share, activity.packageName)
            val intent = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text)

            activity.startActivity(Intent.createChooser(intent, "Share using..."))
        } catch (ignored: Exception) {

        }
    }

    private fun delete(activity: Activity) {
        try {
            // ACTION_DELETE with this app's package URI asks the system to uninstall this app.
            activity.startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:${activity.packageName}")))
        } catch (ignored: Exception) {

        }
    }

    private fun policy(activity: Activity) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://sites.example/view/launcher-themes")))
        } catch (ignored: Exception) {

        }
    }

}
