/*
 * Bottom-anchored dialog that lets the user flip two on/off toggles, alarm and screenshot, and
 * reports both together when OK is pressed. The starting states come from MyInfo. Each toggle
 * changes only this dialog's field and its icon, and only OK passes the pair to the
 * OnSettingListener, so closing discards the changes.
 */
package com.velrelix.ui.dialog

import com.velrelix.helper.requireView
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageButton

import com.mntwon.viewting.R
import com.velrelix.AppIds
import com.velrelix.data.model.MyInfo

class AlarmSettingDialog : DialogFragment() {
    /**
     * A stored value of 0 means on, and any other value, such as 1, starts the toggle off. The
     * value is read once, when the dialog object is built.
     */
    var alarmOn: Boolean = MyInfo.alarm == 0
    var screenShotOn: Boolean = MyInfo.screenshot == 0
    /**
     * Set only through newInstance; when it is null, OK just dismisses.
     */
    var listener: OnSettingListener? = null

    companion object {
        fun newInstance(listener: OnSettingListener): AlarmSettingDialog {
            val dialog = AlarmSettingDialog()
            dialog.listener = listener
            return dialog
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        return View.inflate(activity, R.layout.popup_alarm_setting, null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        if (dialog != null) {
            val params = dialog.window.attributes
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            dialog.window.setGravity(Gravity.BOTTOM)
            dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupListeners()
    }

    private fun setupListeners() {
        requireView().findViewById<ImageButton>(AppIds.ViewIds.btnClose).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<ImageButton>(AppIds.ViewIds.btOk).setOnClickListener {
            // Arguments go screenshot first and alarm second, matching onSettingChanged's
            // parameter order.
            listener?.onSettingChanged(screenShotOn, alarmOn)
            dismiss()
        }
        // Icons are set before any click so the buttons show the starting states read from MyInfo.
        requireView().findViewById<ImageButton>(AppIds.ViewIds.btnAlarm).setImageResource(if (alarmOn) R.drawable.item_btn_alarm_on else R.drawable.item_btn_alarm_off)
        requireView().findViewById<ImageButton>(AppIds.ViewIds.btnScreenShot).setImageResource(if (screenShotOn) R.drawable.item_btn_alarm_on else R.drawable.item_btn_alarm_off)
        requireView().findViewById<ImageButton>(AppIds.ViewIds.btnAlarm).setOnClickListener {
            // Flips only the local flag; nothing reaches the listener until OK is pressed.
            alarmOn = !alarmOn
            requireView().findViewById<ImageButton>(AppIds.ViewIds.btnAlarm).setImageResource(if (alarmOn) R.drawable.item_btn_alarm_on else R.drawable.item_btn_alarm_off)
        }
        requireView().findViewById<ImageButton>(AppIds.ViewIds.btnScreenShot).setOnClickListener {
            screenShotOn = !screenShotOn
            requireView().findViewById<ImageButton>(AppIds.ViewIds.btnScreenShot).setImageResource(if (screenShotOn) R.drawable.item_btn_alarm_on else R.drawable.item_btn_alarm_off)
        }
    }

    /**
     * Receives both final states at once, even if only one was changed.
     */
    interface OnSettingListener {
        fun onSettingChanged(screenShot: Boolean, alarm: Boolean)
    }
}
