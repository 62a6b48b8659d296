package mibevio.WeatherModel;

import java.io.Serializable;

/**
 * Plain data holder passed around by serialization. The fields are package-private, so classes in
 * mibevio.WeatherModel can read and write them directly without the setters.
 */
public class Weather implements Serializable {

	/**
	 * Fixed at 1 so instances serialized earlier still deserialize after compatible changes.
	 * Changing it makes old streams fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 城市
	 */
	String weatherAdress = null;

	/**
	 * 星期
	 */
	String weatherdate = null;

	/**
	 * 天气刷新时间
	 */
	String updateTime = null;

	/*
	 * 最高温度
	 */
	long weatherTempHi;

	/*
	 * 最低温度
	 */
	long weatherTempLow;

	/**
	 * 天气状况
	 */
	String weatherContent = null;

	/*
	 * 风向
	 */
	String weatherWindOrient = null;

	/*
	 * 风级
	 */
	long weatherWindStronIntension;
	/**
	 * 湿度
	 */
	String weatherHumidity = null;
	/**
	 * 天气图片
	 */
	String picLink = null;
	/**
	 * 单位
	 */
	String unit = null;

	/** 无参构造器 */
	public Weather() {

	}
	
	
	/** 带参数构造器 */
	public Weather(String weatherAdress, String weatherdate,
			String updateTime, long weatherTempHi, long weatherTempLow,
			String weatherContent, String weatherWindOrient,
			long weatherWindStronIntension, String weatherHumidity,
			String picLink, String unit) {
		// Arguments are positional: eight Strings and three longs, so swapping two of the same
		// type still compiles. Nothing checks that the high temperature is not below the low one,
		// and null Strings are accepted.
		super();
		this.weatherAdress = weatherAdress;
		this.weatherdate = weatherdate;
		this.updateTime = updateTime;
		// Temperatures are stored as given with no conversion; unit is the only record of their
		// scale.
		this.weatherTempHi = weatherTempHi;
		this.weatherTempLow = weatherTempLow;
		this.weatherContent = weatherContent;
		this.weatherWindOrient = weatherWindOrient;
		this.weatherWindStronIntension = weatherWindStronIntension;
		this.weatherHumidity = weatherHumidity;
		this.picLink = picLink;
		this.unit = unit;
	}
	/**
	 * @return the weatherAdress
	 */
	public String getWeatherAdress() {
		return weatherAdress;
	}

	/**
	 * @param weatherAdress the weatherAdress to set
	 */
	public void setWeatherAdress(String weatherAdress) {
		this.weatherAdress = weatherAdress;
	}

	/**
	 * @return the weatherdate
	 */
	public String getWeatherdate() {
		return weatherdate;
	}

	/**
	 * @param weatherdate the weatherdate to set
	 */
	public void setWeatherdate(String weatherdate) {
		this.weatherdate = weatherdate;
	}

	/**
	 * @return the updateTime
	 */
	public String getUpdateTime() {
		return updateTime;
	}

	/**
	 * @param updateTime the updateTime to set
	 */
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	/**
	 * @return the weatherTempHi
	 */
	public long getWeatherTempHi() {
		return weatherTempHi;
	}

	/**
	 * @param weatherTempHi the weatherTempHi to set
	 */
	public void setWeatherTempHi(long weatherTempHi) {
		this.weatherTempHi = weatherTempHi;
	}

	/**
	 * @return the weatherTempLow
	 */
	public long getWeatherTempLow() {
		return weatherTempLow;
	}

	/**
	 * @param weatherTempLow the weatherTempLow to set
	 */
	public void setWeatherTempLow(long weatherTempLow) {
		this.weatherTempLow = weatherTempLow;
	}

	/**
	 * @return the weatherContent
	 */
	public String getWeatherContent() {
		return weatherContent;
	}

	/**
	 * @param weatherContent the weatherContent to set
	 */
	public void setWeatherContent(String weatherContent) {
		this.weatherContent = weatherContent;
	}

	/**
	 * @return the weatherWindOrient
	 */
	public String getWeatherWindOrient() {
		return weatherWindOrient;
	}

	/**
	 * @param weatherWindOrient the weatherWindOrient to set
	 */
	public void setWeatherWindOrient(String weatherWindOrient) {
		this.weatherWindOrient = weatherWindOrient;
	}

	/**
	 * @return the weatherWindStronIntension
	 */
	public long getWeatherWindStronIntension() {
		return weatherWindStronIntension;
	}

	/**
	 * @param weatherWindStronIntension the weatherWindStronIntension to set
	 */
	public void setWeatherWindStronIntension(long weatherWindStronIntension) {
		this.weatherWindStronIntension = weatherWindStronIntension;
	}

	/**
	 * @return the weatherHumidity
	 */
	public String getWeatherHumidity() {
		return weatherHumidity;
	}

	/**
	 * @param weatherHumidity the weatherHumidity to set
	 */
	public void setWeatherHumidity(String weatherHumidity) {
		this.weatherHumidity = weatherHumidity;
	}

	/**
	 * @return the picLink
	 */
	public String getPicLink() {
		return picLink;
	}

	/**
	 * @param picLink the picLink to set
	 */
	public void setPicLink(String picLink) {
		this.picLink = picLink;
	}

	/**
	 * @return the unit
	 */
	public String getUnit() {
		return unit;
	}

	/**
	 * @param unit the unit to set
	 */
	public void setUnit(String unit) {
		this.unit = unit;
	}

	/**
	 * Fields are listed alphabetically, not in declaration order. Null fields print as "null", and
	 * after the no-arg constructor the long fields print 0, which looks the same as a real zero.
	 */
	@Override
	public String toString() {
		return "Weather [picLink=" + picLink + ", unit=" + unit
				+ ", updateTime=" + updateTime + ", weatherAdress="
				+ weatherAdress + ", weatherContent=" + weatherContent
				+ ", weatherHumidity=" + weatherHumidity + ", weatherTempHi="
				+ weatherTempHi + ", weatherTempLow=" + weatherTempLow
				+ ", weatherWindOrient=" + weatherWindOrient
				+ ", weatherWindStronIntension=" + weatherWindStronIntension
				+ ", weatherdate=" + weatherdate + "]";
	}

}
