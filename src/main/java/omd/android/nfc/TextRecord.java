package omd.android.nfc;

import android.app.Activity;
import android.nfc.NdefRecord;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import omd.android.R;

/**
 * Represents a record containing text.
 */
public class TextRecord implements ParsedNdefRecord
{
	/**
	 * Text decoded from an NDEF RTD_TEXT record, with its language code.
	 */
	private final String mLanguageCode;
	private final String mText;

	private TextRecord(String languageCode, String text)
	{
		this.mLanguageCode = languageCode;
		this.mText = text;
	}

	public View getView(final Activity activity, LayoutInflater inflater, ViewGroup parent, int offset)
	{
		TextView text = (TextView) inflater.inflate(R.layout.tag_text, parent, false);
		text.setText(mText);
		return text;
	}

	public String getText()
	{
		return mText;
	}

	public String getLanguageCode()
	{
		return mLanguageCode;
	}

	/**
	 * Returns a {@link TextRecord} if the given {@link NdefRecord} represents text.
	 * @param record NDEF record
	 * @return record with text
	 * @throws RuntimeException if the record does not contain text
	 */
	public static TextRecord parse(NdefRecord record)
	{
		// An empty payload makes payload[0] throw ArrayIndexOutOfBounds, which is not caught here;
		// isText then reports false.
		if(record.getTnf()==NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT))
		{
			try
			{
				byte[] payload = record.getPayload();
				// Bit 7 of the status byte selects UTF-16, otherwise UTF-8
				String encoding = ((payload[0] & 0200) != 0) ? "UTF-16" : "UTF-8";
				// Get the language code from the payload
				int languageLength = payload[0] & 0x3F;
				String languageCode = new String(payload, 1, languageLength, "US-ASCII");
				// The text runs from just after the language code to the end of the payload, for
				// example 18 - 2 - 1 = 15 bytes with a two-letter code.
				String text = new String(payload, languageLength + 1, payload.length - languageLength - 1, encoding);
				return new TextRecord(languageCode, text);
			}
			catch(UnsupportedEncodingException e)
			{
				throw new IllegalArgumentException(e);
			}
		}
		throw new RuntimeException("No TextRecord");
	}

	/**
	 * Check if tag contains a text record.
	 */
	public static boolean isText(NdefRecord record)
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
