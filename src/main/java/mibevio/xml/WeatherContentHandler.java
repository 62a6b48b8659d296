/*
 * Turns a SAX parse of a weather feed into Weather objects appended to a caller-supplied list.
 * Every value is read from the first attribute of its element, so element text is ignored. Each
 * current_conditions or forecast_conditions start creates a fresh object for the following child
 * elements to fill, and its end appends that object. Location, date, update time and unit arrive
 * earlier in separate elements. They are held in fields and copied only onto the
 * current-conditions object.
 */
package mibevio.xml;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import mibevio.WeatherModel.Weather;

public class WeatherContentHandler extends DefaultHandler {

	private Weather weather = null;
	private List<Weather> weathers = null;
	private String tagName = null;
	/**
	 * These values persist across elements until current_conditions closes; forecast objects never
	 * receive them.
	 */
	String addTem = null;
	String unitTem = null;
	String dateTem = null;
	String updateTimeTem = null;

	public WeatherContentHandler(List<Weather> weathers) {
		super();
		this.weathers = weathers;
	}
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		
	
		super.characters(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
		
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		if (localName.equals("current_conditions")){	
			weather.setUnit(unitTem);
			weather.setUpdateTime(updateTimeTem);
			weather.setWeatherAdress(addTem);
			weather.setWeatherdate(dateTem);
			weathers.add(weather);
		} else if (localName.equals("forecast_conditions")){	
			weathers.add(weather);
		}
		tagName = "";  // 将tagName置空
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
			tagName = localName;
			if (tagName.equals("forecast_information")){
			}else
			if (tagName.equals("city")){
				// Takes the first attribute by position, whatever its name; an element without
				// attributes gives null.
				addTem = attributes.getValue(0);
			} else if (tagName.equals("forecast_date")){
				dateTem = attributes.getValue(0);
			}else
			if (tagName.equals("current_date_time")){
				updateTimeTem = attributes.getValue(0);
			}else
			if (tagName.equals("unit_system")){
				unitTem = attributes.getValue(0);
			}else
			if (tagName.equals("current_conditions")){
				weather = new Weather();				
			}else
			if (tagName.equals("condition")){
				weather.setWeatherContent(attributes.getValue(0));
			}else
			if(tagName.equals("temp_c")){
				// The current Celsius reading is stored in the high-temperature field; parseLong
				// throws NumberFormatException on non-integer text.
				weather.setWeatherTempHi(Long.parseLong(attributes.getValue(0)));
			}else
			if(tagName.equals("humidity")){
				weather.setWeatherHumidity(attributes.getValue(0));
			}else
			if(tagName.equals("icon")){
				weather.setPicLink(attributes.getValue(0));
			}else
			if(tagName.equals("wind_condition")){
				// For a value such as "Wind: N at 6 mph", characters 5 up to "at" give " N ", with
				// its spaces kept.
				weather.setWeatherWindOrient(attributes.getValue(0).substring(5, attributes.getValue(0).indexOf("at")));
				// Speed runs from three past "at" to four before the end: in "Wind: N at 6 mph"
				// that is index 11 to 12, giving 6.
				weather.setWeatherWindStronIntension(Long.parseLong(attributes.getValue(0).substring(attributes.getValue(0).indexOf("at") + 3, attributes.getValue(0).length()-4)));
			}else
			if (tagName.equals("forecast_conditions")){
				weather = new Weather();				
			}else
			if (tagName.equals("day_of_week")){
				weather.setWeatherdate(attributes.getValue(0));
			}else
			if(tagName.equals("low")){
				weather.setWeatherTempLow(Long.parseLong(attributes.getValue(0)));
			}else
			if(tagName.equals("high")){
				weather.setWeatherTempHi(Long.parseLong(attributes.getValue(0)));
			}
	}

	public List<Weather> getWeathers() {
		return weathers;
	}

	public void setWeathers(List<Weather> weathers) {
		this.weathers = weathers;
	}

}
