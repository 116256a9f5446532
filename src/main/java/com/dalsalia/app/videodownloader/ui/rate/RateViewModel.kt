/*
 * Provides the rating value the rate dialog shows, plus a coroutine that steps it through whole
 * stars.
 */
package com.dalsalia.app.videodownloader.ui.rate

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import javax.inject.Inject

@HiltViewModel
class RateViewModel @Inject constructor() : ViewModel() {
    val _rate = MutableLiveData<Float>()

    // Steps the rating from 1 to 5 stars to hint at the gesture
    fun guideRate() {
        // The coroutine runs in viewModelScope, so it is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            (1..5).forEach {
                _rate.postValue(it.toFloat())
                // Each step waits 150 ms, so the run takes about 750 ms.
                delay(150)
            }
        }
    }
}
