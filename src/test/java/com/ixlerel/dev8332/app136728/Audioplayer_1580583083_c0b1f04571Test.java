/*
 * Runs the inherited AudioPlayerScreenTest cases under Robolectric, with title() giving them
 * "Studio Sessions".
 */
package com.ixlerel.dev8332.app136728;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1580583083_c0b1f04571Test extends AudioPlayerScreenTest {

    @Override
    String title() {
        return "Studio Sessions";
    }
}
