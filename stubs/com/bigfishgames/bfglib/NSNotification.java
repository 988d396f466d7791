/* Stand-in for the publisher SDK's notification: the name it was posted under. */
package com.bigfishgames.bfglib;

public class NSNotification {
    public final String name;

    public NSNotification(String name) {
        this.name = name;
    }
}
