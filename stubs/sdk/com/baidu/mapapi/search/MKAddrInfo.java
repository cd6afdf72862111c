/*
 * Stand-in for the Baidu map SDK: a search result type the app's listener names; the stand-in search
 * never produces one.
 */
package com.baidu.mapapi.search;

public class MKAddrInfo {
}
