/*
 * An activity with no content of its own, whose creation only runs the base AppCompatActivity
 * setup.
 */
package me.altedor.downit

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class MediaPlayerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
