/*
 * Stand-in of the device platform's task manager: the tasks of the run, the one of the activity
 * shown on top.
 */
package motorola.core_services.activity

import android.app.ActivityManager
import android.content.Context
import motorola.core_services.screenhelper.MotoScreenHelperManager

class MotoActivityTaskManager private constructor(private val context: Context) {

    fun getTasks(maxNum: Int, filterOnlyVisibleRecents: Boolean, keepIntentExtra: Boolean, displayId: Int): List<ActivityManager.RunningTaskInfo> {
        val activity = MotoScreenHelperManager.getInstance(context).topActivity() ?: return emptyList()
        return listOf(ActivityManager.RunningTaskInfo().apply {
            topActivity = activity.componentName
            baseActivity = activity.componentName
            taskId = activity.taskId
        }).take(maxNum)
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): MotoActivityTaskManager? = MotoActivityTaskManager(context.applicationContext)
    }
}
