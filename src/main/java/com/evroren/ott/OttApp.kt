/*
 * Sets up the process-wide singletons once when the process starts, in a fixed order: content
 * cache, profiles, reminders, wake-up watching, then cache tidying.
 */
package com.evroren.ott

import android.app.Application
import com.evroren.ott.data.CacheTidy
import com.evroren.ott.data.ContentCache
import com.evroren.ott.data.Profiles
import com.evroren.ott.ui.ReminderCenter

/** The app's start: the process-wide parts, once per process. */
class OttApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ContentCache.init(this)
        Profiles.load(this)
        ReminderCenter.start(this)
        AutoStart.watchWakeUps(this)
        CacheTidy.run(this)
    }
}
