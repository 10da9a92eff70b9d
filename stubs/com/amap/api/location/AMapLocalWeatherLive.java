/*
 * Stand-in for the AMap location SDK's AMapLocalWeatherLive (the AMap SDK can't be had): the live
 * weather. The app only receives it and reads nothing from it.
 */
package com.amap.api.location;

/**
 * Empty, unlike the SDK's class, which carries the live readings such as temperature.
 */
public class AMapLocalWeatherLive {
}
