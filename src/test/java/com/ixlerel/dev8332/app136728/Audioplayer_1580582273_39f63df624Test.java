/*
 * Runs the inherited AudioPlayerScreenTest cases under Robolectric, with title() giving them
 * "Evening Tunes".
 */
package com.ixlerel.dev8332.app136728;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1580582273_39f63df624Test extends AudioPlayerScreenTest {

    @Override
    String title() {
        return "Evening Tunes";
    }
}
