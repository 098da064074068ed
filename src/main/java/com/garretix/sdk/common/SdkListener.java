package com.garretix.sdk.common;

/** SDK-wide callback that an app hands to PlayerManager.setSdkListener. */
public interface SdkListener {
}
