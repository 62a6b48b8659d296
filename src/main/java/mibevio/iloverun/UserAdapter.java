/*
 * Renders a list of User objects as rows holding a screen name and an icon. Rows are inflated from
 * sohuuseritem and reused through a ViewHolder kept in the view's tag. For each row, getView sets
 * the name at once, then a background task downloads the image at the user's getBack URL, scales
 * it to a square whose size depends on the screen width, and sets it only if the ImageView still
 * waits for that URL.
 */
package mibevio.iloverun;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import mibevio.usermodel.User;

public class UserAdapter extends BaseAdapter {
	private List<User> users;
	private LayoutInflater inflater;
	private int screenWidth;

	public UserAdapter(Context context, List<User> users, int screenw) {
		this.users = users;
		inflater = LayoutInflater.from(context);
		screenWidth = screenw;
	}

	public int getCount() {
		return users.size();
	}

	public Object getItem(int position) {
		return users.get(position);
	}

	public long getItemId(int position) {
		// The row position doubles as the id.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewholder = null;

		// Views are inflated only when there is no recycled view; the holder is kept in the tag so
		// later calls skip findViewById.
		if (view == null) {
			view = inflater.inflate(R.layout.sohuuseritem, null);
			viewholder = new ViewHolder();
			viewholder.ima = (ImageView) view.findViewById(R.id.usericon);
			viewholder.name = (TextView) view.findViewById(R.id.username);
			view.setTag(viewholder);
		} else {
			viewholder = (ViewHolder) view.getTag();
		}

		final String picUrl = users.get(position).getBack();
		String userName = users.get(position).getScreenName();

		viewholder.name.setText(userName);
		// The icon is fetched off the UI thread and set when it arrives, unless the row has been
		// reused for another user by then.
		final ImageView ima = viewholder.ima;
		// Marks which URL this ImageView currently waits for; a recycled row gets a new tag before
		// an older download finishes.
		ima.setTag(picUrl);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bmp, resizeBmp = null;
				try {
					URL url = new URL(picUrl);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					InputStream input = conn.getInputStream();
					conn.connect();
					bmp = BitmapFactory.decodeStream(input);
					input.close();
					// Icon size depends on the screen width
					if (screenWidth == 240) {
						// Width 240 gives 24x24 and 320 gives 32x32; any other width, e.g. 480,
						// gives 48x48.
						resizeBmp = Bitmap.createScaledBitmap(bmp, 24, 24, true);
					} else if (screenWidth == 320) {
						resizeBmp = Bitmap.createScaledBitmap(bmp, 32, 32,
								true);
					} else {
						resizeBmp = Bitmap.createScaledBitmap(bmp, 48, 48,
								true);
					}
				} catch (Exception e) {
					// On any failure resizeBmp stays null, and onPostExecute leaves the icon
					// unchanged.
					e.printStackTrace();
				}
				return resizeBmp;
			}

			@Override
			protected void onPostExecute(Bitmap resizeBmp) {
				// A late result for a row that has since been reused for another user is dropped
				// because the tag no longer matches.
				if (resizeBmp != null && picUrl.equals(ima.getTag())) {
					ima.setImageBitmap(resizeBmp);
				}
			}
		}.execute();
		return view;
	}

	/**
	 * Caches a row's child views so a reused row needs no further lookups.
	 */
	private class ViewHolder {
		ImageView ima;
		TextView name;
	}
}
