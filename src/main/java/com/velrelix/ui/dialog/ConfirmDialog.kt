/*
 * Shows a bottom-anchored dialog that turns the user's balance into a payout, either as a bank
 * withdrawal priced in won or as a PayPal transfer to a verified email. onCreateView picks the
 * mode once through CommonUtil.isKorean. setupListeners, run from onViewCreated, fills in the
 * saved email and the balance, then builds only that mode's views and handlers. The fields
 * refundAmount and paypalEmail carry the chosen package and the last verified address from the
 * checkbox and verification handlers to submitPaypalRefund. Each request shows a loading dialog
 * whose cancel listener cancels all calls on the shared client; a successful payout updates MyInfo
 * and the balance text and sends a "point_update" local broadcast.
 */
package com.velrelix.ui.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.content.LocalBroadcastManager
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.mntwon.viewting.R
import com.velrelix.AppIds
import com.velrelix.MyApplication
import com.velrelix.data.http.model.FmPointResponse
import com.velrelix.data.http.model.FmResponse
import com.velrelix.data.model.MyInfo
import com.velrelix.helper.CommonUtil
import com.velrelix.helper.KeyboardHelper
import com.velrelix.helper.LoadingDialog

import java.text.NumberFormat

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * onCreateView sets useCashRefund and mContext before onViewCreated calls setupListeners, and
 * every handler below relies on both having been set.
 */
class ConfirmDialog : DialogFragment() {
    /**
     * Package size sent to the PayPal request and compared with MyInfo.cash. The checkbox handlers
     * set it to 50000 through 1000000, always ten thousand times the label unit, so 300000 labels
     * as 30.
     */
    private var refundAmount = 0
    /**
     * The default is overwritten in onCreateView before any view setup reads it.
     */
    private var useCashRefund = true
    /**
     * Written only by savePaypalEmail, so it stays empty after the field is prefilled from
     * preferences until a verification response saves it again. Until then, submitPaypalRefund's
     * equality check refuses the payout.
     */
    private var paypalEmail = ""
    /**
     * Assigned in onCreateView; reading it earlier throws UninitializedPropertyAccessException,
     * and the cash branch of formatRefundLabel reads it.
     */
    lateinit var mContext: Context
    
    /**
     * Cash mode multiplies by 7736 and fills format_won, so 5 gives 38680. PayPal mode maps only
     * the five package units to fixed figures (5→35, 30→215, 100→750); any other unit yields the
     * literal "0$ USD".
     */
    private fun formatRefundLabel(amount: Int): String {
        return if (useCashRefund) {
            val cash = amount * 7736
            String.format(mContext.getString(R.string.format_won), cash)
        } else {
            when (amount) {
                5 -> String.format(getString(R.string.format_usd), 35)
                10 -> String.format(getString(R.string.format_usd), 70)
                30 -> String.format(getString(R.string.format_usd), 215)
                50 -> String.format(getString(R.string.format_usd), 365)
                100 -> String.format(getString(R.string.format_usd), 750)
                else -> "0$ USD"
            }
        }
    }
    
    /**
     * requestFeature must run before the dialog's content is set, which is why it comes first
     * here; touching outside cancels the dialog.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(true)
        
        // 지역에 따라 환전 방식 결정
        useCashRefund = CommonUtil.isKorean(context!!)
        
        // context was already asserted non-null on the line above, so this assignment always
        // happens, and it happens before any listener can run.
        context?.let { mContext = it }
        // The layout is inflated without a parent, so the root's layout params are not applied;
        // onStart sizes the window instead.
        return View.inflate(activity, R.layout.popup_refund, null)
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
    }
    
    /**
     * On each start, the window is set to full width and content height, docked at the bottom,
     * with a transparent background so that only the inflated layout draws.
     */
    override fun onStart() {
        super.onStart()
        dialog?.let {
            it.window.attributes.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            it.window.setGravity(Gravity.BOTTOM)
            it.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }
    
    /**
     * setupListeners uses view!!, which is non-null only after onCreateView has returned the
     * layout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupListeners()
    }
    
    /**
     * Shared parts are set up first: email prefill, balance, close button, checkboxes and the
     * verify button. The mode-specific views come last. The checkbox handlers exist in both modes,
     * but in cash mode the boxes only show after the PayPal tab is picked.
     */
    private fun setupListeners() {
        // Reads the same file and key that savePaypalEmail writes; if nothing was ever saved, the
        // default is an empty string.
        val sp = context!!.getSharedPreferences("refund_email", Context.MODE_PRIVATE)
        val savedPaypalEmail = sp.getString("paypal", "")
        view!!.findViewById<EditText>(AppIds.ViewIds.etEmail).setText(savedPaypalEmail)
        
        // Uses default-locale grouping, so a cash of 1234567 shows as "1,234,567" under an English
        // locale.
        view!!.findViewById<TextView>(AppIds.ViewIds.txtCash).text = 
            NumberFormat.getNumberInstance().format(MyInfo.cash)
        
        // 닫기 버튼
        view!!.findViewById<ImageButton>(AppIds.ViewIds.btClose).setOnClickListener { dismiss() }
        
        // 공통: 포인트 선택 체크박스들
        setupPointCheckboxListeners()
        
        // 공통: PayPal 이메일 인증 버튼
        view!!.findViewById<Button>(AppIds.ViewIds.btVerifyEmail).setOnClickListener {
            // Only emptiness is checked here; the format check happens in requestEmailVerification
            // before any request is sent.
            if (view!!.findViewById<EditText>(AppIds.ViewIds.etEmail).text.isEmpty()) {
                Toast.makeText(context, R.string.support_16, Toast.LENGTH_SHORT).show()
            } else {
                // The keyboard is hidden before the loading dialog appears over the form.
                KeyboardHelper.hideKeyboard(activity)
                requestEmailVerification(view!!.findViewById<EditText>(AppIds.ViewIds.etEmail).text.toString())
            }
        }
        
        // 지역별 환전 방식에 따른 초기 뷰 설정
        if (useCashRefund) {
            setupCashRefundView()
        } else {
            setupPointRefundView()
        }
    }
    
    /**
     * 현금 환전 화면 및 탭 버튼 설정 (한국 환전용)
     */
    private fun setupCashRefundView() {
        // Cash mode opens on the bank tab: the bank form and tab bar are shown, and the PayPal
        // package list and email row are hidden.
        view!!.findViewById<LinearLayout>(AppIds.ViewIds.llRefundType1).visibility = View.VISIBLE
        view!!.findViewById<LinearLayout>(AppIds.ViewIds.llRefundType2).visibility = View.GONE
        view!!.findViewById<LinearLayout>(AppIds.ViewIds.llPaypalEmail).visibility = View.GONE
        view!!.findViewById<ImageView>(AppIds.ViewIds.ivTab).visibility = View.VISIBLE
        view!!.findViewById<LinearLayout>(AppIds.ViewIds.llTab).visibility = View.VISIBLE
        
        // The bank tab swaps the tab image and shows the bank form. The label is recomputed only
        // if an amount was typed; otherwise it keeps its last text.
        view!!.findViewById<Button>(AppIds.ViewIds.btnType1).setOnClickListener {
            view!!.findViewById<ImageView>(AppIds.ViewIds.ivTab).setImageResource(R.drawable.charge_tap01)
            view!!.findViewById<LinearLayout>(AppIds.ViewIds.llPaypalEmail).visibility = View.GONE
            view!!.findViewById<LinearLayout>(AppIds.ViewIds.llRefundType1).visibility = View.VISIBLE
            view!!.findViewById<LinearLayout>(AppIds.ViewIds.llRefundType2).visibility = View.GONE
            
            if (view!!.findViewById<EditText>(AppIds.ViewIds.etRefundCash).length() > 0) {
                val money = view!!.findViewById<EditText>(AppIds.ViewIds.etRefundCash).text.toString().toInt()
                view!!.findViewById<TextView>(AppIds.ViewIds.tvRefundMoney).text = formatRefundLabel(money)
            }
        }
        
        // The PayPal tab always resets the selection to cbItem0 and 50000. Because this view
        // exists only in cash mode, the label goes through the won branch: 50000/10000 = 5, and
        // 5×7736 = 38680.
        view!!.findViewById<Button>(AppIds.ViewIds.btnType2).setOnClickListener {
            view!!.findViewById<ImageView>(AppIds.ViewIds.ivTab).setImageResource(R.drawable.charge_tap02)
            view!!.findViewById<LinearLayout>(AppIds.ViewIds.llPaypalEmail).visibility = View.VISIBLE
            view!!.findViewById<LinearLayout>(AppIds.ViewIds.llRefundType1).visibility = View.GONE
            view!!.findViewById<LinearLayout>(AppIds.ViewIds.llRefundType2).visibility = View.VISIBLE
            
            view!!.findViewById<CheckBox>(AppIds.ViewIds.cbItem0).isChecked = true
            this@ConfirmDialog.setRefundAmount(50000)
            view!!.findViewById<TextView>(AppIds.ViewIds.tvRefundMoney).text = formatRefundLabel(refundAmount / 10000)
        }
        
        // 출금 버튼
        view!!.findViewById<ImageButton>(AppIds.ViewIds.btOk).setOnClickListener {
            // The visible form decides the path, so the tab picked last wins; if neither form is
            // visible, the click does nothing.
            if (view!!.findViewById<LinearLayout>(AppIds.ViewIds.llRefundType1).visibility == View.VISIBLE) {
                submitWithdrawal()
            } else if (view!!.findViewById<LinearLayout>(AppIds.ViewIds.llRefundType2).visibility == View.VISIBLE) {
                submitPaypalRefund()
            }
        }
        
        // 은행 선택
        view!!.findViewById<EditText>(AppIds.ViewIds.etBank).setOnClickListener {
            // Tapping the bank field opens the picker, which writes the chosen bank name back into
            // the field.
            showBankPicker()
        }
        
        // 현금 환전 금액 입력 범위 제한 (0~10000)
        view!!.findViewById<EditText>(AppIds.ViewIds.etRefundCash).filters = arrayOf(RangeInputFilter(0, 10000))
        // Recomputes the won label on every edit; "12" gives 12×7736 = 92832, and empty counts as
        // 0. The tag keeps the same number. The filter caps input at 10000, so the product stays
        // within Int range. Any exception is swallowed, and the label then keeps its last value.
        view!!.findViewById<EditText>(AppIds.ViewIds.etRefundCash).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                try {
                    val cashAmount = (if (editable.toString().isNotEmpty()) editable.toString().toInt() else 0) * 7736
                    view!!.findViewById<TextView>(AppIds.ViewIds.tvRefundMoney).text = 
                        String.format(context!!.getString(R.string.format_won), cashAmount)
                    view!!.findViewById<TextView>(AppIds.ViewIds.tvRefundMoney).tag = cashAmount
                } catch (e: Exception) { /* ignore */ }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
        })
    }
    
    /**
     * PayPal 환전 화면 설정 (글로벌 Paypal용)
     */
    private fun setupPointRefundView() {
        // PayPal-only mode starts on the smallest package: the label is for unit 5 (the fixed USD
        // figure 35), and the amount is 50000, matching cbItem0's handler.
        view!!.findViewById<TextView>(AppIds.ViewIds.tvRefundMoney).text = formatRefundLabel(5)
        refundAmount = 50000 // 포인트 기준 50,000
        
        view!!.findViewById<LinearLayout>(AppIds.ViewIds.llRefundType1).visibility = View.GONE
        view!!.findViewById<LinearLayout>(AppIds.ViewIds.llRefundType2).visibility = View.VISIBLE
        view!!.findViewById<LinearLayout>(AppIds.ViewIds.llPaypalEmail).visibility = View.VISIBLE
        view!!.findViewById<ImageView>(AppIds.ViewIds.ivTab).visibility = View.GONE
        view!!.findViewById<LinearLayout>(AppIds.ViewIds.llTab).visibility = View.GONE
        
        // In this mode btOk is wired only here and always goes to the PayPal submit, with no
        // form-visibility check.
        view!!.findViewById<ImageButton>(AppIds.ViewIds.btOk).setOnClickListener {
            submitPaypalRefund()
        }
    }
    
    /**
     * No range check is done; whatever is set here is what submitPaypalRefund compares with the
     * balance and sends.
     */
    fun setRefundAmount(value: Int) {
        refundAmount = value
    }
    
    /**
     * 포인트 체크박스 리스너 설정 (글로벌 Paypal용)
     */
    private fun setupPointCheckboxListeners() {
        // Each box acts as a radio button. Its handler forces itself checked, so clicking a
        // checked box cannot clear it, then unchecks the other four and sets the label unit and
        // the amount together. The pairs are 0: 5/50000, 1: 10/100000, 2: 30/300000, 3: 50/500000,
        // 4: 100/1000000.
        view!!.findViewById<CheckBox>(AppIds.ViewIds.cbItem0).setOnClickListener {
            view!!.findViewById<CheckBox>(AppIds.ViewIds.cbItem0).isChecked = true
            view!!.findViewById<CheckBox>(AppIds.ViewIds.cbItem1).isChecked = false
            view!!.findViewById<CheckBox>(AppIds.ViewIds.cbItem2).isChecked = false
            view!!.findViewById<CheckBox>(AppIds.ViewIds.cbItem3).isChecked = false
            view!!.findViewById<CheckBox>(AppIds.ViewIds.cbItem4).isChecked = false
            view!!.findViewById<TextView>(AppIds.ViewIds.tvRefundMoney).text = formatRefundLabel(5)
            setRefundAmount(50000)
        }
        
        view!!.findViewById<CheckBox>(AppIds.ViewIds.cbItem1).setOnClickListener {
            view!!.findViewById<CheckBox>(AppIds.ViewIds.cbItem0).isChecked = false
            view!!.findViewById<CheckBox>(AppIds.ViewIds.cbItem1).isChecked = true
            view!!.findViewById<CheckBox>(AppIds.ViewIds.cbItem2).isChecked = false
            view!!.findViewById<CheckBox>(AppIds.ViewIds.cbItem3).isChecked = false
            view!!.findViewById<CheckBox>(AppIds.ViewIds.cbItem4).isChecked = false
            view!!.findViewById<TextView>(AppIds.ViewIds.tvRefundMoney).text = formatRefundLabel(10)
            setRefundAmount(100000)
        }
        
        view!!.findViewById<CheckBox>(AppIds.ViewIds.cbItem2).setOnClickListener {
            view!!.findViewById<CheckBox>(AppIds.ViewIds.cbItem0).isChecked = false
            view!!.findViewById<CheckBox>(AppIds.ViewIds.cbItem1).isChecked = false
            view!!.findViewById<CheckBox>(AppIds.ViewIds.cbItem2).isChecked = true
            view!!.findViewById<CheckBox>(AppIds.ViewIds.cbItem3).isChecked = false
            view!!.findViewById<CheckBox>(AppIds.ViewIds.cbItem4).isChecked = false
            view!!.findViewById<TextView>(AppIds.ViewIds.tvRefundMoney).text = formatRefundLabel(30)
            setRefundAmount(300000)
        }
        
        view!!.findViewById<CheckBox>(AppIds.ViewIds.cbItem3).setOnClickListener {
            view!!.findViewById<CheckBox>(AppIds.ViewIds.cbItem0).isChecked = false
            view!!.findViewById<CheckBox>(AppIds.ViewIds.cbItem1).isChecked = false
            view!!.findViewById<CheckBox>(AppIds.ViewIds.cbItem2).isChecked = false
            view!!.findViewById<CheckBox>(AppIds.ViewIds.cbItem3).isChecked = true
            view!!.findViewById<CheckBox>(AppIds.ViewIds.cbItem4).isChecked = false
            view!!.findViewById<TextView>(AppIds.ViewIds.tvRefundMoney).text = formatRefundLabel(50)
            setRefundAmount(500000)
        }
        
        // Largest package: unit 100 shows as 750 in PayPal mode, or as 100×7736 = 773600 through
        // the won branch.
        view!!.findViewById<CheckBox>(AppIds.ViewIds.cbItem4).setOnClickListener {
            view!!.findViewById<CheckBox>(AppIds.ViewIds.cbItem0).isChecked = false
            view!!.findViewById<CheckBox>(AppIds.ViewIds.cbItem1).isChecked = false
            view!!.findViewById<CheckBox>(AppIds.ViewIds.cbItem2).isChecked = false
            view!!.findViewById<CheckBox>(AppIds.ViewIds.cbItem3).isChecked = false
            view!!.findViewById<CheckBox>(AppIds.ViewIds.cbItem4).isChecked = true
            view!!.findViewById<TextView>(AppIds.ViewIds.tvRefundMoney).text = formatRefundLabel(100)
            setRefundAmount(1000000)
        }
    }
    
    /**
     * 이메일 인증 요청
     */
    fun requestEmailVerification(email: String) {
        // A malformed address shows support_17 and sends no request.
        if (!CommonUtil.isValidEmail(email)) {
            Toast.makeText(mContext, R.string.support_17, Toast.LENGTH_SHORT).show()
        } else {
            // Cancelling the loading dialog cancels every call on the shared client, not only this
            // one.
            LoadingDialog.showDialog(mContext, getString(R.string.msg_please_wait), CancelVerifyListener)
            MyApplication.HttpService.verifyEmail(MyInfo.userId, email)
                .enqueue(object : Callback<FmResponse> {
                    override fun onFailure(call: Call<FmResponse>?, t: Throwable?) {
                        LoadingDialog.dismissDialog()
                        Toast.makeText(mContext, t.toString(), Toast.LENGTH_SHORT).show()
                    }
                    override fun onResponse(call: Call<FmResponse>?, response: Response<FmResponse>?) {
                        LoadingDialog.dismissDialog()
                        // Retrofit gives a null body for non-2xx responses, so those only dismiss
                        // the loading dialog and show nothing.
                        response?.body()?.let { data ->
                            when {
                                // On code 0, the email is saved only when EmailVerifyDialog
                                // reports success; the address it reports is preferred over the
                                // one sent.
                                data.result_code == 0 -> 
                                    EmailVerifyDialog.newInstance(email, object : EmailVerifyDialog.VerifyListener {
                                        override fun onEmailVerified(verifiedEmail: String?) {
                                            savePaypalEmail(verifiedEmail ?: email)
                                        }
                                    }).show(fragmentManager, "")
                                else -> {
                                    // Code 100 saves the sent email directly; every non-zero code
                                    // shows the server's message.
                                    if (data.result_code == 100) {
                                        savePaypalEmail(email)
                                    }
                                    Toast.makeText(mContext, data.result_msg, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                })
        }
    }
    
    /**
     * 출금 요청 (한국 환전용)
     */
    fun requestWithdrawal(name: String, bank: String, account: String, 
                          resident: String, phone: String, money: Int) {
        // money arrives already multiplied by 10000 in submitWithdrawal. The service takes the
        // arguments in its own order, with phone before bank and resident last, unlike this
        // method's parameter order.
        LoadingDialog.showDialog(mContext, getString(R.string.msg_please_wait), CancelWithdrawListener)
        MyApplication.HttpService.widthdrawCash(
            MyInfo.userId, name, phone, "", bank, account, money, resident
        ).enqueue(object : Callback<FmPointResponse> {
            override fun onFailure(call: Call<FmPointResponse>?, t: Throwable?) {
                LoadingDialog.dismissDialog()
                Toast.makeText(mContext, t.toString(), Toast.LENGTH_SHORT).show()
            }
            override fun onResponse(call: Call<FmPointResponse>?, response: Response<FmPointResponse>?) {
                LoadingDialog.dismissDialog()
                // Shown only when the withdrawal went through; a refusal shows the server's message,
                // as the PayPal path does.
                if (response?.body()?.result_code == 0) MessageDialog.newInstance(getString(R.string.support_13), getString(R.string.support_14), false, null)
                    .show(childFragmentManager, "")
                else Toast.makeText(mContext, response?.body()?.result_msg, Toast.LENGTH_SHORT).show()
                // takeIf limits the balance updates and the broadcast to code 0. Point is always
                // replaced; cash is replaced and redisplayed only when the response carries it.
                response?.body()?.takeIf { it.result_code == 0 }?.let { data ->
                    MyInfo.point = data.result_data.point
                    data.result_data.cash?.let {
                        MyInfo.cash = it.toInt()
                        view!!.findViewById<TextView>(AppIds.ViewIds.txtCash).text = 
                            NumberFormat.getNumberInstance().format(MyInfo.cash)
                    }
                    // Lets other screens refresh their balances. It is sent for each withdrawal that
                    // went through.
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(Intent("point_update"))
                }
            }
        })
    }
    
    /**
     * PayPal 이메일 저장
     */
    fun savePaypalEmail(email: String) {
        // The in-memory field is what submitPaypalRefund checks, and the stored value is what the
        // next setupListeners prefills. commit() writes synchronously, and its boolean result is
        // ignored.
        paypalEmail = email
        mContext.getSharedPreferences("refund_email", Context.MODE_PRIVATE)
            .edit()
            .putString("paypal", email)
            .commit()
    }
    
    fun getRefundAmount() = refundAmount
    
    /**
     * 은행 선택 다이얼로그 표시
     */
    fun showBankPicker() {
        // The click index picks from the same R.array.bank resource that fills the list, so the
        // text written matches the row tapped.
        AlertDialog.Builder(mContext).apply {
            setTitle(getString(R.string.support_refund_15))
            setItems(R.array.bank) { dialogInterface, i ->
                view!!.findViewById<EditText>(AppIds.ViewIds.etBank).setText(
                    mContext.resources.getStringArray(R.array.bank)[i]
                )
                dialogInterface.dismiss()
            }
        }.create().apply {
            setCanceledOnTouchOutside(true)
            setCancelable(true)
            show()
        }
    }
    
    /**
     * 출금 제출 (한국 환전용)
     */
    fun submitWithdrawal() {
        // Fields are checked in a fixed order, and only the first empty one is reported. An entry
        // of "0" passes every check.
        when {
            view!!.findViewById<EditText>(AppIds.ViewIds.etName).text.isEmpty() -> 
                Toast.makeText(mContext, R.string.support_refund_5, Toast.LENGTH_SHORT).show()
            view!!.findViewById<EditText>(AppIds.ViewIds.etBank).text.isEmpty() -> 
                Toast.makeText(mContext, R.string.support_refund_6, Toast.LENGTH_SHORT).show()
            view!!.findViewById<EditText>(AppIds.ViewIds.etAccount).text.isEmpty() -> 
                Toast.makeText(mContext, R.string.support_refund_7, Toast.LENGTH_SHORT).show()
            view!!.findViewById<EditText>(AppIds.ViewIds.etResident).text.isEmpty() -> 
                Toast.makeText(mContext, R.string.support_refund_8, Toast.LENGTH_SHORT).show()
            view!!.findViewById<EditText>(AppIds.ViewIds.etPhone).text.isEmpty() -> 
                Toast.makeText(mContext, R.string.support_refund_9, Toast.LENGTH_SHORT).show()
            view!!.findViewById<EditText>(AppIds.ViewIds.etRefundCash).text.isEmpty() -> 
                Toast.makeText(mContext, R.string.support_refund_10, Toast.LENGTH_SHORT).show()
            else -> {
                // The entry is in units of ten thousand: "3" becomes 30000 before the comparison
                // with MyInfo.cash, and the filter's cap of 10000 keeps the product at 100000000
                // or below.
                val amount = view!!.findViewById<EditText>(AppIds.ViewIds.etRefundCash).text.toString().toInt() * 10000
                if (MyInfo.cash < amount) {
                    Toast.makeText(context, R.string.support_refund_19, Toast.LENGTH_SHORT).show()
                } else {
                    // On OK the text fields are read again, but amount keeps the value computed
                    // here.
                    MessageDialog.newInstance(getString(R.string.support_11), getString(R.string.support_12), true, View.OnClickListener {
                        // Only a click on btn_ok sends the request; any other click that
                        // MessageDialog forwards is ignored here.
                        if (it?.id == R.id.btn_ok) requestWithdrawal(
                            view!!.findViewById<EditText>(AppIds.ViewIds.etName).text.toString(),
                            view!!.findViewById<EditText>(AppIds.ViewIds.etBank).text.toString(),
                            view!!.findViewById<EditText>(AppIds.ViewIds.etAccount).text.toString(),
                            view!!.findViewById<EditText>(AppIds.ViewIds.etResident).text.toString(),
                            view!!.findViewById<EditText>(AppIds.ViewIds.etPhone).text.toString(),
                            amount
                        )
                    }).show(fragmentManager, "")
                }
            }
        }
    }
    
    /**
     * PayPal 출금 제출 (글로벌 Paypal용)
     */
    fun submitPaypalRefund() {
        // The balance is checked first, then that the email field is non-empty, then that it
        // matches the last verified address exactly, so any change in case or whitespace fails
        // with support_15.
        when {
            MyInfo.cash < refundAmount -> 
                Toast.makeText(mContext, R.string.support_refund_19, Toast.LENGTH_SHORT).show()
            view!!.findViewById<EditText>(AppIds.ViewIds.etEmail).text.isEmpty() -> 
                Toast.makeText(context, R.string.support_16, Toast.LENGTH_SHORT).show()
            // paypalEmail is empty until a verification response saves it, so this check also
            // fails for an unverified address.
            paypalEmail != view!!.findViewById<EditText>(AppIds.ViewIds.etEmail).text.toString() -> 
                Toast.makeText(context, R.string.support_15, Toast.LENGTH_SHORT).show()
            else -> {
                // paypalEmail is sent rather than the field text; the check above makes the two
                // equal at this point.
                LoadingDialog.showDialog(mContext, getString(R.string.msg_please_wait), CancelPaypalListener)
                MyApplication.HttpService.paypal(MyInfo.userId, paypalEmail, refundAmount)
                    .enqueue(object : Callback<FmPointResponse> {
                        override fun onFailure(call: Call<FmPointResponse>?, t: Throwable?) {
                            LoadingDialog.dismissDialog()
                            Toast.makeText(mContext, t.toString(), Toast.LENGTH_SHORT).show()
                        }
                        override fun onResponse(call: Call<FmPointResponse>?, response: Response<FmPointResponse>?) {
                            LoadingDialog.dismissDialog()
                            // A null body dismisses the loading dialog and shows nothing; a
                            // non-zero code shows the server's message.
                            response?.body()?.let { data ->
                                if (data.result_code != 0) {
                                    Toast.makeText(context, data.result_msg, Toast.LENGTH_SHORT).show()
                                } else {
                                    MyInfo.point = data.result_data.point
                                    data.result_data.cash?.let {
                                        MyInfo.cash = it.toInt()
                                        view!!.findViewById<TextView>(AppIds.ViewIds.txtCash).text = 
                                            NumberFormat.getNumberInstance().format(MyInfo.cash)
                                    }
                                    MessageDialog.newInstance(getString(R.string.support_13), getString(R.string.support_14), false, null)
                                        .show(childFragmentManager, "")
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(Intent("point_update"))
                                }
                            }
                        }
                    })
            }
        }
    }
    
    /**
     * 입력 필터 (현금 환전용)
     */
    private inner class RangeInputFilter(private var min: Int, private var max: Int) : InputFilter {
        /**
         * Rebuilds the text as it would read after the edit: dest without [dStart, dEnd), with
         * source inserted at dStart, then parsed. "99" plus a typed "9" gives 999, which is kept
         * (null). "10001" returns "", which drops the typed characters. Text that is non-numeric
         * or too large for Int also returns "". Deleting every digit parses "" and fails, but the
         * returned "" equals the empty replacement, so the deletion still goes through.
         */
        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dStart: Int, dEnd: Int): CharSequence? {
            return try {
                val input = (dest.toString().substring(0, dStart) + dest.toString().substring(dEnd, dest.toString().length)).let {
                    (it.substring(0, dStart) + source.toString() + it.substring(dStart, it.length)).toInt()
                }
                if (isInRange(min, max, input)) null else ""
            } catch (e: NumberFormatException) { "" }
        }
        /**
         * The bounds are inclusive and may be given in either order, so (0, 10000) accepts both 0
         * and 10000.
         */
        private fun isInRange(a: Int, b: Int, c: Int) = if (b > a) c in a..b else c in b..a
    }
    
    companion object
}
