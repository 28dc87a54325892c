package ro.beltavo.app.test;

public final class R {

	public static final class drawable {
        public static final int app_icon = 0x7F010000;
        public static final int brand = 0x7F010001;
        public static final int notification_icon = 0x7F010002;
	}

	public static final class style {
		public static final int AppTheme = 0x7F030000;
	}

	public static final class font {
		public static final int inter = 0x7F020000;
		public static final int inter_regular = 0x7F020001;
		public static final int inter_semibold = 0x7F020002;
	}
}
