package com.music.utils;

import org.greenrobot.eventbus.EventBus;

/**
 * Hands out the app's one event bus, greenrobot's default EventBus.
 */
public class EventBusHelper {

    public static EventBus getInstance() {
        return EventBus.getDefault();
    }

    public static EventBus getBus() {
        return getInstance();
    }
}
