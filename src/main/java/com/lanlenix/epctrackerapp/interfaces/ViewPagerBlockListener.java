package com.lanlenix.epctrackerapp.interfaces;

/**
 * Lets a page stop its pager from swiping, e.g. while an image is zoomed or a video plays.
 */
public interface ViewPagerBlockListener {
    void setViewPagerBlocked(boolean blocked);
}
