package fm.touhou.touhoufm.ui

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.facebook.drawee.backends.pipeline.Fresco

import fm.touhou.touhoufm.R
import fm.touhou.touhoufm.service.RadioPlayback
import fm.touhou.touhoufm.ui.fragment.HomeFragment
import fm.touhou.touhoufm.ui.fragment.SettingsFragment

/**
 * Shows HomeFragment, and the settings screen from main_menu. While started it is the client of a
 * running RadioPlayback, whose playing status the play button shows.
 */
class MainActivity : AppCompatActivity(), RadioPlayback.Callbacks {

    private val mRadioPlaybackConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            (binder as RadioPlayback.LocalBinder).serviceInstance.registerClient(this@MainActivity)
        }

        override fun onServiceDisconnected(name: ComponentName?) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // SimpleDraweeView in HomeFragment's layout needs Fresco before it is inflated.
        if (!Fresco.hasBeenInitialized())
            Fresco.initialize(this)
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().replace(android.R.id.content, HomeFragment()).commit()
    }

    override fun onStart() {
        super.onStart()
        // Flags 0: binds only to a RadioPlayback that a PLAY intent has started.
        bindService(Intent(this, RadioPlayback::class.java), mRadioPlaybackConnection, 0)
    }

    override fun onStop() {
        unbindService(mRadioPlaybackConnection)
        super.onStop()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_settings) {
            supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, SettingsFragment())
                    .addToBackStack(null)
                    .commit()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun setPlayingStatus(isPlaying: Boolean) {
        findViewById<View>(R.id.button_play)?.isSelected = isPlaying
    }
}
