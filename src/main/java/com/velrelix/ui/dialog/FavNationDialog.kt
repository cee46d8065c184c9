/*
 * Lets the user pick one preferred region code from a set of radio buttons and stores it in
 * MyInfo.favNation. bindNationOptions checks the button for the current code. On OK it maps the
 * checked button back to its code and chooses a path: an unchanged choice just closes, a change
 * away from "auto" is applied directly, and any other change first asks for confirmation in a
 * MessageDialog. applyNation is the single place the value is written; it compares MyInfo.pointSex
 * with MyInfo.cash and either opens the shop prompt or saves and closes.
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
import com.velrelix.AppIds
import com.velrelix.data.model.MyInfo
import com.velrelix.ui.activity.ShopActivity

class FavNationDialog : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)

        return View.inflate(activity, R.layout.popup_fav_nation, null)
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

        bindNationOptions()
    }

    private fun bindNationOptions() {
        // Codes are matched exactly and case matters, so "AS" and "SA" select the region buttons
        // while lowercase codes select countries; "auto" and any code not listed check rb_all.
        when (MyInfo.favNation) {
            "kr" -> view!!.findViewById<RadioButton>(AppIds.ViewIds.rb_kr)
                .setChecked(true)
            "th" -> view!!.findViewById<RadioButton>(AppIds.ViewIds.rb_th)
                .setChecked(true)
            "vn" -> view!!.findViewById<RadioButton>(AppIds.ViewIds.rb_vn)
                .setChecked(true)
            "id" -> view!!.findViewById<RadioButton>(AppIds.ViewIds.rb_id)
                .setChecked(true)
            "AS" -> view!!.findViewById<RadioButton>(AppIds.ViewIds.rb_asia)
                .setChecked(true)
            "br" -> view!!.findViewById<RadioButton>(AppIds.ViewIds.rb_pt_br)
                .setChecked(true)
            "SA" -> view!!.findViewById<RadioButton>(AppIds.ViewIds.rb_latin)
                .setChecked(true)
            "us" -> view!!.findViewById<RadioButton>(AppIds.ViewIds.rb_us)
                .setChecked(true)
            "eu" -> view!!.findViewById<RadioButton>(AppIds.ViewIds.rb_westen_europe)
                .setChecked(true)
            else -> view!!.findViewById<RadioButton>(AppIds.ViewIds.rb_all)
                .setChecked(true)
        }

        view!!.findViewById<ImageButton>(AppIds.ViewIds.btnClose)
            .setOnClickListener { view -> dismiss() }

        view!!.findViewById<ImageButton>(AppIds.ViewIds.btOk).setOnClickListener {
            // Starts from the stored code, so if no button is checked the choice equals the
            // current value and OK simply closes.
            var nation: String = MyInfo.favNation
            if (view!!.findViewById<RadioButton>(AppIds.ViewIds.rb_kr)
                    .isChecked
            ) {
                nation = "kr"
            } else if (view!!.findViewById<RadioButton>(AppIds.ViewIds.rb_th).isChecked) {
                nation = "th"
            } else if (view!!.findViewById<RadioButton>(AppIds.ViewIds.rb_vn).isChecked) {
                nation = "vn"
            } else if (view!!.findViewById<RadioButton>(AppIds.ViewIds.rb_id).isChecked) {
                nation = "id"
            } else if (view!!.findViewById<RadioButton>(AppIds.ViewIds.rb_asia).isChecked) {
                nation = "AS"
            } else if (view!!.findViewById<RadioButton>(AppIds.ViewIds.rb_pt_br).isChecked) {
                nation = "br"
            } else if (view!!.findViewById<RadioButton>(AppIds.ViewIds.rb_latin).isChecked) {
                nation = "SA"
            } else if (view!!.findViewById<RadioButton>(AppIds.ViewIds.rb_us).isChecked) {
                nation = "us"
            } else if (view!!.findViewById<RadioButton>(AppIds.ViewIds.rb_westen_europe).isChecked) {
                nation = "eu"
            } else if (view!!.findViewById<RadioButton>(AppIds.ViewIds.rb_all).isChecked) {
                // rb_all maps to "auto", so a stored unknown code such as "xx", which also shows
                // rb_all, differs from "auto" on OK and goes through the confirmation path.
                nation = "auto"
            }

            // Copied into a val so the confirmation callback captures a fixed value.
            val selectedNation = nation
            if (selectedNation == MyInfo.favNation) {
                dismiss()
            } else if (MyInfo.favNation == "auto") {
                applyNation(selectedNation)
            } else {
                val title: String = getString(R.string.fav_nation_1)
                val msg: String = getString(R.string.fav_nation_2)

                // Only a click whose view id is btn_ok applies the change; a null view or any
                // other button keeps the stored code and leaves this dialog open.
                MessageDialog.newInstance(title, msg, true, View.OnClickListener { button: View? ->
                    if (button != null) {
                        if (button.id == R.id.btn_ok) {
                            applyNation(selectedNation)
                        }
                    }
                }).show(fragmentManager, "")
            }
        }
    }

    companion object {
        fun newInstance(): FavNationDialog {
            val frag = FavNationDialog()
            return frag
        }
    }

    /**
     * The cost check uses MyInfo.pointSex: with pointSex 10 and cash 5 the shop prompt appears and
     * nothing is saved, while with pointSex 5 and cash 5 the code is saved and the dialog closes.
     */
    private fun applyNation(favNation: String) {
        if (MyInfo.pointSex > MyInfo.cash) {
            val title: String = getString(R.string.common_charge_point_title)
            val msg: String = getString(R.string.common_not_enough_point)
            MessageDialog.newInstance(title, msg, View.OnClickListener { view: View? ->
                if (view?.id == R.id.btn_ok) {
                    // Opening the shop does not save the choice and leaves this dialog as it is,
                    // so OK has to be pressed again after charging.
                    this.startActivity(Intent(context, ShopActivity::class.java))
                }
            }).show(fragmentManager, "")
        } else {
            MyInfo.favNation = favNation
            dismiss()
        }
    }
}
