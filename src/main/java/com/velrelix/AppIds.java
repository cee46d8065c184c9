/*
 * Each field copies the generated R.id value of the same name, so code that reads ids from here
 * gets exactly the layout ids. A renamed or removed id in the resources makes this file fail to
 * compile, rather than failing at run time. The names keep the layout ids' spelling as they stand,
 * including mixed prefixes such as bt, btn and btn_, and misspellings such as rb_westen_europe, so
 * a layout id must be matched letter for letter.
 */
package com.velrelix;

import com.mntwon.viewting.R;

/** The app's R ids under the names the dialogs read them by. */
public final class AppIds {
    /**
     * The ids sit in this nested class only, so callers read them as AppIds.ViewIds.name; the
     * outer class holds nothing else.
     */
    public static final class ViewIds {
        public static final int btCancel = R.id.btCancel;
        /**
         * btClose and btnClose, like btOk and btn_ok, are different R ids, not aliases: looking
         * one up in a layout that declares only the other finds no view.
         */
        public static final int btClose = R.id.btClose;
        public static final int btConfirm = R.id.btConfirm;
        public static final int btDisconnect = R.id.btDisconnect;
        public static final int btFollow = R.id.btFollow;
        public static final int btOk = R.id.btOk;
        public static final int btShow = R.id.btShow;
        public static final int btVerifyEmail = R.id.btVerifyEmail;
        public static final int btnAlarm = R.id.btnAlarm;
        public static final int btnCamera = R.id.btnCamera;
        public static final int btnClose = R.id.btnClose;
        public static final int btnGallery = R.id.btnGallery;
        public static final int btnScreenShot = R.id.btnScreenShot;
        public static final int btnType1 = R.id.btnType1;
        public static final int btnType2 = R.id.btnType2;
        public static final int btn_cancel = R.id.btn_cancel;
        public static final int btn_ok = R.id.btn_ok;
        public static final int cbAgreement = R.id.cbAgreement;
        /**
         * The numbered check boxes run from cbItem0 to cbItem4, while the gift radio buttons run
         * from rb_gift_1 to rb_gift_6, so the two runs do not share an index base and a loop over
         * one cannot reuse the other's numbering.
         */
        public static final int cbItem0 = R.id.cbItem0;
        public static final int cbItem1 = R.id.cbItem1;
        public static final int cbItem2 = R.id.cbItem2;
        public static final int cbItem3 = R.id.cbItem3;
        public static final int cbItem4 = R.id.cbItem4;
        public static final int etAccount = R.id.etAccount;
        public static final int etBank = R.id.etBank;
        public static final int etCode = R.id.etCode;
        public static final int etComment = R.id.etComment;
        public static final int etEmail = R.id.etEmail;
        public static final int etName = R.id.etName;
        public static final int etPhone = R.id.etPhone;
        public static final int etRefundCash = R.id.etRefundCash;
        public static final int etResident = R.id.etResident;
        public static final int ivPhoto = R.id.ivPhoto;
        public static final int ivTab = R.id.ivTab;
        public static final int llPaypalEmail = R.id.llPaypalEmail;
        public static final int llRefundType1 = R.id.llRefundType1;
        public static final int llRefundType2 = R.id.llRefundType2;
        public static final int llTab = R.id.llTab;
        public static final int rb_all = R.id.rb_all;
        public static final int rb_asia = R.id.rb_asia;
        public static final int rb_gift_1 = R.id.rb_gift_1;
        public static final int rb_gift_2 = R.id.rb_gift_2;
        public static final int rb_gift_3 = R.id.rb_gift_3;
        public static final int rb_gift_4 = R.id.rb_gift_4;
        public static final int rb_gift_5 = R.id.rb_gift_5;
        public static final int rb_gift_6 = R.id.rb_gift_6;
        public static final int rb_id = R.id.rb_id;
        public static final int rb_kr = R.id.rb_kr;
        public static final int rb_latin = R.id.rb_latin;
        public static final int rb_pt_br = R.id.rb_pt_br;
        public static final int rb_sex_all = R.id.rb_sex_all;
        public static final int rb_sex_female = R.id.rb_sex_female;
        public static final int rb_sex_male = R.id.rb_sex_male;
        public static final int rb_th = R.id.rb_th;
        public static final int rb_us = R.id.rb_us;
        public static final int rb_vn = R.id.rb_vn;
        public static final int rb_westen_europe = R.id.rb_westen_europe;
        public static final int spType = R.id.spType;
        public static final int tvEmail = R.id.tvEmail;
        public static final int tvMyHeart = R.id.tvMyHeart;
        public static final int tvRefundMoney = R.id.tvRefundMoney;
        /**
         * txtProfile and txt_profile, and txtMsg and txt_message, are likewise separate ids; the
         * camel-case and underscore forms belong to whichever layouts declare them.
         */
        public static final int txtCash = R.id.txtCash;
        public static final int txtMsg = R.id.txtMsg;
        public static final int txtNickname = R.id.txtNickname;
        public static final int txtProfile = R.id.txtProfile;
        public static final int txt_message = R.id.txt_message;
        public static final int txt_profile = R.id.txt_profile;
        public static final int txt_title = R.id.txt_title;
    }
}
