package com.lorvenor.thegioididong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (not part of the test run): launches MainActivity under Robolectric
 * and prints the URL that its WebView loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        System.out.println("MainActivity loaded: " + new Page().awaitLoad());
    }
}
