/*
 * Menu operations a host activity provides to the menu plugin, which drives the menu through them
 * and registers a MenuCallback with setCallback.
 */
package com.jalvodor.smarthome.plugins.Frame;

import java.util.Map;

public interface MenuInterface {
    void setMenuInfo(Map<String, Object> info);
    void enableMenu(boolean enable);
    void openMenu();
    void closeMenu();
    void toggleMenu();
    void onItemClick(Map<String, Object> item);
    void onItemChange(Map<String, Object> item);
    void setCallback(MenuCallback callback);
}
