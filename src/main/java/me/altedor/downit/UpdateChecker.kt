/*
 * Keeps the newest known release (version code, name, published flag) in a private key-value sheet
 * and compares it with the installed version code. setUpdateInfo writes release, version and
 * published from JSON with keys v, n and p. isUpdateAlreadyFound, getUpdateFoundUpdateInfo and
 * isPublished read those keys back. get reports a stored newer release at once; otherwise it
 * fetches the same JSON over HTTP asynchronously and stores and reports it only if newer. Errors
 * are swallowed, giving defaults or false.
 */
package me.altedor.downit

import android.content.Context
import android.os.SystemClock

import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.Task

import me.altedor.kt.tools.PrivateStorageSheet
import me.altedor.kt.tools.Tools
import me.altedor.tools.Logger
import me.altedor.tools.net.Http

import org.json.JSONObject

const val UPDATE_CHECKER_SHEET = "me.musta.downit.APPS_INFO"
const val UPDATE_REQUEST_CODE = 1000

/** Can be used by any component of the application
 * ||check updates if available||get update availability state||set avaiable update informations
 */
class UpdateChecker(val app : Context) {
    private val appinfolink = "http://www.downit-apps.example/android/appsinfo/p/downit/xyz_01cc2345jj67e__c89pl__"

    private val sheet = PrivateStorageSheet(app,UPDATE_CHECKER_SHEET)

    @Deprecated("useless")
    fun getLastTimeRequested () = try { sheet["last_update_time_check","-1"].toLong() } catch (e: Exception) { -1L }
    /**
     * Missing or unparsable values give UpdateInfo(0, "", false), so with nothing stored no
     * release counts as newer.
     */
    private fun getLastStoredInfo () = try {
        UpdateInfo(sheet["release","0"].toLong(),
                sheet["version", ""],
                sheet["published", "false"] == "true")
    }catch (e:Exception) { UpdateInfo(0,"",false) }

    fun setUpdateInfo(infojson : String) {
        try {
            val json = JSONObject(infojson)
            // A missing or mistyped key throws here, before any write, so the stored release stays
            // unchanged.
            val info = UpdateInfo(json.getLong("v"),json.getString("n"),json.getBoolean("p"))
            sheet["release"] = info.versionCode.toString()
            sheet["version"] = info.versionName
            sheet["published"] = info.published.toString()
        } catch (e:Exception) { }
    }

    fun isUpdateAlreadyFound () = try { isUpdateAvaiable(getLastStoredInfo()) } catch (e:Exception) { false }

    fun getUpdateFoundUpdateInfo() = getLastStoredInfo()

    @Deprecated("useless")
    fun get(updateCheckListener: UpdateCheckListener) {
        try {
            // This return leaves get itself, so no network request is made when a newer release is
            // already stored.
            getLastStoredInfo().let { if(isUpdateAvaiable(it)) { try { updateCheckListener.onGetInfo(it) } catch (e:Exception) { }; return } }
        } catch (e:Exception) { }

        try {
            Http.getAsync(appinfolink) {
                // Stores milliseconds since boot, recorded whether or not the response parses.
                try { sheet["last_update_time_check"] = SystemClock.elapsedRealtime().toString() } catch (e: Exception) { }

                try {
                    val json = JSONObject(it)
                    // A fetched release that is not newer is neither stored nor reported.
                    UpdateInfo(json.getLong("v"),json.getString("n"),json.getBoolean("p")).let { newUpdateInfo ->
                        if(isUpdateAvaiable(newUpdateInfo)) {
                            try{
                                sheet["release"] = newUpdateInfo.versionCode.toString()
                                sheet["version"] = newUpdateInfo.versionName
                                sheet["published"] = newUpdateInfo.published.toString()
                            } catch (e:Exception) { }

                            updateCheckListener.onGetInfo(newUpdateInfo)
                        }
                    }
                } catch (e:Exception) { }
            }.start()
        }catch (e:Throwable){ }
    }

    /**
     * Installed 12 with stored 13 gives true; stored 12 or 0 gives false.
     */
    private fun isUpdateAvaiable(info: UpdateInfo) = try { Tools.appVersionCode(app) < info.versionCode && info.versionCode >= 0} catch (e:Exception) { false }

    /** To check for system supported app update type */
    @Deprecated("useless")
    fun systemCheck() {
        val appUpdateManager = AppUpdateManagerFactory.create(app)
        val appUpdateInfoTask :Task<AppUpdateInfo> = appUpdateManager.appUpdateInfo

        // Runs only when the Play update-info task succeeds; failures have no listener.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            }
        }
    }

    /** Check if app is published; always true while logging is enabled */
    fun isPublished() : Boolean = Logger.isLoggingState() || try {
        getLastStoredInfo().let {
            val appVersionCode = Tools.appVersionCode(app).toLong()
            // && binds before ||: true if the installed code matches the stored one and it is
            // flagged published, or a newer release is stored. Installed 12, stored 12 unpublished
            // gives false.
            it.published && appVersionCode == it.versionCode || appVersionCode < it.versionCode
        }
    } catch (e: Exception) { false }
}
