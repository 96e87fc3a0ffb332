/*
 * Loads UI strings and warp names for one language from UTF-8 resource files of non-empty lines.
 * languageList holds alternating name and code lines; with one pair its code is used, with more
 * the code comes from the first record of the langCode record store, or else the device locale,
 * matched on its first two letters. Lookups by index fall back to a zero-padded placeholder when
 * no strings are loaded or the index is out of range.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class Localizer
{
	public String languageCode; // lang
	
	public Vector textLines;
	public Vector warpLines;
	public Vector languageList;
	
	public Localizer()
	{
		languageCode = null;
		textLines = null;
		warpLines = null;
		try
		{
			languageList = readLines("languageList.lng");
			// Fewer than two lines means no name-code pair, so languageCode stays null and no
			// strings load.
			if (languageList.size() > 1)
			{
				if (languageList.size() < 4)
				{
					languageCode = (String) languageList.elementAt(1);
				}
				else
				{
					String detectedLocale = null;
					RecordStore settingsStore = null;
					try
					{
						settingsStore = RecordStore.openRecordStore("langCode", false);
					}
					catch (Throwable noRecordStore)
					{
					}
					if (settingsStore == null)
					{
						detectedLocale = System.getProperty("microedition.locale");
					}
					else
					{
						try
						{
							RecordEnumeration recordEnum = settingsStore.enumerateRecords(null, null, false);
							byte[] localeBytes = settingsStore.getRecord(recordEnum.nextRecordId());
							try
							{
								detectedLocale = new String(localeBytes, "UTF-8");
							}
							catch (Throwable utf8Error)
							{
							}
							recordEnum.destroy();
						}
						catch (Throwable recordError)
						{
							FaceWarpJava.logMessage("guiText langCode " + recordError);
						}
						finally
						{
							try
							{
								settingsStore.closeRecordStore();
							}
							catch (Throwable closeError)
							{
							}
						}
					}
					if (detectedLocale != null)
					{
						// Only the first two letters are compared, so a locale such as en-US
						// becomes en; a locale shorter than two characters throws into the outer
						// catch, leaving no language.
						String localeCode = detectedLocale.substring(0, 2).toLowerCase();
						Enumeration it = languageList.elements();
						do
						{
							// Walks the list two entries at a time; a trailing name without a code
							// ends the search, and no match leaves languageCode null.
							if (!it.hasMoreElements())
							{
								break;
							}
							it.nextElement(); // language name - skipped
							if (!it.hasMoreElements())
							{
								break;
							}
							if (localeCode.equals(((String) it.nextElement()).toLowerCase()))
							{
								languageCode = localeCode;
								break;
							}
						}
						while (true);
					}
				}
			}
			if (languageCode != null)
			{
				String textFileName = "text-" + languageCode + ".lng";
				textLines = readLines(textFileName);
				String warpFileName = "warp-" + languageCode + ".lng";
				warpLines = readLines(warpFileName);
			}
		}
		catch (Throwable e)
		{
		}
	}
	
	public void selectLanguage(int index)
	// needs languageList
	{
		try
		{
			// Entry 2*index+1 is the code of the index-th language, so index 1 reads entry 3.
			languageCode = (String) languageList.elementAt(2 * index + 1);
			textLines = readLines("text-" + languageCode + ".lng");
			warpLines = readLines("warp-" + languageCode + ".lng");
		}
		catch (Throwable exc)
		{
		}
	}
	
	public String getText(int index)
	// needs textLines
	{
		return lookupText(index, textLines);
	}
	
	public String getWarpText(int index)
	// needs warpLines
	{
		return lookupText(index, warpLines);
	}
	
	private String lookupText(int index, Vector lines)
	{
		String result;
		try
		{
			result = (String) lines.elementAt(index);
		}
		catch (Exception lookupError)
		{
			// Also reached when lines is null. The placeholder is the index plus txt, left-padded
			// with zeros to six characters: index 5 gives 005txt, index 123 gives 123txt.
			StringBuffer fallbackText = new StringBuffer(Integer.toString(index) + "txt");
			while (fallbackText.length() < 6)
			{
				fallbackText.insert(0, '0');
			}
			result = fallbackText.toString();
		}
		return result;
	}
	
	private Vector readLines(String file)
	{
		Vector lines = new Vector();
		try
		{
			InputStream input = null;
			InputStreamReader reader = null;
			input = this.getClass().getResourceAsStream("/" + file);
			try
			{
				reader = new InputStreamReader(input, "UTF-8");
			}
			catch (Exception utf8Error)
			{
				reader = new InputStreamReader(input, "UTF8");
			}
			StringBuffer lineBuffer;
			int charValue = 0;
			for (lineBuffer = new StringBuffer(); (charValue = reader.read()) > -1;)
			{
				// CR and LF both end a line and empty lines are dropped, so blank lines and CRLF
				// pairs do not shift the indices getText uses.
				if (charValue == 13 || charValue == 10)
				{
					if (lineBuffer.length() > 0)
					{
						lines.addElement(lineBuffer.toString());
						lineBuffer.setLength(0);
					}
				}
				else
				{
					lineBuffer.append((char) charValue);
				}
			}
			if (lineBuffer.length() > 0)
			{
				lines.addElement(lineBuffer.toString());
			}
			reader.close();
		}
		catch (Throwable ioError)
		{
			// Any failure, such as a missing resource, is logged and the lines gathered so far are
			// returned.
			FaceWarpJava.logMessage("guiText readFile " + ioError);
		}
		return lines;
	}
}
