package com.lanlenix.epctrackerapp.utils;

/**
 * Entries of the main menu. PrincipalView and PrincipalViewTablet index their fragment tags and
 * drawer rows by ordinal, so the order must match the drawer (profile row first, LOGOUT last).
 */
public enum MenuType {
    USER_PROFILE,
    NOVEDADES,
    PROJECT_LIST,
    LIST_ACTIVITY,
    LIST_INCIDENCE,
    COST_PART_LISTS,
    SEARCH_RESULT_ACTIVITY,
    SEARCH_RESULT_INCIDENCIAS,
    SETTINGS,
    LOGOUT
}
