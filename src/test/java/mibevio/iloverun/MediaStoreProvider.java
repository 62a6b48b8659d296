/*
 * A content provider that stands in for the host's media store in tests. It serves rows from two
 * static lists that tests fill before the provider is created. The URI path decides which cursor
 * comes back: playlist members, playlists, or audio files.
 */
package mibevio.iloverun;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/** The host's media store for the tests: playlists, audio files and playlist members. */
public class MediaStoreProvider extends ContentProvider {
	/**
	 * Each row is {_id, name}, added to the cursor as it stands.
	 */
	static final List<Object[]> playlists = new ArrayList<Object[]>();
	/**
	 * Each row is {_id, title, title_key}; the members query returns only each row's id.
	 */
	static final List<Object[]> audio = new ArrayList<Object[]>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		String path = uri.getPath();
		MatrixCursor cursor;
		// This test must come first, because a members path such as ".../playlists/7/members" also
		// contains "playlists". Every playlist gets all audio rows, whatever its id.
		if (path.endsWith("/members")) {
			cursor = new MatrixCursor(new String[] { "audio_id" });
			for (Object[] row : audio) {
				cursor.addRow(new Object[] { row[0] });
			}
		} else if (path.contains("playlists")) {
			cursor = new MatrixCursor(new String[] { "_id", "name" });
			for (Object[] row : playlists) {
				cursor.addRow(row);
			}
		} else {
			cursor = new MatrixCursor(new String[] { "_id", "title", "title_key" });
			// The sort works on a copy, so it never reorders the shared list.
			List<Object[]> rows = new ArrayList<Object[]>(audio);
			// Rows are sorted only when the sort order is exactly "title_key"; any other order
			// keeps insertion order.
			if ("title_key".equals(sort)) {
				rows.sort((a, b) -> ((String) a[2]).compareTo((String) b[2]));
			}
			for (Object[] row : rows) {
				cursor.addRow(row);
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// getType, insert, delete and update are no-ops, so tests only read through this provider.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
