package dorlatro.utilities;

import java.awt.Color;
import java.io.File;
import java.util.Vector;

public class Parse
{
	public static Color color(String input)
	{
		return color(input,Color.white);
	}

	/**
	 * Strips only one side. Characters up to code 32 are removed from the front when leading is
	 * true, and from the back otherwise. Null or empty input is returned unchanged.
	 */
	public static String trim(String input, boolean leading)
	{
		int i;

		if((input != null) && (input.length() != 0))
		{
			if(leading)
			{
				i = 0;
		
				while((i < input.length()) && (input.charAt(i) <= 32))
				{
					i++;
				}
		
				if(i > 0)
				{
					input = input.substring(i);
				}
			}
			else
			{
				i = input.length() - 1;
		
				while((i >= 0) && (input.charAt(i) <= 32))
				{
					i--;
				}
		
				if(i < (input.length() - 1))
				{
					input = input.substring(0,i + 1);                        
				}
			}
		}

		return input;
	}

	/**
	 * Names match in any case. Other text goes to Color.decode, and text it cannot parse keeps
	 * dflt.
	 */
	public static Color color(String input, Color dflt)
	{
		Color c = dflt;
			
		if(input != null)
		{
			input = input.toLowerCase();
		}
			
		if(input == null)
		{
			c = dflt;
		}
		else if(input.equals("black"))
		{
			c = Color.black;
		}
		else if(input.equals("blue"))
		{
			c = Color.blue;
		}
		else if(input.equals("cyan"))
		{
			c = Color.cyan;
		}
		else if(input.equals("darkgray"))
		{
			c = Color.darkGray;
		}
		else if(input.equals("gray"))
		{
			c = Color.gray;
		}
		else if(input.equals("green"))
		{
			c = Color.green;
		}
		else if(input.equals("lightgray"))
		{
			c = Color.lightGray;
		}
		else if(input.equals("magenta"))
		{
			c = Color.magenta;
		}
		else if(input.equals("orange"))
		{
			c = Color.orange;
		}
		else if(input.equals("pink"))
		{
			c = Color.pink;
		}
		else if(input.equals("red"))
		{
			c = Color.red;
		}
		else if(input.equals("white"))
		{
			c = Color.white;
		}
		else if(input.equals("yellow"))
		{
			c = Color.yellow;
		}
		else
		{
			try
			{
				c = Color.decode(input);
			}
			catch(Exception cx)
			{
			}
		}
		return c;
	}
	
	/*
	 * @description
	 * 	break a semi-colon or comma separated strings into an array of strings
	 * @preconditions
	 *	String passed in is formatted string
	 * @postcondition
	 *	return value may be null
	 * @param input The string read from the input stream
	 * @returns The string array of extracted strings
	 */
	public static String[] substrings(String input)
	{
		return substrings(input,null,null);
	}

	public static boolean includedIn(byte b, byte[] bytes)
	{
		boolean includes = false;
		
		for(int i=0; i<bytes.length; i++)
		{
			if(b == bytes[i])
			{
				includes = true;
				break;
			}
		}
		return includes;
	}

	public static boolean includedIn(String s, String[] items)
	{
		boolean includes = false;
		
		for(int i=0; i<items.length; i++)
		{
			if(s.equals(items[i]))
			{
				includes = true;
				break;
			}
		}
		return includes;
	}
	
	/*
	 * @description	
	 * 	Parse a string to extract comma separated strings.
	 * @param input The string read from the input stream
	 * @param separators the list of separator characters (excluding whitespace)
	 * @param excluded strings to be excluded from the distinct string list
	 * @returns The string array of extracted strings
	 */
	public static String[] substrings(String input, byte[] separators, String[] excluded)
	{
		int i,pos,end;
		String result[] = null;
		String str;
		boolean isSeparator;

		if(input != null)
		{
			Vector strings = new Vector();

			if(excluded != null)
			{
				for(i=0; i<excluded.length; i++)
				{
					// Lowercases each entry so it can match str.toLowerCase() below.
					excluded[i] = excluded[i].toLowerCase();
				}
			}

			if(separators == null)
			{
				separators = new byte[2];
				separators[0] = (byte)',';
				separators[1] = (byte)';';
			}
	
			input = input.trim();
			byte[] bytes = input.getBytes();
			pos = 0;
			end = bytes.length - 1;

			for(i=0; i<bytes.length; i++)
			{
				isSeparator = (bytes[i] <= 32) || includedIn(bytes[i],separators);
				
				if((i == end) || isSeparator)
				{
					if(isSeparator)
					{
						str = input.substring(pos,i);			
					}
					else
					{
						str = input.substring(pos);
					}
					if((str.length() > 0) && ((excluded == null) || !includedIn(str.toLowerCase(),excluded)))
					{					
						strings.addElement(str);
					}
					
					// The next token starts at pos.
					i = pos = skipWhiteSpace(bytes, i+1);
					
					// Steps back so that the increment lands on pos and its first byte is also
					// tested as a separator.
					i--;
				}
			}
			
			if(strings.size() > 0)
			{
				result = new String[strings.size()];
				strings.copyInto(result);
			}
		}
		return result;
	}

	/*
	 * @description
	 *	Move past all the extraneous whitespace
     * @param c The bytes to scan
	 * @param offset The offset into the array to skip whitespace
	 * @returns The index into the array after whitespace has been removed
	 */
	public static int skipWhiteSpace(byte c[],int offset)
	{
		int i;
		int result = offset;

		for(i=offset; i<c.length; i++)
		{
			if(c[i] > ' ')
			{
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Null input gives null. Every match is replaced, scanning left to right from the end of the
	 * previous match.
	 */
	public static String replace(String input, String sSearchFor, String sReplaceWith)
	{
		int iStart, iEnd;
		String result;
		String section;

		if(input == null)
		{
			result = null;
		}
		else
		{
			result = new String("");
		}
		
		iStart = 0;
		iEnd = 0;

		while(input != null)
		{
			iEnd = input.indexOf(sSearchFor, iStart);
			
			if(iEnd == -1)
			{
				break;
			}
			section = input.substring(iStart,iEnd);
			result = result + section + sReplaceWith;
			iStart = iEnd + sSearchFor.length();
		}
		
		// Appends the text after the last match.
		if((input != null) && (iStart < input.length()))
		{
			result = result + input.substring(iStart);
		}
		
		return result;
	}

	/**
	 * Converts only when the platform separator is absent. Backslashes are checked first, so in a
	 * mixed name only those are converted.
	 */
	public static String validateFileSeparator(String fileName)
	{
		if(fileName != null)
		{
			if(fileName.indexOf(File.separatorChar) == -1)
			{
				if(fileName.indexOf('\\') != -1)
				{
					fileName = fileName.replace('\\',File.separatorChar);
				}
				else if(fileName.indexOf('/') != -1)
				{
					fileName = fileName.replace('/',File.separatorChar);
				}
			}
		}
		return fileName;
	}

	/**
	 * '+' becomes a space first. A malformed escape stops decoding and leaves the rest as it is.
	 */
	public static String decodeUrl(String input)
	{
		int dec;
		int index = 0;
		
		String os = input.replace('+',' ');
		
		while(true)
		{
			index = os.indexOf('%', index);			
			
			if(index == -1)
			{
				break;
			}
			
			try
			{
				dec = Integer.parseInt(os.substring(index+1, index+3), 16);
				Character c = new Character((char)dec);
				String before = os.substring(index,index+3);
				// This replaces every copy of this exact escape at once.
				os = Parse.replace(os, before, c+"");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				break;
			}

			// Steps past the decoded character so that a decoded '%' is not read as a new escape.
			if(++index == -1)
			{
				break;
			}
		}
		return os;
	}
	
	/*
	 * @description
	 *	Get the substring that starts with the nth character after startCharacter and ends with endCharacter.
	 *	This returns an empty string if an appropriate substring cannot be found.
	 * @preconditions
	 *	index >= 0
	 * @param input The raw header string
	 * @param startAt The first character in the raw string to start looking for the requested field
	 * @param findStart The characters that starts what we are looking for
     * @param countToStart How many instances of the character do we skip past before we get to the desired part
	 * @param findEnd The terminator for the substring we want
	 * @returns The substring that we are looking for.
	 */
	public static String substring(String input, int startAt, int findStart, int countToStart, int findEnd)
	{
		int startData = startAt;
		int count = 0;
		String result;
		
		while(count < countToStart)
		{
			startData = input.indexOf(findStart, startData);
			
			if(startData == -1)
			{
				break;
			}
			
			count++;
			startData++;
		}
		
		int endData = startData;
		
		if(startData != -1)
		{
			endData = input.indexOf(findEnd, startData);
		}

		if(startData == endData)
		{
			result = new String("");
		}
		else if(endData == -1)
		{
			result = input.substring(startData);
		}
		else
		{
			result = input.substring(startData, endData);
		}
		return result;
	}
}
