/*
 * Stand-in for the AMap location SDK's AMapLocalWeatherListener (the AMap SDK can't be had):
 * receives the weather that LocationManagerProxy.requestWeatherUpdates asked for.
 */
package com.amap.api.location;

public interface AMapLocalWeatherListener {

	void onWeatherForecaseSearched(AMapLocalWeatherForecast forecast);

	void onWeatherLiveSearched(AMapLocalWeatherLive live);
}
