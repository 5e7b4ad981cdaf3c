/*
 * Sets up the custom screen inside the given activity: it sets the layout, wires the apply button
 * to UiHelper.apply and shows UiHelper's alert when UiHelper.init returns true. It then reads a
 * properties file from the configured URL on a background thread and copies its package and class
 * entries into UiHelper on the UI thread.
 */
package io.theme.launcher

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import java.net.URL
import java.util.Properties

class CustomUI(private val activity: Activity, savedInstanceState: Bundle?) {

    /**
     * This is read only on the UI thread, so a fetch that finishes after destroy leaves MAIN_P and
     * MAIN_C unchanged.
     */
    private var destroyed = false

    init {
        activity.setContentView(R.layout.custom_ui)
        activity.findViewById<Button>(R.id.apply).setOnClickListener {
            UiHelper.apply(activity, this)
        }
        if (UiHelper.init(activity)) {
            UiHelper.showAlert(activity)
        }
        load()
    }

    fun load() {
        val url = activity.getString(R.string.config_url)
        Thread {
            try {
                val config = Properties()
                URL(url).openStream().use { config.load(it) }
                activity.runOnUiThread {
                    if (!destroyed) {
                        UiHelper.MAIN_P = config.getProperty("package")
                        UiHelper.MAIN_C = config.getProperty("class")
                    }
                }
            } catch (ignored: Exception) {

            }
        }.start()
    }

    fun canGoBack(): Boolean = true

    fun destroy() {
        destroyed = true
    }

}
