package com.lanlenix.epctrackerapp.fragment;

import com.lanlenix.epctrackerapp.interfaces.IEditableActivity;

/**
 * A page of ActivityPagerActivity or WorkOrderPagerActivity: it carries its tab title and follows
 * the pager's edit state.
 */
public interface IPagerFragment {
    String getTitle();

    void setTitle(String title);

    void setEditableListener(IEditableActivity listener);

    void updateEditable(boolean editable);
}
