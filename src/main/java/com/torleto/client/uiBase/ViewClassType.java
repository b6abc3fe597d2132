/*
 * Enum naming the UI classes a view may belong to.
 */
package com.torleto.client.uiBase;

public enum ViewClassType{
    MainTabUI,              /// 主页

    MapLocationShow,
    MapLocationSelect,
    UiRegisiterGroup,
    UiNewRegisiterGroup,
    PhotoAlbumActivity,
    VLogin
}
