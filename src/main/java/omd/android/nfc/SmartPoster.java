package omd.android.nfc;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

/**
 * Represents a smart poster: a URI with an optional title, nested as an NDEF message.
 */
public class SmartPoster implements ParsedNdefRecord
{
	private final UriRecord mUri;
	private final TextRecord mTitle;

	private SmartPoster(UriRecord uri, TextRecord title)
	{
		this.mUri = uri;
		this.mTitle = title;
	}

	public View getView(final Activity activity, LayoutInflater inflater, ViewGroup parent, int offset)
	{
		// Shows the title when there is one, and the URI otherwise.
		return mTitle != null ? mTitle.getView(activity, inflater, parent, offset) : mUri.getView(activity, inflater, parent, offset);
	}

	static boolean isPosterType(NdefRecord record)
	{
		return record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_SMART_POSTER);
	}

	/**
	 * Returns a {@link SmartPoster} if the given {@link NdefRecord} is one.
	 * @throws RuntimeException if it is none, or holds no URI
	 */
	public static SmartPoster parse(NdefRecord record)
	{
		if (!isPosterType(record))
			throw new RuntimeException("No SmartPoster");
		try
		{
			UriRecord uri = null;
			TextRecord title = null;
			// The payload is itself an NDEF message. A malformed one raises FormatException, which
			// is rethrown as IllegalArgumentException.
			for (NdefRecord r : new NdefMessage(record.getPayload()).getRecords())
			{
				// The first non-poster record with a URI becomes the URI, and the first text
				// record becomes the title. Later records are ignored, and no record is taken as
				// both.
				if (uri == null && r.toUri() != null && !isPosterType(r))
					uri = UriRecord.parse(r);
				else if (title == null && TextRecord.isText(r))
					title = TextRecord.parse(r);
			}
			if (uri == null)
				throw new RuntimeException("No URI in SmartPoster");
			return new SmartPoster(uri, title);
		}
		catch(android.nfc.FormatException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	public static boolean isPoster(NdefRecord record)
	{
		try
		{
			// Any exception from parse gives false, including one for a malformed payload.
			parse(record);
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
}
