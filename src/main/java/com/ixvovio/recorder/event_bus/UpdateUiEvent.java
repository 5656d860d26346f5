package com.ixvovio.recorder.event_bus;

/**
 * Posted by the recorder on every change of its state; the pages redraw their controls from it.
 */
public class UpdateUiEvent {
    private final boolean update;

    public UpdateUiEvent(boolean update) {
        this.update = update;
    }

    public boolean isUpdate() {
        return update;
    }
}
