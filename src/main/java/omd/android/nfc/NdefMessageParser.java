/*
 * Turns the records of an NDEF message read from a tag into display objects implementing
 * ParsedNdefRecord. parse pulls the record array out of the message and hands it, with the tag, to
 * getRecords. getRecords logs each record's raw fields at debug level, then tries the record types
 * in a fixed order. Records that match none of the checks are dropped.
 */
package omd.android.nfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import omd.android.util.Common;

/** Parses an NDEF Message into a list of ParsedNdefRecord. */
public class NdefMessageParser {
	static final String TAG = NdefMessageParser.class.getName();
    // Utility class
    private NdefMessageParser() {

    }

    /** Parse an NdefMessage */
    public static List<ParsedNdefRecord> parse(Tag tag, NdefMessage message)
    {
    	NdefRecord[] records = message.getRecords();
    	return NdefMessageParser.getRecords(tag, records);
    }

    public static List<ParsedNdefRecord> getRecords(Tag tag, NdefRecord[] records)
    {
        List<ParsedNdefRecord> elements = new ArrayList<ParsedNdefRecord>();
        for (NdefRecord record: records)
        {
        	Log.d(TAG, "id= "+Common.toString(record.getId()));
        	Log.d(TAG, "tnf= "+record.getTnf());
        	Log.d(TAG, "describeContents= "+record.describeContents());
        	Log.d(TAG, "payload= "+Common.toString(record.getPayload()));
        	Log.d(TAG, "type= "+Common.toString(record.getType()));
        	Log.d(TAG, "bytes= "+Common.toString(record.toByteArray()));

        	// The first matching check wins, so a well-known text record becomes a TextRecord even
        	// though MifareRecord also accepts that TNF.
        	if (UriRecord.isUri(record))
        	{
        		elements.add(UriRecord.parse(record));
        	}
        	else if (TextRecord.isText(record))
        	{
        		elements.add(TextRecord.parse(record));
        	}
        	else if(SmartPoster.isPoster(record))
        	{
        		elements.add(SmartPoster.parse(record));
        	}
        	else if(MifareRecord.isMifare(tag, record))
        	{
        		elements.add(MifareRecord.parse(tag, record));
        	}
        }
        return elements;
    }
}
