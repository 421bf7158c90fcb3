/*
 * Posts the reminder notification through ReminderNotifier as a WorkManager job, but only when the
 * app's own process is not at foreground, foreground-service or service importance and DataManager
 * reports a logged-in user. It always returns success, so a skipped reminder is not retried.
 */
package com.tallevex.tippy.notification

import android.app.ActivityManager
import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.tallevex.tippy.model.DataManager
import reminder.ReminderNotifier

class ReminderNotificationWorker(
    context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    override fun doWork(): Result {
        val activityManager = applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningAppProcesses = activityManager.runningAppProcesses
        val packageName = applicationContext.packageName

        // The reminder is only shown while the app is not in the foreground or running a service
        var isAppRunning = false
        // When runningAppProcesses is null, the app counts as not running, so the reminder can
        // still be shown.
        if (runningAppProcesses != null) {
            for (process in runningAppProcesses) {
                println("process info ${process.processName}")
                // Only a process whose name exactly equals the package name is checked, so other
                // processes of the app, such as ones with a suffixed name, are ignored.
                if (process.processName == packageName) {
                    val importance = process.importance
                    if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                        importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE ||
                        importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
                        isAppRunning = true
                        break
                    }
                }
            }
        }

        if (!isAppRunning) {
            val isUserLogged = DataManager.getInstance().isUserLogged()
            if (isUserLogged) {
                ReminderNotifier.show(applicationContext)
            }
        }
        return Result.success()
    }
}
