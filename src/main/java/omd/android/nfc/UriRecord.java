package omd.android.nfc;

import android.app.Activity;
import android.net.Uri;
import android.nfc.NdefRecord;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import omd.android.R;

/**
 * Represents a record containing a URI (well-known URI or absolute URI).
 */
public class UriRecord implements ParsedNdefRecord
{
	private final Uri mUri;

	private UriRecord(Uri uri)
	{
		this.mUri = uri;
	}

	public View getView(final Activity activity, LayoutInflater inflater, ViewGroup parent, int offset)
	{
		TextView text = (TextView) inflater.inflate(R.layout.tag_text, parent, false);
		text.setText(mUri.toString());
		return text;
	}

	public Uri getUri()
	{
		return mUri;
	}

	/**
	 * Returns a {@link UriRecord} if the given {@link NdefRecord} holds a URI.
	 * @throws RuntimeException if it holds none
	 */
	public static UriRecord parse(NdefRecord record)
	{
		Uri uri = record.toUri();
		if (uri == null || record.getTnf() == NdefRecord.TNF_MIME_MEDIA || SmartPoster.isPosterType(record))
			throw new RuntimeException("No UriRecord");
		return new UriRecord(uri);
	}

	public static boolean isUri(NdefRecord record)
	{
		try
		{
			parse(record);
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
}
