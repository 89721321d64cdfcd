package org.nornevo.common.menu;

/**
 * One entry of a MenuList: an action id and the title shown for it.
 */
public class MenuListItem {
    private final int actionId;
    private final String title;

    /**
     * The title is what the popup shows; the action id is what the listener receives.
     */
    public MenuListItem(int actionId, String title) {
        this.actionId = actionId;
        this.title = title;
    }

    public int getActionId() {
        return actionId;
    }

    public String getTitle() {
        return title;
    }
}
