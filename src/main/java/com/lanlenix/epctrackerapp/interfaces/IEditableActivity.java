package com.lanlenix.epctrackerapp.interfaces;

import com.lanlenix.epctrackerapp.sqlite.DBCostParts;

/**
 * Implemented by a pager activity whose pages can change its edit state.
 */
public interface IEditableActivity {
    void updateEditableActivity(DBCostParts.WorkOrderAccess isEditable);
}
