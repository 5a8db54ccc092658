/*
 * String constants naming app screens (the PAGE_ fields) and user actions (the EVENT_ fields). The
 * class has no methods and no state, so the constants are its whole content.
 */
package com.lorsara.Utilities;

public class GoogleAnalyticsHelper {

	/**
	 * Page values mostly use Section or Section_Subpage forms with underscores. A hyphen marks a
	 * view variant, as in StoragePage_Photo-Gridview.
	 */
	public static final String PAGE_STATUS = "StatusPage";
	public static final String PAGE_Storage = "StoragePage";
	public static final String PAGE_STORAGEPAGE_FOLDERVIEW = "StoragePage_FolderView";
	public static final String PAGE_STORAGEPAGE_MUSIC = "StoragePage_Music";
	public static final String PAGE_STORAGEPAGE_VIDEO = "StoragePage_Video";
	public static final String PAGE_STORAGEPAGE_PHOTO = "StoragePage_Photo";
	public static final String PAGE_STORAGEPAGE_DOCUMENT = "StoragePage_Document";
	public static final String PAGE_STORAGEPAGE_PHOTO_GRIDVIEW = "StoragePage_Photo-Gridview";
	public static final String PAGE_STORAGEPAGE_PHOTO_LISTVIEW = "StoragePage_Photo-Listview";
	public static final String PAGE_STORAGEPAGE_DISKCHANGE = "StoragePage_DiskChange";
	public static final String PAGE_COLLECTION = "CollectionPage";
	public static final String PAGE_ROUTER = "RouterPage";
	public static final String PAGE_ROUTERPAGE_DEVICESTATUS = "RouterPage_DeviceStatus";
	public static final String PAGE_ROUTERPAGE_ADVANCEDSETTINGS = "RouterPage_AdvancedSettings";
	public static final String PAGE_ROUTERPAGE_CLIENTMANAGER = "RouterPage_ClientManager";
	public static final String PAGE_ROUTERPAGE_WIRELESSSETTING = "RouterPage_WirelessSetting";
	public static final String PAGE_ABOUT = "AboutPage";
	/**
	 * This value has a space instead of the underscore or camel-case form of the other pages, so
	 * any code matching on it must use the text exactly as written.
	 */
	public static final String PAGE_Login = "Login Page";

	/**
	 * Event values mostly name the page and then the action, such as CollectionPage_Edit-Move,
	 * with a hyphen before the edit action.
	 */
	public static final String EVENT_ROUTERPAGE_WIRELESSSETTINGS_SAVE = "RouterPage_WirelessSettings_Save";
	/**
	 * This value holds the RouterPage segment twice; receivers see it exactly as written.
	 */
	public static final String EVENT_ROUTERPAGE_ADVANCED_SETTINGS = "RouterPage_RouterPage_Advanced_Settings";
	public static final String EVENT_ROUTERPAGE_CLIENTMANAGER_BLOCK = "RouterPage_ClientManager_block";
	public static final String EVENT_COLLECTIONPAGE_EDIT_MOVE = "CollectionPage_Edit-Move";
	public static final String EVENT_COLLECTIONPAGE_EDIT_SHARE = "CollectionPage_Edit-Share";
	public static final String EVENT_COLLECTIONPAGE_EDIT_UPLOAD = "CollectionPage_Edit-Upload";
	public static final String EVENT_COLLECTIONPAGE_EDIT_DELETE = "CollectionPage_Edit-Delete";
	public static final String EVENT_COLLECTIONPAGE_EDIT_RENAME = "CollectionPage_Edit-Rename";
	public static final String EVENT_INFORMATIONPAGE_CHANGELANGUAGE = "InformationPage_ChangeLanguage";
	public static final String EVENT_OFFLINEMODE_LOGINPAGE = "OfflineMode_LoginPage";
	/**
	 * The storage events use the prefix Storage, not the StoragePage prefix used by the page
	 * names.
	 */
	public static final String EVENT_STORAGE_EDIT_DELETE = "Storage_Edit-Delete";
	public static final String EVENT_STORAGE_EDIT_DOWNLOAD = "Storage_Edit-Download";
	public static final String EVENT_STORAGE_EDIT_SHARE = "Storage_Edit-Share";
	public static final String EVENT_STORAGE_EDIT_RENAME = "Storage_Edit-Rename";

}
