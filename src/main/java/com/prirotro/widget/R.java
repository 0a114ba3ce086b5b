package com.prirotro.widget;

public final class R {
	public static final class drawable {
		public static final int into_icon = 0x7f02007e;
		public static final int item_background = 0x7f02007f;
		public static final int item_border = 0x7f020080;
	}
	
	public static final class id {
		public static final int accessory = 0x7f0a0066;
		public static final int btn_toggle = 0x7f0a0064;
		public static final int chkbox = 0x7f0a005e;
		public static final int edit_text = 0x7f0a0063;
		public static final int edit_text_label = 0x7f0a0062;
		public static final int items_container = 0x7f0a0070;
		public static final int plain_text_view = 0x7f0a0083;
		public static final int seek_bar = 0x7f0a0089;
		public static final int spacer = 0x7f0a005f;
		public static final int text_label = 0x7f0a005d;
		public static final int text_value = 0x7f0a0065;
	} 
	
	public static final class layout {
		public static final int checkbox_view = 0x7f030019;
		public static final int edit_text_view = 0x7f03001b;
		public static final int grouped_text_view = 0x7f030021;
		public static final int label_text_view = 0x7f030022;
		public static final int plain_text_view = 0x7f030029;
		public static final int seekbar_view = 0x7f03002c;
		public static final int spacer = 0x7f03002e;
	} 
}
