package com.parse;

/** Reaches Parse's package-private reset, so each test starts the SDK afresh. */
public class ParseTestHelper {
    public static void destroy() {
        Parse.destroy();
    }
}
