/*
 * Stand-in for the AMap location SDK's AMapLocalDayWeatherForecast (the AMap SDK can't be had):
 * one day of a forecast.
 */
package com.amap.api.location;

/**
 * The SDK's day forecast also has its date and night weather, which this class lacks.
 */
public class AMapLocalDayWeatherForecast {

	private String city;
	private String dayWeather;
	private String dayTemp;
	private String nightTemp;

	public AMapLocalDayWeatherForecast(String city, String dayWeather, String dayTemp,
			String nightTemp) {
		this.city = city;
		this.dayWeather = dayWeather;
		this.dayTemp = dayTemp;
		this.nightTemp = nightTemp;
	}

	public String getCity() {
		return city;
	}

	public String getDayWeather() {
		return dayWeather;
	}

	public String getDayTemp() {
		return dayTemp;
	}

	public String getNightTemp() {
		return nightTemp;
	}
}
