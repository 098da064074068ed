package com.garretix.cphone.core.event;

/** Posted on EventBus to close the cloud app in front. */
public class PlayCloseEvent {
}
