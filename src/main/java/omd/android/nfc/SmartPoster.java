package omd.android.nfc;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Arrays;

/**
 * Represents a smart poster: a URI with an optional title, as records of a nested message.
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
		LinearLayout group = new LinearLayout(activity);
		group.setOrientation(LinearLayout.VERTICAL);
		if (mTitle != null)
		{
			group.addView(mTitle.getView(activity, inflater, group, offset));
		}
		group.addView(mUri.getView(activity, inflater, group, offset));
		return group;
	}

	/**
	 * @throws IllegalArgumentException if the record is no smart poster or holds no URI
	 */
	public static SmartPoster parse(NdefRecord record)
	{
		if (record.getTnf() != NdefRecord.TNF_WELL_KNOWN || !Arrays.equals(record.getType(), NdefRecord.RTD_SMART_POSTER))
		{
			throw new IllegalArgumentException("No SmartPoster");
		}
		UriRecord uri = null;
		TextRecord title = null;
		try
		{
			for (NdefRecord inner : new NdefMessage(record.getPayload()).getRecords())
			{
				if (uri == null && UriRecord.isUri(inner))
				{
					uri = UriRecord.parse(inner);
				}
				else if (title == null && TextRecord.isText(inner))
				{
					title = TextRecord.parse(inner);
				}
			}
		}
		catch(Exception e)
		{
			throw new IllegalArgumentException(e);
		}
		if (uri == null)
		{
			throw new IllegalArgumentException("No URI in SmartPoster");
		}
		return new SmartPoster(uri, title);
	}

	public static boolean isPoster(NdefRecord record)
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
