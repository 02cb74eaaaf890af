package com.lorsazo.aikeyboard;

public final class R {
    private R() {}
    public static final class xml { public static int method = 0x7f030000; private xml() {} }
    public static final class drawable { public static int app_icon = 0x7f010000; private drawable() {} }
    public static final class style { public static int Theme_GSIKeyboard = 0x7f020000; private style() {} }
}
