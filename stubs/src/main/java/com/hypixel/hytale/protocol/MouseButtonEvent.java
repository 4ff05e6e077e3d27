/*
 * Stand-in for the Hytale server API (not the real server): one mouse button going down or up.
 */
package com.hypixel.hytale.protocol;

public final class MouseButtonEvent {
    public MouseButtonType mouseButtonType;
    public MouseButtonState state;

    public MouseButtonEvent(MouseButtonType mouseButtonType, MouseButtonState state) {
        this.mouseButtonType = mouseButtonType;
        this.state = state;
    }
}
