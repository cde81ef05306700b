package com.ixlerel.dev8332.app136728;

/** The screens whose toolbar reports its colours and loading. */
public class ToolbarCallbacks {

    public interface SwatchReadyListener {
    }

    public interface ToolbarLoadListener {
    }
}
