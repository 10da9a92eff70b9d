/*
 * Stand-in for the AMap location SDK's AMapLocalWeatherForecast (the AMap SDK can't be had): the
 * days of a forecast, or an error code when there is none.
 */
package com.amap.api.location;

import com.amap.api.location.core.AMapLocException;

import java.util.List;

public class AMapLocalWeatherForecast {

	private AMapLocException exception;
	private List<AMapLocalDayWeatherForecast> weatherForecast;

	public AMapLocalWeatherForecast(AMapLocException exception,
			List<AMapLocalDayWeatherForecast> weatherForecast) {
		this.exception = exception;
		this.weatherForecast = weatherForecast;
	}

	public AMapLocException getAMapException() {
		return exception;
	}

	public List<AMapLocalDayWeatherForecast> getWeatherForecast() {
		return weatherForecast;
	}
}
