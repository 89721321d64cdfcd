// Stand-in for SublimeNavigationView's OnNavigationMenuEventListener (not served): told which drawer
// entry was clicked, checked or unchecked; returns whether it handled the event.
package com.appeaser.sublimenavigationviewlibrary;

public interface OnNavigationMenuEventListener {

    enum Event { CLICKED, CHECKED, UNCHECKED, GROUP_EXPANDED, GROUP_COLLAPSED }

    boolean onNavigationMenuEvent(Event event, SublimeBaseMenuItem menuItem);
}
