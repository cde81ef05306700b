package com.ixlerel.dev8332.app136728;

/** The resource ids that the layouts read, under the names their code uses. */
final class ResourceIds {

    static final class Styleable {
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
