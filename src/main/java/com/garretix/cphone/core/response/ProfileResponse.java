package com.garretix.cphone.core.response;

import com.garretix.cphone.core.model.UserInfo;

/** Reply of the profile request. */
public class ProfileResponse extends UserInfo {
}
