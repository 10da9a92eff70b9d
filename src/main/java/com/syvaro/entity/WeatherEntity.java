/*
 * Holds one weather reading for an area: ID, area code, weather text, temperature, morning
 * exercise suitability, update time and a go-out index, all filled through setters after default
 * construction.
 */
package com.syvaro.entity;

/**
 * 天气实体类
 *
 */
public class WeatherEntity {
	private String ID;
	private String AreaCode;
	private String Weather;// 天气
	private String Temperature;// 温度
	private String DoMorningExercise;// 是否适合晨练
	private String UpdateTime;// 更新时间
	/**
	 * The only int field, it is 0 until setGoOutIndex runs, while the String fields start as null,
	 * and no range is enforced.
	 */
	private int GoOutIndex;// 外出指数

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public String getAreaCode() {
		return AreaCode;
	}

	public void setAreaCode(String areaCode) {
		AreaCode = areaCode;
	}

	public String getWeather() {
		return Weather;
	}

	public void setWeather(String weather) {
		Weather = weather;
	}

	public String getTemperature() {
		return Temperature;
	}

	public void setTemperature(String temperature) {
		Temperature = temperature;
	}

	public String getDoMorningExercise() {
		return DoMorningExercise;
	}

	public void setDoMorningExercise(String doMorningExercise) {
		DoMorningExercise = doMorningExercise;
	}

	public String getUpdateTime() {
		return UpdateTime;
	}

	public void setUpdateTime(String updateTime) {
		UpdateTime = updateTime;
	}

	public int getGoOutIndex() {
		return GoOutIndex;
	}

	public void setGoOutIndex(int goOutIndex) {
		GoOutIndex = goOutIndex;
	}

	
}
