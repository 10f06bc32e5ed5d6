/*
 * A plain menu entry that pairs a display name with a numeric id, plus activation and visibility
 * flags that default to off and on.
 */
package com.lanvolio.unixbased.type;

public class MenuItem {
    public final String name;
    public final int menuId;
    public boolean isActivated = false;
    public boolean isVisible = true;

    public MenuItem(String name, int menuId) {
        this.name = name;
        this.menuId = menuId;
    }

    public MenuItem(String name, int menuId, boolean isActivated) {
        this.name = name;
        this.menuId = menuId;
        this.isActivated = isActivated;
    }
}
