/*
 * Stand-in for the Baidu map SDK: something a MapView shows over its map.
 */
package com.baidu.mapapi.map;

public class Overlay {
}
