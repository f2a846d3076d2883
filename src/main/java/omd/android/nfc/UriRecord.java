package omd.android.nfc;

import android.app.Activity;
import android.net.Uri;
import android.nfc.NdefRecord;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import omd.android.R;

/**
 * Represents a record holding a URI: a well-known URI record or an absolute-URI record.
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

	/**
	 * @throws IllegalArgumentException if the record holds no URI
	 */
	public static UriRecord parse(NdefRecord record)
	{
		// Smart posters also answer toUri(), so only the two URI record kinds are taken here.
		boolean uriType = record.getTnf() == NdefRecord.TNF_ABSOLUTE_URI
				|| (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_URI));
		Uri uri = uriType ? record.toUri() : null;
		if (uri == null)
		{
			throw new IllegalArgumentException("No UriRecord");
		}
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
