package kr.co.sysavan.ssiap.stores;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f02004f;
    }
    public static final class string {
        public static final int ssiap_alert_title_info=0x7f05000f;
        public static final int ssiap_already_purchased=0x7f050009;
        public static final int ssiap_btn_cancel=0x7f050002;
        public static final int ssiap_btn_confirm=0x7f050004;
        public static final int ssiap_btn_no=0x7f050001;
        public static final int ssiap_btn_yes=0x7f050000;
        public static final int ssiap_canceled_purchase=0x7f050008;
        public static final int ssiap_check_bought_history=0x7f050005;
        public static final int ssiap_complete_purchase=0x7f050007;
        public static final int ssiap_confirm_purchase=0x7f050010;
        public static final int ssiap_fail_etc=0x7f05000e;
        public static final int ssiap_fail_maintenance=0x7f05000d;
        public static final int ssiap_fail_network=0x7f05000c;
        public static final int ssiap_fail_restore=0x7f05000b;
        public static final int ssiap_popup_title_confirm=0x7f050003;
        public static final int ssiap_processing_consume=0x7f050011;
        public static final int ssiap_processing_purchase=0x7f050006;
        public static final int ssiap_succ_restore=0x7f05000a;
    }
    public static final class style {
        public static final int Theme_Transparent=0x7f060000;
    }
}
