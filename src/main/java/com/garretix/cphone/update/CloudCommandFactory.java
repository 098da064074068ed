package com.garretix.cphone.update;

/** Makes the command for a pushed CloudCmd; a message shows as a popup or a notification. */
public class CloudCommandFactory {

    public static CloudCommand create(CloudCmd cmd) {
        PopupChecker checker = "Cmd_ShowMsg".equals(cmd.getCmd()) ? new NotificationPopupChecker() : new PopupChecker();
        checker.message = "Cmd_ShowMsg".equals(cmd.getCmd()) ? cmd : null;
        return new CloudCommand(checker);
    }
}
