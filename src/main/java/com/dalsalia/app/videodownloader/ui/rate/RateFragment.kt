/*
 * Shows a title-less rating dialog whose star bar is animated by RateViewModel and then read when
 * the user taps OK. The fragment observes the view model's rating LiveData before starting the
 * animation, so each posted step moves the bar. OK with a rating above 4 stores the
 * "isShowRateToUser" flag and opens the store page for this app's own package. A lower rating, or
 * Cancel, raises the cached "minTotalSuccess" value, and the low-rating path also offers to
 * compose a feedback email.
 */
package com.dalsalia.app.videodownloader.ui.rate

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.viewModels
import by.kirich1409.viewbindingdelegate.viewBinding
import com.blankj.utilcode.util.CacheDiskStaticUtils
import com.blankj.utilcode.util.LogUtils
import com.sun.ai.app.tube.videodownloader.R
import com.dalsalia.app.videodownloader.databinding.FragmentRateBinding
import com.dalsalia.app.videodownloader.util.StoreUtils
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(androidx.fragment.app.DialogFragment::class)
class RateFragment : Hilt_RateFragment(R.layout.fragment_rate) {
    private val viewModel: RateViewModel by viewModels()
    private val binding: FragmentRateBinding by viewBinding(FragmentRateBinding::bind)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Drops the dialog's title bar so only the inflated layout is shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing with viewLifecycleOwner stops updates once the view is destroyed, so the
        // binding is never touched after that.
        viewModel._rate.observe(viewLifecycleOwner) {
            binding.ratingBar.rating = it
        }
        viewModel.guideRate()

        binding.btnOk.setOnClickListener {
            // The check is strictly greater than 4, so a rating of exactly 4 goes to the feedback
            // branch.
            if (binding.ratingBar.rating > 4) {
                this.dismiss()
                CacheDiskStaticUtils.put("isShowRateToUser", "1")
                StoreUtils.openStoreWithPackage(requireContext(), requireContext().packageName)
            } else {
                // A missing or non-numeric cached value falls back to 1.
                val timeToShowRate = CacheDiskStaticUtils.getString("minTotalSuccess", "1").toIntOrNull() ?: 1
                // Stored values go 1 to 5, then 5 to 10; 10 or any other value stays at 10.
                CacheDiskStaticUtils.put("minTotalSuccess", (if (timeToShowRate == 1) 5 else 10).toString())
                AlertDialog.Builder(requireContext()).apply {
                    setTitle(R.string.feedback)
                    setMessage(R.string.msg_feedback)
                    // Cancel closes only the rating dialog and sends nothing.
                    setNegativeButton(android.R.string.cancel) { dialog, which ->
                        this@RateFragment.dismiss()
                    }
                    setPositiveButton(android.R.string.ok) { dialog, which ->
                        this@RateFragment.dismiss()
                        val deviceInfo =
                            "Device: ${android.os.Build.MODEL}"
                        val subject = "[${getString(R.string.feedback)}] ${getString(R.string.app_name)}"
                        val text =
                            "App: 1.0.9 / 9\n"
                        val body = text + "$deviceInfo\n---\n\n[${getString(R.string.feedback)}]\n"
                        val intent = Intent(Intent.ACTION_SENDTO)
                        intent.data = Uri.parse("mailto:") // only email apps should handle this
                        intent.putExtra(
                            Intent.EXTRA_EMAIL,
                            arrayOf("feedback@app.example")
                        )
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
                        intent.putExtra(Intent.EXTRA_TEXT, body)
                        // The email app is started only if some activity can handle the intent,
                        // and a failing start is logged instead of crashing.
                        if (intent.resolveActivity(requireContext().packageManager) != null) {
                            try {
                                startActivity(intent)
                            } catch (e: Exception) {
                                LogUtils.e(e)
                            }
                        }
                    }
                    show()
                }
            }
        }
        binding.btnCancel.setOnClickListener {
            // Cancel raises the threshold the same way as a low rating does, then closes the
            // dialog.
            val timeToShowRate = CacheDiskStaticUtils.getString("minTotalSuccess", "1").toIntOrNull() ?: 1
            CacheDiskStaticUtils.put("minTotalSuccess", (if (timeToShowRate == 1) 5 else 10).toString())
            this.dismiss()
        }
    }

}
