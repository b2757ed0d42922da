package com.pedro.library;

public final class R {
    private R() { }

    public static final class id {
        private id() { }
        public static int adjust = 2131230780;
        public static int none = 2131230845;
        public static int fill = 2131230815;
    }

    public static final class attr {
        private attr() { }
        public static int aspectRatioMode = 2130903085;
        public static int isFlipHorizontal = 2130903195;
        public static int isFlipVertical = 2130903196;
    }

    public static final class styleable {
        private styleable() { }
        public static int[] OpenGlView = {2130903085, 2130903195, 2130903196};
        public static int OpenGlView_aspectRatioMode;
        public static int OpenGlView_isFlipHorizontal = 1;
        public static int OpenGlView_isFlipVertical = 2;
    }
}
