/*
 * A started service that fetches the current city's weather in the background and reports back by
 * broadcast. Its AsyncTask downloads the XML, parses the saved file with a SAX handler into
 * Weather objects, then fetches each named icon. Icons are tried only when the XML download
 * returned 1. The task always broadcasts the download result and then stops the service, whether
 * or not parsing or the icons succeeded.
 */
package mibevio.iloverun.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import mibevio.WeatherModel.Weather;
import mibevio.download.DownloadXml;
import mibevio.download.HttpDownloader;
import mibevio.utils.FileUtils;
import mibevio.xml.WeatherContentHandler;

/**
 * Downloads the weather of the extra "curCity" into iloverun/weather.xml, and each icon it names
 * into iloverun/&lt;condition&gt;.gif, where WeatherActivity looks for it. Then it broadcasts
 * "mibevio" with resultNum 1 for a new file or 0 for a failure, and stops.
 */
public class DownloadXmlToFileService extends Service {
	private static final String ICON_HOST = "http://www.google.com";

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can only start this service, not bind to it.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new DownloadTask().execute(intent.getStringExtra("curCity"));
		// If the process is killed, the service is not restarted on its own; a new start request
		// is needed.
		return START_NOT_STICKY;
	}

	class DownloadTask extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			int result = new DownloadXml().xmlDownloadToFile(params[0]);
			if (result == 1) {
				List<Weather> weathers = new ArrayList<Weather>();
				try {
					SAXParserFactory factory = SAXParserFactory.newInstance();
					// WeatherContentHandler reads localName, which only a namespace-aware parser
					// fills in.
					factory.setNamespaceAware(true);
					XMLReader xmlReader = factory.newSAXParser().getXMLReader();
					xmlReader.setContentHandler(new WeatherContentHandler(weathers));
					// The file just written is read back from storage. If it cannot be read, a
					// null string makes the parse throw, the catch absorbs it, and the icon loop
					// then sees an empty list.
					String xml = new FileUtils().getStringFromFile("weather.xml", "iloverun");
					xmlReader.parse(new InputSource(new StringReader(xml)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				HttpDownloader downloader = new HttpDownloader();
				// After a parse failure, any Weather entries added before the error are still used
				// here.
				for (Weather weather : weathers) {
					// Entries that lack either a link or a condition are skipped, since both are
					// needed to form the URL and the file name.
					if (weather.getPicLink() != null && weather.getWeatherContent() != null) {
						downloader.downloadFile(ICON_HOST + weather.getPicLink(), "iloverun",
								weather.getWeatherContent() + ".gif");
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			Intent intent = new Intent("mibevio");
			intent.putExtra("resultNum", result);
			sendBroadcast(intent);
			// Called without a start id, so the service stops once this task has posted its
			// result.
			stopSelf();
		}
	}
}
