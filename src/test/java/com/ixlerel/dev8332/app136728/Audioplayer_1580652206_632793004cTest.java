/*
 * Runs the inherited AudioPlayerScreenTest cases under Robolectric, with title() giving them
 * "Radio Corner".
 */
package com.ixlerel.dev8332.app136728;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1580652206_632793004cTest extends AudioPlayerScreenTest {

    @Override
    String title() {
        return "Radio Corner";
    }
}
