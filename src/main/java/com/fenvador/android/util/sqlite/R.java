package com.fenvador.android.util.sqlite;

/** 常に自動で生成されるため、編集しないでください */
public final class R {
	public static final class attr {
	}

	public static final class id {
		public static int DataListWebView = 2130968578;
		public static int SelectDBSpinner = 2130968576;
		public static int SelectTableSpinner = 2130968577;
	}

	public static final class layout {
		public static int sqlite_admin = 2130837504;
	}

	public static final class string {
		public static int app_name = 2130903040;
		public static int error_text_alpha = 2130903074;
		public static int error_text_date_invalid = 2130903046;
		public static int error_text_date_outrange = 2130903047;
		public static int error_text_email = 2130903064;
		public static int error_text_html_tag_comment = 2130903076;
		public static int error_text_integer = 2130903068;
		public static int error_text_ipaddress_char = 2130903069;
		public static int error_text_ipaddress_format = 2130903070;
		public static int error_text_ipaddress_length = 2130903072;
		public static int error_text_ipaddress_number = 2130903073;
		public static int error_text_ipaddress_range = 2130903071;
		public static int error_text_length_eq = 2130903052;
		public static int error_text_length_gq = 2130903054;
		public static int error_text_length_gt = 2130903051;
		public static int error_text_length_lq = 2130903053;
		public static int error_text_length_lt = 2130903050;
		public static int error_text_length_range = 2130903055;
		public static int error_text_mobileemail = 2130903065;
		public static int error_text_must = 2130903044;
		public static int error_text_not = 2130903041;
		public static int error_text_notchar = 2130903042;
		public static int error_text_notemoji = 2130903043;
		public static int error_text_number = 2130903067;
		public static int error_text_pwd_gq = 2130903061;
		public static int error_text_pwd_invalid = 2130903063;
		public static int error_text_pwd_lq = 2130903062;
		public static int error_text_pwd_must = 2130903060;
		public static int error_text_range = 2130903045;
		public static int error_text_startswith = 2130903048;
		public static int error_text_startswith_sepa = 2130903049;
		public static int error_text_stringwidth_eq = 2130903058;
		public static int error_text_stringwidth_gt = 2130903057;
		public static int error_text_stringwidth_lt = 2130903056;
		public static int error_text_stringwidth_range = 2130903059;
		public static int error_text_tel = 2130903066;
		public static int error_text_text = 2130903075;
	}
}
