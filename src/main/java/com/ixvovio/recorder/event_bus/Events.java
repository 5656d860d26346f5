/*
 * Nested event types, each wrapping one final value that its constructor sets and its getter only
 * reads, so an event can't be changed once it is created. Four of the five carry a single boolean
 * flag, and OnBackEvent carries a string tag.
 */
package com.ixvovio.recorder.event_bus;

/**
 * The events the recorder's activity and pages send each other through the EventBus.
 */
public class Events {

    /** Back was pressed; the tag names the page that was showing ("onbck_main_event" or "onbck_analyse_event"). */
    public static class OnBackEvent {
        private final String onBack;

        /**
         * The tag is kept as passed, with no check that it is one of the two tags named above.
         */
        public OnBackEvent(String onBack) {
            this.onBack = onBack;
        }

        public String getOnBack() {
            return onBack;
        }
    }

    public static class ClearFileNameEvent {
        private final boolean clear;

        public ClearFileNameEvent(boolean clear) {
            this.clear = clear;
        }

        public boolean isClear() {
            return clear;
        }
    }

    public static class HideButtonEvents {
        private final boolean hide;

        public HideButtonEvents(boolean hide) {
            this.hide = hide;
        }

        public boolean isHide() {
            return hide;
        }
    }

    public static class ShowHidePanelEvent {
        private final boolean show;

        public ShowHidePanelEvent(boolean show) {
            this.show = show;
        }

        public boolean isShow() {
            return show;
        }
    }

    public static class UpdateVizPrefsEvent {
        private final boolean update;

        public UpdateVizPrefsEvent(boolean update) {
            this.update = update;
        }

        public boolean isUpdate() {
            return update;
        }
    }
}
