/*
 * Describes one reader action: a name from ActionName, a free-form origin string and a map of
 * typed parameters. An action is built in code or from a PSConfigAction, and can be carried
 * through a Parcel. A config entry is resolved by matching its name against each constant's config
 * name, and its arg keys against ActionParam constant names. ActionName constants declared without
 * a config name mark system actions, which isSystem reports. The force-notify flag lets
 * PSActionManager deliver the action to observers it has disabled.
 */
package com.sollario.reader_sdk.component.action;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.sollario.reader_sdk.component.object.config.PSConfigAction;

import java.util.HashMap;

public class Action implements Parcelable {

    private ActionName mName;
    private String mOrigin;
    /**
     * Stays null until a parameter is added or a map is set; getParam treats null as no
     * parameters, while getParams returns the null as it is.
     */
    private HashMap<ActionParam, Object> mParams;
    /**
     * When true, PSActionManager hands the action even to observers that are disabled; false
     * unless set.
     */
    private boolean mForceNotify = false;

    /**
     * Leaves name, origin and params null; toString and isSystem need a name set before they are
     * called.
     */
    public Action(){

    }

    public Action(ActionName name, String origin){
        mName = name;
        mOrigin = origin;
    }

    public Action(ActionName name, String origin, ActionParam param, Object paramObj){
        mName = name;
        mOrigin = origin;
        addParam(param, paramObj);
    }

    /**
     * Keeps the given map itself, so later changes the caller makes to that map show up in this
     * action.
     */
    public Action(ActionName name, String origin, HashMap<ActionParam, Object> params){
        mName = name;
        mOrigin = origin;
        mParams = params;
    }

    /**
     * A null config, or one with an empty name, leaves the name null; args are still read from a
     * config whose name is empty.
     */
    public Action (PSConfigAction action){
        if(action != null) {
            if(!TextUtils.isEmpty(action.name)){
                try{
                    boolean setAction = false;
                    // Scans every constant for one whose config name equals the config's name,
                    // e.g. "openNextPage" gives OPEN_NEXT_PAGE; constants declared without a
                    // config name never match.
                    for (int i = 0, length = ActionName.values().length; i < length; i++){
                        ActionName a = ActionName.values()[i];
                        if (!TextUtils.isEmpty(a.getConfigName())
                                && a.getConfigName().equals(action.name)) {
                            this.mName = a;
                            setAction = true;
                            break;
                        }
                    }
                    // With no match the action becomes NOT_SUPPORTED and the unknown name is
                    // written onto that shared constant, so every Action holding NOT_SUPPORTED
                    // then reports the last unmatched name through getConfigName, isSystem and
                    // handleNotSupported.
                    if(!setAction){
                        this.mName = ActionName.NOT_SUPPORTED;
                        this.mName.setConfigName(action.name);
                    }
                } catch (IllegalArgumentException ex){
                    return;
                }
            }

            if (action.args != null) {
                if(mParams == null){
                    mParams = new HashMap<>();
                }
                // Arg keys must spell an ActionParam constant exactly, e.g. "PAGE_NUM"; a key such
                // as "pageNum" makes valueOf throw and ends construction, leaving any args not yet
                // visited unread. Empty keys and null values are skipped.
                for (String param : action.args.keySet()) {
                    if (!TextUtils.isEmpty(param)) {
                        ActionParam p;
                        try{
                            p = ActionParam.valueOf(param);
                        } catch (IllegalArgumentException ex){
                            return;
                        }
                        Object obj = action.args.get(param);
                        if (p != null && obj != null) {
                            mParams.put(p, obj);
                        }
                    }
                }
            }
        }
    }

    public String getOrigin() {
        return mOrigin;
    }

    public void setOrigin(String origin) {
        mOrigin = origin;
    }

    public ActionName getName() {
        return mName;
    }

    public void setName(ActionName name) {
        mName = name;
    }

    /**
     * Returns null both when the key is absent and when no parameter map exists yet.
     */
    public Object getParam(ActionParam key){
        if(mParams != null) {
            return mParams.get(key);
        }
        return null;
    }

    public HashMap<ActionParam, Object> getParams(){
        return mParams;
    }

    public void setParams(HashMap<ActionParam, Object> params){
        mParams = params;
    }

    /**
     * Creates the map on first use; a second value for the same key replaces the first.
     */
    public void addParam(ActionParam param, Object paramObj){
        if(mParams == null){
            mParams = new HashMap<>();
        }
        mParams.put(param, paramObj);
    }

    /**
     * True when the config name is null or empty, as for PAGE_CHANGED and the other constants
     * declared without one, and for NOT_SUPPORTED while its config name is still empty.
     */
    public boolean isSystem(){
        return TextUtils.isEmpty(mName.getConfigName());
    }

    public void setForceNotify(boolean forceNotify){
        mForceNotify = forceNotify;
    }

    public boolean isForceNotify(){
        return mForceNotify;
    }

    @Override
    public String toString(){
        return "Action: "+mName.toString()+", origin: "+mOrigin;
    }

    /**
     * Reads the fields in the order writeToParcel writes them: name, origin, params. The
     * force-notify flag is not written, so a rebuilt action starts with it false.
     */
    public Action(Parcel in) {
        mName = (ActionName) in.readValue(ActionName.class.getClassLoader());
        mOrigin = in.readString();
        mParams = (HashMap) in.readValue(HashMap.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mName);
        dest.writeString(mOrigin);
        dest.writeValue(mParams);
    }

    public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
        @Override
        public Action createFromParcel(Parcel in) {
            return new Action(in);
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };

    /**
     * Constants given a string are those a config can name; constants without one are raised by
     * the reader itself and count as system actions.
     */
    public enum ActionName {
        TOGGLE_FIT_TO_WIDTH("toggleFitToWidth"),
        CLOSE_READER("closeReader"),
        OPEN_FIRST_PAGE("openFirstPage"),
        OPEN_PREVIOUS_PAGE("openPreviousPage"),
        OPEN_PAGE_NUMBER_SPINNER("openPageNumberSpinner"),
        OPEN_NEXT_PAGE("openNextPage"),
        OPEN_FINAL_PAGE("openFinalPage"),
        TOGGLE_MENU("toggleMenu"),
        HEADER("header"),
        GOTOPAGE("gotopage"),
        GOTOINDEX("gotoindex"),
        OPEN_ARCHIVE("openArchive"),
        OPEN_SEARCH("openSearch"),
        OPEN_DOWNLOADS("openDownloads"),
        EDITION_OPENED("editionOpened"),
        EDITION_CLOSED("editionClosed"),
        NOT_SUPPORTED(""),
        NAVBAR_TOGGLE("toggleNavBar"),
        OPEN_URI("openUri"),
        OPEN_EMAIL("openEmail"),
        OPEN_POPUP("openArticle"),
        OPEN_MEDIA_OBJ("openMediaObject"),
        OPEN_SAVED_POPUPS("openSavedPopups"),
        LONG_PRESS_BOOKMARK("longPressBookmark"),
        CANCEL_ACTION_MODE("cancelActionMode"),
        ACT_ON_SELECTION("actOnSelection"),
        DOWNLOAD_EDITION("downloadEdition"),
        DELETE_EDITION("deleteEdition"),
        DOWNLOAD_PAGE("downloadPage"),
        DELETE_PAGE("deletePage"),
        ADD_BOOKMARK("addBookmark"),
        REMOVE_BOOKMARK("removeBookmark"),
        REMOVE_ALL_BOOKMARKS_FOR_EDITION("removeAllBookmarksForEdition"),
        REMOVE_ALL_BOOKMARKS("removeAllBookmarks"),
        OPEN_BOOKMARKS("openBookmarks"),
        SHARE_EDITION("shareEdition"),
        SHARE_PAGE("sharePage"),
        PRINT_PAGE("printPage"),
        CLOSE_VIEW("closeView"),
        FONT_RESIZE("fontResize"),
        FONT_ADJUSTER("fontAdjuster"),
        TTS_SPEAK("ttsSpeak"),
        TTS_STOP("ttsStop"),
        TTS_ICONCHANGE("ttsIconChange"),
        TOGGLE_TTS_DIALOG("toggleTTSDialog"),
        DO_SEARCH("doSearch"),
        FOCUS_SEARCH("focusSearch"),
        OPEN_BOOKMARK("openBookmark"),
        OPEN_SAVED_PAGE("openSavedPage"),
        OPEN_SEARCH_RESULT("openSearchResult"),
        OPEN_ARCHIVED_EDITION("openArchivedEdition"),
        OPEN_PAGEBROWSER("open_pageBrowser"),
        OPEN_PAGEBROWSER2("open_pageBrowser2"),
        TOGGLE_PAGEBROWSER("togglePageBrowser"),
        CLOSE_MENU("closeMenu"),
        OPEN_CUSTOM_VIEW("openCustomView"),
        PAGE_CHANGED,
        ORIENTATION_CHANGED,
        DOWNLOAD_EDITION_STARTED,
        DOWNLOAD_EDITION_FINISHED,
        DOWNLOAD_EDITION_FAILED,
        DELETED_EDITION,
        GET_EDITION_POPUPS,
        SET_EDITION_POPUPS,
        BOOKMARK_ADDED,
        BOOKMARK_REMOVED,
        PAGE_SAVED,
        PAGE_DELETED,
        TEXT_SIZE_CHANGED,
        PAGEBROWSER_VISBILITY_CHANGED,
        BLOCK_READER_TOUCH,
        UPDATED_FIT_TO_WIDTH,
        EDITION_LOADED,
        PDF_TAPPED,
        SECTION_SELECTED,
        PDF_PINCH_TO_ZOOM,
        TTS_SAVED,
        TTS_REMOVED,
        TTS_DIALOG_VISIBILITY_CHANGED,
        TTS_TOGGLE_VISIBILITY,
        TTS_PLAY_COMPLETES,
        TTS_SEEKBAR_CHANGED,
        TTS_TOGGLE_PLAY,
        FONT_ADJUSTER_VISIBILITY_CHANGED,
        TOGGLE_NAVBAR_VISIBILITY,
        BLOCK_FURTHER_ACTIONS;

        private String mConfigName;
        ActionName(){
        }
        ActionName(String configName){
            mConfigName = configName;
        }

        public String getConfigName(){
            return mConfigName;
        }

        /**
         * Changes the value on the constant itself, which every use of that constant sees; the
         * PSConfigAction constructor uses it on NOT_SUPPORTED.
         */
        public void setConfigName(String name){
            mConfigName = name;
        }
    }

    public enum ActionParam {
        PAGE_NUM,
        PAGE_NUM_LABEL, // String version of pagenumber
        PAGE_INDEX,
        PAGE_GUID,
        ORIENTATION,
        FIT_TO_WIDTH,
        EDITION_GUID,
        EDITION_NAME,
        PUBLICATION_GUID,
        PUBLICATION_NAME,
        URI,
        EMAIL,
        POPUP_ID,
        MEDIA_OBJECT,
        EDITION,
        POPUPS,
        IS_BOOKMARKED,
        IS_BOOKMARKED_STATE,
        IS_FIRSTPAGE,
        IS_FIRSTPAGE_STATE,
        IS_LASTPAGE,
        IS_LASTPAGE_STATE,
        PAGE_TYPE,
        QUERY,
        BOOKMARK,
        IS_DOWNLOADED,
        IS_DOWNLOADED_STATE,
        STATE,
        PAGE_ID,
        FONT_SIZE,
        TAB_NUM,
        CUSTOM_VIEW,
        VISIBILITY,
        FLAG,
        BUTTON_CALL,
        SECTION_NAME,
        TTS_SPEECH,
        TTS_BOOLEAN,
        TTS_DATA,
        TTS_SEEK_VALUE,
        MIME_TYPE,
        TITLE
    }
}
