/*
 * Lets the user choose a preferred gender (all, female or male) and stores it in MyInfo.favSex as
 * one of the Int constants on AppConfig.instance. bindGenderOptions checks the matching button,
 * and OK maps the checked button back to its constant. An unchanged choice closes, a change while
 * MyInfo.pointSex is zero or less is applied directly, and otherwise a MessageDialog asks first.
 * applyGender then either sends the user to the shop prompt or saves the value and closes.
 */
package com.velrelix.ui.dialog

import android.content.Intent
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
import android.widget.RadioButton
import com.mntwon.viewting.R
import com.velrelix.AppConfig
import com.velrelix.AppIds
import com.velrelix.data.model.MyInfo
import com.velrelix.ui.activity.ShopActivity

class FavSexDialog : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)

        return View.inflate(activity, R.layout.popup_fav_sex, null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        if (dialog != null) {
            val wlp = dialog.window!!.attributes

            wlp.width = ViewGroup.LayoutParams.MATCH_PARENT
            wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            dialog.window!!.setGravity(Gravity.BOTTOM)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindGenderOptions()
    }

    private fun bindGenderOptions() {
        val favSex = MyInfo.favSex
        // If the stored value matches none of the three constants, no button starts checked.
        if (favSex == AppConfig.instance.favSexAll) {
            view!!.findViewById<RadioButton>(AppIds.ViewIds.rb_sex_all)
                .setChecked(true)
        } else if (favSex == AppConfig.instance.favSexFemale) {
            view!!.findViewById<RadioButton>(AppIds.ViewIds.rb_sex_female)
                .setChecked(true)
        } else if (favSex == AppConfig.instance.favSexMale) {
            view!!.findViewById<RadioButton>(AppIds.ViewIds.rb_sex_male)
                .setChecked(true)
        }

        view!!.findViewById<ImageButton>(AppIds.ViewIds.btnClose)
            .setOnClickListener { view -> dismiss() }

        view!!.findViewById<ImageButton>(AppIds.ViewIds.btOk).setOnClickListener {
            // Starting from the stored value means that with nothing checked, OK sees no change
            // and just closes.
            var sex: Int = MyInfo.favSex
            if (view!!.findViewById<RadioButton>(AppIds.ViewIds.rb_sex_all)
                    .isChecked
            ) {
                sex = AppConfig.instance.favSexAll
            } else if (view!!.findViewById<RadioButton>(AppIds.ViewIds.rb_sex_female)
                    .isChecked
            ) {
                sex = AppConfig.instance.favSexFemale
            } else if (view!!.findViewById<RadioButton>(AppIds.ViewIds.rb_sex_male)
                    .isChecked
            ) {
                sex = AppConfig.instance.favSexMale
            }

            val selectedSex = sex
            if (selectedSex == MyInfo.favSex) {
                dismiss()
            } else if (MyInfo.pointSex <= 0) {
                applyGender(selectedSex)
            } else {
                val title: String = getString(R.string.fav_gender_2)
                val msg: String = getString(R.string.fav_gender_3)

                // The change is applied only when the clicked view is btn_ok; a null view or any
                // other button keeps the old value.
                MessageDialog.newInstance(title, msg, true, View.OnClickListener { button: View? ->
                    if (button != null) {
                        if (button.id == R.id.btn_ok) {
                            applyGender(selectedSex)
                        }
                    }
                }).show(fragmentManager, "")
            }
        }
    }

    companion object {
        fun newInstance(): FavSexDialog {
            val frag = FavSexDialog()
            return frag
        }
    }

    private fun applyGender(favSex: Int) {
        // Saving requires cash of at least pointSex: pointSex 3 with cash 2 shows the charge
        // prompt, and pointSex 3 with cash 3 saves.
        if (MyInfo.pointSex > MyInfo.cash) {
            val title: String = getString(R.string.common_charge_point_title)
            val msg: String = getString(R.string.common_not_enough_point)
            MessageDialog.newInstance(title, msg, View.OnClickListener { view: View? ->
                if (view?.id == R.id.btn_ok) {
                    // Going to the shop does not save the choice, and this dialog is left as it
                    // is.
                    this.startActivity(Intent(context, ShopActivity::class.java))
                }
            }).show(fragmentManager, "")
        } else {
            MyInfo.favSex = favSex
            dismiss()
        }
    }
}
