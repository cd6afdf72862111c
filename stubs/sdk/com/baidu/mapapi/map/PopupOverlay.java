/*
 * Stand-in for the Baidu map SDK: a pop-up bubble over the map (the app only declares one).
 */
package com.baidu.mapapi.map;

public class PopupOverlay extends Overlay {
}
