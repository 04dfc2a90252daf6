/*
 * Prints the launched screen's class name, the start button's text and every settings entry title,
 * with each nested group's entries indented two more spaces than the group.
 */
package com.talveza.smartvolume

import android.app.Activity
import android.preference.PreferenceFragment
import android.preference.PreferenceGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's start. Robolectric plays Android: this does the host's part and no more. It takes the
 * launch intent from the package manager, so the manifest decides what opens, starts that activity
 * and prints what the screen shows. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, intent).setup().get()

        println("Screen: " + screen.simpleName)
        println("Button: " + (activity.findViewById(R.id.start_service) as TextView).text)
        val fragment = activity.fragmentManager.findFragmentById(R.id.settings) as PreferenceFragment
        printEntries(fragment.preferenceScreen, "")
    }

    private fun printEntries(group: PreferenceGroup, indent: String) {
        // A group's children print right after its title and before its next sibling, so the
        // output keeps the screen's order; a group with no entries prints only its title.
        for (i in 0 until group.preferenceCount) {
            val preference = group.getPreference(i)
            println(indent + preference.title)
            if (preference is PreferenceGroup) printEntries(preference, "$indent  ")
        }
    }
}
