package com.garretix.cphone.core.event;

/** Posted on EventBus when the user's profile was reloaded. */
public class UserInfoUpdatedEvent {
}
