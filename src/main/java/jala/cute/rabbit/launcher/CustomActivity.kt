/*
 * Hosts a CustomUI: it is created in onCreate, destroyed in onDestroy before super runs, and the
 * back key finishes the activity only when canGoBack returns true.
 */
package jala.cute.rabbit.launcher

import android.app.Activity
import android.os.Bundle
import io.theme.launcher.CustomUI

class CustomActivity : Activity() {

    private lateinit var ui : CustomUI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = CustomUI(this, savedInstanceState)
    }

    override fun onDestroy() {
        ui.destroy()
        super.onDestroy()
    }

    override fun onBackPressed() {
        if(ui.canGoBack()) {
            super.onBackPressed()
        }
    }

}
