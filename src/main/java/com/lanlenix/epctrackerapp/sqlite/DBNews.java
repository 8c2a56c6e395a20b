/*
 * Declares only column-name constants for news rows. Unlike the other table classes, it has no
 * create statement, upgrade step or query, and it does not implement BaseColumns.
 */
package com.lanlenix.epctrackerapp.sqlite;

/**
 * The Class DBNews. It declares the database columns and table constraint used to communicate to the database.
 */
public class DBNews {

    /**
     * Several values keep a lowercase l in COlUMN, so lookups by string must match that exact
     * spelling.
     */
    public static final String NEWS_TITLE_COlUMN = "NEWS_TITLE_COlUMN";
    public static final String NEWS_DESC_COlUMN = "NEWS_DESC_COlUMN";
    /**
     * The value NEWSDATE_COLUMN differs from the constant's name, as do NEWS_DELETION_COLUMN and
     * NEWSDATE_SHOW_COLUMN below, so code must use the constant rather than a name typed by hand.
     */
    public static final String NEWS_DATE_COLUMN = "NEWSDATE_COLUMN";
    public static final String NEWS_PICTURE_URI_COLUMN = "NEWS_PICTURE_URI_COLUMN";
    public static final String NEWS_ID_AUTHOR_COLUMN = "NEWS_ID_AUTHOR_COLUMN";
    public static final String NEWS_SOURCE_ID_COLUMN = "NEWS_SOURCE_ID_COLUMN";
    public static final String NEWS_SOURCE_TABLE_COLUMN = "NEWS_SOURCE_TABLE_COLUMN";
    public static final String NEWS_RELATED_ACTIVITY_ID_COLUMN = "NEWS_RELATED_ACTIVITY_ID_COLUMN";
    public static final String NEWS_RELATED_ACTIVITY_TITLE_COLUMN = "NEWS_RELATED_ACTIVITY_TITLE_COLUMN";
    public static final String NEWS_RELATED_INCIDENCE_ID_COLUMN = "NEWS_RELATED_INCIDENCE_ID_COLUMN";
    public static final String NEWS_RELATED_INCIDENCE_TITLE_COLUMN = "NEWS_RELATED_INCIDENCE_TITLE_COLUMN";
    public static final String NEWS_DELETE_COLUMN = "NEWS_DELETION_COLUMN";
    public static final String NEWS_UPDATE_COLUMN = "NEWS_UPDATE_COLUMN";
    public static final String NEWS_NEW_COLUMN = "NEWS_NEW_COLUMN";
    public static final String NEWS_DATE_SHOW_COLUM = "NEWSDATE_SHOW_COLUMN";
    public static final String NEWS_USER_ID_COlUMN = "NEWS_USER_ID_COlUMN";
    public static final String TYPE_DISCRIMINATOR_COLUMN = "TYPE_DISCRIMINATOR_COLUMN";

}
