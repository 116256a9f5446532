package com.dalsalia.app.videodownloader

import com.dalsalia.app.videodownloader.ui.library.LibraryFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTest() {
    @Test
    fun opensOnTheLibraryWithThePlayerPanelHidden() {
        val activity = startMain()
        val host = activity.supportFragmentManager.findFragmentById(com.sun.ai.app.tube.videodownloader.R.id.nav_host_fragment)!!
        assertTrue(host.childFragmentManager.primaryNavigationFragment is LibraryFragment)
        val panel = BottomSheetBehavior.from(activity.findViewById<android.view.View>(com.sun.ai.app.tube.videodownloader.R.id.player_panel)!!)
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, panel.state)
    }
}
