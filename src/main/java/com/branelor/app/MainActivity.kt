/*
 * Hosts the main layout and lets its fragments handle a back press before the activity does.
 */
package com.branelor.app

import androidx.appcompat.app.AppCompatActivity
import com.branelor.theprojschool.R
import core.app.common.ui.base.BackPressHandler

class MainActivity : AppCompatActivity(R.layout.main_activity) {

    override fun onBackPressed() {
        // Fragments that do not implement BackPressHandler never block; all stops at the first
        // handler that returns false, so later handlers are not asked.
        if (supportFragmentManager.fragments.all { it !is BackPressHandler || it.onBackPressed() }) {
            super.onBackPressed()
        }
    }
}
