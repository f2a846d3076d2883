package omd.android.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import omd.android.R;
import omd.android.util.Common;

/**
 * Represents a Mifare record.
 */
public class MifareRecord implements ParsedNdefRecord
{
	/**
	 * Mifare tag record whose view offers recycle, delivery and write actions.
	 */
	static final String TAG = MifareRecord.class.getName();
	private Tag mTag;
	private final String mLanguageCode;
	private final String mText;
	private final String mPayloadText;
	public static final int UNTRALIGHT_FIRST_PAGE = 5;

	private MifareRecord(Tag tag, String languageCode, String text, String payloadText)
	{
		this.mTag = tag;
		this.mLanguageCode = languageCode;
		this.mText = text;
		this.mPayloadText = payloadText;
	}

	public View getView(final Activity activity, LayoutInflater inflater, ViewGroup parent, int offset)
	{
		LinearLayout group = new LinearLayout(activity);
		group.setOrientation(LinearLayout.VERTICAL);
		TextView text = (TextView) inflater.inflate(R.layout.tag_text, parent, false);
		text.setText(mText);
		group.addView(text);
		if(Common.isNotEmpty(mPayloadText))
		{
			text = (TextView) inflater.inflate(R.layout.tag_text, parent, false);
			text.setText(mPayloadText);
			group.addView(text);
		}

		LinearLayout actionsLayout = (LinearLayout) inflater.inflate(R.layout.tag_actions, parent, false);
		actionsLayout.addView(createRecycleButton(activity));
		actionsLayout.addView(createDeliveryButton(activity));
		actionsLayout.addView(createWriteButton(activity));
		group.addView(actionsLayout);
		return group;
	}

	/**
	 * Creates the button which asks for a value and writes it to the tag.
	 */
	protected View createWriteButton(final Activity activity)
	{
		final Resources resources = activity.getResources();
		final AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		OnClickListener onClickListenerWrite = new OnClickListener()
		{
			public void onClick(View v)
			{
				alert.setTitle(resources.getString(R.string.tag_write));
				alert.setMessage(resources.getString(R.string.tag_write_description));

				// Set an EditText view to get user input
				final EditText input = new EditText(activity);
				alert.setView(input);

				alert.setPositiveButton(resources.getString(R.string.okButton), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						String value = input.getText().toString();
						if(writeToTag(value))
						{
							Toast.makeText(activity, resources.getString(R.string.successful), Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(activity, resources.getString(R.string.not_successful), Toast.LENGTH_SHORT).show();
						}
						activity.finish();
					}
				});

				alert.setNegativeButton(resources.getString(R.string.cancelButton), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Canceled.
					}
				});

				alert.show();
			}
		};

		return Common.createIconButton(activity, R.drawable.nfc_icon, activity.getResources().getString(R.string.tag_write), onClickListenerWrite, 128);
	}

	/**
	 * Creates the recycle button, which reports success and closes the activity.
	 */
	protected View createRecycleButton(final Activity activity)
	{
		final Resources resources = activity.getResources();
		final AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		OnClickListener onClickListenerWrite = new OnClickListener()
		{
			public void onClick(View v)
			{
				Toast.makeText(activity, resources.getString(R.string.successful), Toast.LENGTH_SHORT).show();
				activity.finish();
			}
		};

		return Common.createIconButton(activity, R.drawable.recycle, activity.getResources().getString(R.string.recycle), onClickListenerWrite, 128);
	}

	/**
	 * Creates the delivery usage button, which reports success and closes the activity.
	 */
	protected View createDeliveryButton(final Activity activity)
	{
		final Resources resources = activity.getResources();
		final AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		OnClickListener onClickListenerWrite = new OnClickListener()
		{
			public void onClick(View v)
			{
				Toast.makeText(activity, resources.getString(R.string.successful), Toast.LENGTH_SHORT).show();
				activity.finish();
			}
		};

		return Common.createIconButton(activity, R.drawable.minus, activity.getResources().getString(R.string.delivery_usage), onClickListenerWrite, 128);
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
     * Returns a {@link MifareRecord} if the given {@link NdefRecord} has TNF empty
     * (Mifare Classic) or well known (Mifare Ultralight).
     * The record id is shown as text, a non-empty payload is decoded as UTF-8.
     * @param tag tag the record was read from
     * @param record record
     * @return record with Mifare data
     * @throws RuntimeException if the record is not a Mifare record
     */
    public static MifareRecord parse(Tag tag, NdefRecord record)
    {
        // Any empty or well-known record is accepted here, so callers test URI, text and poster
        // first; NdefMessageParser does this.
        if(record.getTnf()==NdefRecord.TNF_EMPTY || record.getTnf()==NdefRecord.TNF_WELL_KNOWN)
        {
        	try
            {
        		byte[] payload = record.getPayload();
        		String tag_id = Common.toString(record.getId());
        		if(record.getTnf()==NdefRecord.TNF_EMPTY)
        		{
        			tag_id += " (Mifare Classic)";
        		}
        		else if(record.getTnf()==NdefRecord.TNF_WELL_KNOWN)
        		{
        			tag_id += " (Mifare Ultralight)";
        		}

            	String payloadText = null;
            	if(record.getPayload() != null && record.getPayload().length>0)
            	{
            		 // Set payload text encoding. Use UTF-8
               		payloadText = new String(payload, "UTF-8");
            	}

                // The language code is always "N/A"; the displayed text is the record id with the
                // tag kind appended.
                return new MifareRecord(tag, "N/A", tag_id, payloadText);
            }
            catch(Exception e)
            {
                throw new IllegalArgumentException(e);
            }
        }
        // Other TNF values throw; isMifare relies on this exception to return false.
        throw new RuntimeException("No MifareRecord");
    }

    /**
     *  Check if tag contains a MIFARE record.
     */
    public static boolean isMifare(Tag tag, NdefRecord record)
    {
    	try
    	{
    		// Parses the record once just to test it, so a match costs two parses.
    		parse(tag, record);
    		return true;
    	}
    	catch(Exception e)
    	{
			return false;
		}
    }

	/**
	 * Writes the UTF-8 bytes of the value to a Mifare Ultralight tag,
	 * starting at page UNTRALIGHT_FIRST_PAGE.
	 */
	protected boolean writeToTag(String pValue)
	{
		 // Returns false when the tag is not Ultralight, since nothing is written.
		 MifareUltralight ul = null;
		try
		{
			// 1 = Mifare Ultralight
			if(MifareRecord.getType(mTag)==1)
			{
				// Get an instance of MifareUltralight for the current tag
				ul = MifareUltralight.get(mTag);
				ul.connect();

			    byte[] value = pValue.getBytes("UTF-8");
			    // Values must fit in the pages from the first page up to page 15.
			    if(value.length>4*(16-MifareRecord.UNTRALIGHT_FIRST_PAGE))
			    {
			    	throw new Exception("Value too large");
			    }

			    // Zero-padded buffer of 48 bytes holding the value.
			    byte[] data = new byte[48];
			    System.arraycopy(value, 0, data, 0, value.length);
			    // Number of pages written, from the first page up to page 15
				int length = 16-MifareRecord.UNTRALIGHT_FIRST_PAGE;
			    int offset = 0;
			    // Every page is written each time, so a short value zero-fills the rest of the
			    // range and clears older content.
			    for (int i = 0; i < length; i++)
			    {
			    	Log.d(TAG, "Writing page " + i);
			        // A page holds 4 bytes.
			        byte[] buffer = new byte[4];
			        System.arraycopy(data, offset, buffer, 0, 4);
			        // The log shows the loop index; the physical page is five higher.
			        ul.writePage(UNTRALIGHT_FIRST_PAGE + i, buffer);
			        offset += 4;
			   }
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, Common.getStackTrace(e));
			return false;
		}
		finally
		{
			if (ul != null)
			{
				try
				{
					ul.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		return true;
	}

	/**
	 * Returns 1 for Mifare Ultralight, 0 for Mifare Classic and 5 otherwise.
	 */
	public static int getType(Tag tag)
	{
		// Returns on the first Mifare entry in the tech list, so list order decides when both are
		// present.
		for(String techstrings : tag.getTechList())
		{
			if(MifareUltralight.class.getName().equals(techstrings))
			{
				return 1;
			}
			else if(MifareClassic.class.getName().equals(techstrings))
			{
				return 0;
			}
		}
		return 5; //ERROR
	}
}
