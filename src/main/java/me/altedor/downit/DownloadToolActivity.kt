/*
 * Declares an activity whose creation only runs the base setup and sets no layout.
 */
package me.altedor.downit

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class DownloadToolActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }
}
