/*
 * Shows the about screen without a title bar: one text view holding the about text, then two
 * update notes, separated by a line break and a blank line.
 */
package mibevio.iloverun;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

public class about extends Activity {
	private TextView abouttext = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		abouttext = (TextView) findViewById(R.id.abouttext);
		abouttext.setText(getString(R.string.aboutcontent) + "\n" + getString(R.string.update111) + "\n"
				+ "\n" + getString(R.string.update121));

	}

}
