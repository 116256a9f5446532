/*
 * A one-shot signal through LiveData, which keeps its last value. An observer attached later, such
 * as MainActivity's after recreation, therefore receives that value at once.
 */
package com.dalsalia.app.videodownloader.player

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** Shared by MainActivity and its screens: a screen asks for the player panel, MainActivity opens it. */
class PlayerSharedViewModel : ViewModel() {
    val showPlayerEvent = MutableLiveData<Unit>()

    fun showPlayer() {
        showPlayerEvent.value = Unit
    }
}
