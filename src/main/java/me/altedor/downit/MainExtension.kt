/*
 * Provides helpers for Main around drawing over other apps and opening UI outside the normal flow.
 * Constructing it checks the overlay permission and, if it is missing, sends the user to the
 * system settings screen. The other methods start DownloadToolActivity in a new task, show a
 * simple alert, or add a floating bubble. The bubble reopens Main with a share intent and is
 * removed when tapped or after five seconds.
 */
package me.altedor.downit

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import me.altedor.tools.Async

class MainExtension(val main: Main) {

    init {
        if (!haveSystemAlertPermission()) {
            // Opening settings does not wait for the user's answer, so the permission may still be
            // missing when construction returns.
            askUserForFloatingDialogsPermision()
        }

    }

    fun askUserForFloatingDialogsPermision() {
        val intent = Intent()
        intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        main.startActivity(intent)
    }

    fun haveSystemAlertPermission(): Boolean {
        // Below Android M, overlay drawing is granted at install time, so this reports true there.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.canDrawOverlays(main)
        } else {
            true
        }

    }

    fun showDialog() {
        val intent = Intent(main, DownloadToolActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        main.startActivity(intent)
    }

    fun showAlert() {
        val builder = AlertDialog.Builder(main)
        builder.setMessage("Hello World")
        builder.setPositiveButton(main.getString(R.string.ok_text)) { dialogInterface, _ ->
            dialogInterface.dismiss()
        }
        builder.setCancelable(true)
        val alert = builder.create()
        alert.show()
    }


    private fun showFloatingBubble() {
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )


        // With BOTTOM or RIGHT gravity, x and y of 100 are offsets from the bottom-right corner.
        params.gravity = Gravity.BOTTOM or Gravity.RIGHT

        params.x = 100
        params.y = 100

        val layout =
            main.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val view =
            LayoutInflater.from(main).inflate(R.layout.bubble_dialog, null)


        layout.addView(view, params)

        view.setOnClickListener {

            // A tap reopens Main with a plain-text ACTION_SEND carrying a fixed text extra.
            // Failures of both the launch and the removal are ignored.
            val intent = Intent(main, Main::class.java)
            intent.putExtra(android.content.Intent.EXTRA_TEXT, "https://clipboard")
            intent.setType("text/plain")
            intent.setAction(Intent.ACTION_SEND)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                main.startActivity(intent)
            } catch (e: Exception) {

            }

            try {
                layout.removeView(view)
            } catch (e: Exception) {

            }
        }


        // Remove the bubble automatically after five seconds
        Async.run {
            try {
                Thread.sleep(5000)
            } catch (e: Exception) {
            }
            // If a tap already removed the view, this second removeView fails and the error is
            // ignored.
            try {
                layout.removeView(view)
            } catch (e: Exception) {
            }
        }
    }


}
