/*
 * Holds the assistant's EventBus event classes. Most of them carry an id or a payload; the chest
 * event also copies its list into AssistManager's list when refreshBoxes is called.
 */
package com.garretix.corassist.common;

import android.app.Activity;

import com.garretix.corassist.App.AssistManager;

import java.util.List;

/** EventBus events of the assistant. */
public class AssistEvents {

    public static class AssistActiveEvent {
        public final String id;

        public AssistActiveEvent(String id) {
            this.id = id;
        }
    }

    public static class AssistStopEvent {
        public final String id;

        public AssistStopEvent(String id) {
            this.id = id;
        }
    }

    public static class AssistInfoChangedEvent {
        public final String id;

        public AssistInfoChangedEvent(String id) {
            this.id = id;
        }
    }

    /** Hands the current activity to the manager. */
    public static class AssistBindEvent {
        public final AssistManager target;

        public AssistBindEvent(AssistManager target) {
            this.target = target;
        }
    }

    /** New chest data; refreshBoxes stores it in the manager. */
    public static class BoxInfoUpdatedEvent {
        private final List<AppConstants.BoxItem> boxes;

        public BoxInfoUpdatedEvent(List<AppConstants.BoxItem> boxes) {
            this.boxes = boxes;
        }

        /**
         * Returns a new array on each call, so changing the array leaves the event's list
         * untouched.
         */
        public AppConstants.BoxItem[] getBoxes() {
            return boxes.toArray(new AppConstants.BoxItem[0]);
        }

        /**
         * Changes the list getBoxes returns in place, clearing it and then adding this event's
         * chests in their order, so anyone holding that list sees the new contents.
         */
        public void refreshBoxes() {
            List<AppConstants.BoxItem> current = AssistManager.getInstance().getBoxes();
            current.clear();
            current.addAll(boxes);
        }
    }

    /** Starts the cloud login again for a pack. */
    public static class ResultEvent {
        /**
         * The pack whose cloud login starts again.
         */
        private final String packName;

        public ResultEvent(String packName) {
            this.packName = packName;
        }

        public String getPackName() {
            return packName;
        }
    }

    /** Work that needs the activity in front. */
    public static class ActivityEvent {
        /**
         * The subscriber that has the activity in front calls handle with it, so the payload runs
         * against that activity.
         */
        public interface Payload {
            void handle(Activity activity);
        }

        public final Payload payload;

        public ActivityEvent(Payload payload) {
            this.payload = payload;
        }
    }
}
