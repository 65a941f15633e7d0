// Stand-in for Play Core's in-app update AppUpdateManager (not served here).
package com.google.android.play.core.appupdate;

import com.google.android.play.core.tasks.Task;

public interface AppUpdateManager {
    Task<AppUpdateInfo> getAppUpdateInfo();
}
