/*
 * Row with a title and two independent boolean states at view type 6. In ItemAdapter each state is
 * drawn by its own toggle view, and a tap on that view flips the state before ItemListener is
 * told.
 */
package com.pelvevan.ui.list;

public class ToggleItem extends Item {

    private boolean firstState;

    private boolean secondState;

    public ToggleItem(int id, String title, boolean firstState, boolean secondState) {
        setId(id);
        setTitle(title);
        setFirstState(firstState);
        setSecondState(secondState);
    }

    public boolean isFirstState() {
        return firstState;
    }

    public boolean isSecondState() {
        return secondState;
    }

    public void setFirstState(boolean firstState) {
        this.firstState = firstState;
    }

    public void setSecondState(boolean secondState) {
        this.secondState = secondState;
    }

    @Override
    int getViewType() {
        return 6;
    }
}
