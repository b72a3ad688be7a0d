/*
 * Shared constants: short string keys such as "save", "paste" and "find", two font scaling
 * factors, and a dotted key prefix. As interface fields they are implicitly public, static and
 * final, so classes implementing the interface can use them unqualified.
 */
package com.drasatia.studio;

public interface ContentStudioConstants { 

    public static final String SAVE_ACTION = "save";
    public static final String SAVE_AS_ACTION = "saveAs";

    public static final String OPEN_SELECTED_ACTION = "openSelected";
    public static final String CLOSE_ACTION = "close";
    public static final String DELETE_CONTENT_ACTION = "deleteContent";
    public static final String DUPLICATE_CONTENT_ACTION = "duplicateContent";
    public static final String DUPLICATE_AS_CONTENT_ACTION = "duplicateAsContent";

    public static final String UNDO_ACTION = "undo";
    public static final String REDO_ACTION= "redo";
    public static final String CUT_ACTION = "cut";
    public static final String COPY_ACTION = "copy";
    public static final String PASTE_ACTION = "paste";

    public static final String PASTE_HTML_ACTION = "pasteHtml";
    public static final String CLEAR_FORMATTING_ACTION = "clearFormatting";
    
    public static final String RELOAD_ACTION = "reload";
    public static final String REMOVE_ACTION = "remove";
    public static final String RENAME_ACTION = "rename";
    public static final String RESIZE_ACTION = "resize";

    /**
     * Unlike the other keys, this value is hyphenated rather than camelCase, and its name lacks
     * the _ACTION suffix.
     */
    public static final String SELECT_ALL = "select-all";

    public static final String CHANGE_LAYOUT = "changeLayout";
    
    /** The factor with which all label fonts are enlarged compared to the default gui fonts. */
    public static final float FONT_SIZE_FACTOR = 1.25f;

    /**
     * A factor of 2.0 doubles the size it scales, so 12 points becomes 24.
     */
    public static final float TITLE_FIELD_FONT_SIZE_FACTOR = 2.0f;

	/**
	 * Ends with a dot, so appending a key such as "save" gives a name ending in "menus.save".
	 */
	public static final String MENU_PREFIX = "com.drasatia.studio.core.ContentStudio.menus.";

	public static final String PUBLISH_ACTION = "publish";

	public static final String FIND_ACTION = "find";
	public static final String REPLACE_ACTION = "replace";
}
