package com.dalnelix.phone;

public final class R {
	private R() {
	}

	public static final class drawable {
		public static int dalnelix_logo_horizontal = 0x7f040027;
		public static int dalnelix_card = 0x7f040025;
		public static int dalnelix_input = 0x7f040026;
		public static int dalnelix_button = 0x7f040024;
		public static int ic_launcher_background = 0x7f040015;
		public static int ic_launcher_foreground = 0x7f040016;
		public static int my888_guru_launcher = 0x7f040017;

		private drawable() {
		}
	}

	public static final class mipmap {
		public static int ic_launcher = 0x7f080000;
		public static int ic_launcher_round = 0x7f080002;
		public static int ic_launcher_foreground = 0x7f080001;

		private mipmap() {
		}
	}

	public static final class string {
		public static int app_name = 0x7f0a0000;

		private string() {
		}
	}

	public static final class color {
		public static int dalnelix_dark = 0x7f020013;
		public static int dalnelix_cyan = 0x7f020012;
		public static int dalnelix_blue = 0x7f020011;

		private color() {
		}
	}

	public static final class style {
		public static int AppTheme = 0x7f0b0000;

		private style() {
		}
	}
}
