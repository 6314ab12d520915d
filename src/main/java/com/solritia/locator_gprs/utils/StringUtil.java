/*
 * Static helpers for string cleanup, padding and time-string formatting. Most methods turn null
 * input into an empty string or a caller-supplied default instead of throwing, and trim non-empty
 * input. fillCharacters, addCharacters and isNumeric instead need a non-null argument. Date output
 * is formatted in the device's default time zone.
 */
package com.solritia.locator_gprs.utils;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	public StringUtil() {

	}
	
	/**
	 * oldStr is a regular expression and newStr a replacement pattern, so characters such as '.',
	 * '$' or a backslash are interpreted by replaceAll. A null master yields an empty string.
	 */
	public static String replaceAllContent(final String master , final String oldStr , final String newStr){
		String myReturn = "";
		if (null != master) {
			myReturn = master.replaceAll(oldStr, newStr);
		}
		return myReturn;
	}
	
	public static String replaceAllContent(final String master , final String oldStr , final int newStr){
		String myReturn = "";
		if (null != master) {
			myReturn = master.replaceAll(oldStr, String.valueOf(newStr));
		}
		return myReturn;
	}
	
	/**
	 * Appends suffixValue to the trimmed input according to type. Type 1 needs the text to parse
	 * as an int, so ' 12 ' with 'km' gives '12km' while '1.5' gives ''. Type 2 appends
	 * unconditionally. Any other type, and null or blank input, return ''.
	 */
	public static String addMe(final String oneStr , final String suffixValue , final int type){
		String temp = "";
		try {
			if (null != oneStr) {
				String s = oneStr.trim();
				if (!"".equals(s)) {
					switch (type) {
						case 1:{
							boolean isInteger = true;
							try {
								Integer.parseInt(s);
								} catch (Exception exception) {
								isInteger = false;
							}
							
							if (isInteger) {
								temp = s + suffixValue;
							} else {
								temp = "";
							}
							break;
						}
						case 2:{
							temp = s + suffixValue;
							break;
						}
					}
				}
			}else {
				temp = "";
			}

		} catch (Exception ex) {
			System.out.println(ex.toString());

		}
		return temp;
	}
	
	public static boolean isNumeric(final String str){
		// The pattern allows zero digits, so an empty string counts as numeric, while signs and
		// decimal points do not. str must not be null.
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		return isNum.matches();
	}
	
    public static String fillCharacters(final String oneStr,final String character,final int total,final boolean insert) {
    	StringBuffer tmpStr = new StringBuffer(oneStr);
    	// Pads by repeating character at the front when insert is true, otherwise at the end,
    	// total minus the original length times. So '7' padded with '0' to 3 gives '007'. A string
    	// already at or past total comes back unchanged, and a multi-character filler overshoots
    	// total.
    	for (int i = 0; i < (total - oneStr.length()); i++) {
    		if (insert) {
    			tmpStr.insert(0,character);
    		} else {
        		tmpStr.append(character);	    			
    		}
    	}
    	return tmpStr.toString();
    }
    
    public static String addCharacters(final String oneStr,final String character,final int howMany,final boolean insert) {
    	StringBuffer tmpStr = new StringBuffer(oneStr);
    	// Unlike fillCharacters, adds exactly howMany copies whatever the current length.
    	for (int i = 0; i < (howMany); i++) {
    		if (insert) {
    			tmpStr.insert(0,character);
    		} else {
        		tmpStr.append(character);	    			
    		}
    	}
    	return tmpStr.toString();
    }
    
    public static String checker(final String oneStr,final String nullValue) {
    	// Only null falls back to nullValue. An empty string stays empty, and anything else is
    	// trimmed, so '  ' returns ''.
    	String temp = nullValue;
    	if (null != oneStr) {
    		if ("".equals(oneStr)) {
            	temp = "" ;
    		} else {
            	temp = oneStr.trim() ;
    		}

    	}
		return temp;
    	
    }

    public static String parseNull(final String oneStr){
	    String temp = "";	    
		if (null != oneStr) {
			if ("".equals(oneStr)) {
				temp = "";
			} else {
				temp = oneStr.trim();
			}
		} else {
			temp = "";
		}
	    return temp;
    }
    
    public static String parseNull(final Object oneStr) {
		String temp = "";
		if (null != oneStr) {
			// Only a String equal to '' matches here. Any other object goes through String.valueOf
			// and is then trimmed.
			if ("".equals(oneStr)) {
				temp = "";
			} else {
				temp = String.valueOf(oneStr).trim();
			}

		} else {
			temp = "";
		}
		return temp;
	}

	  public static String convertDate(long oneTime){
	    	// The pattern starts with a space, so every result carries a leading blank. Output
	    	// uses the device's default time zone.
	    	String dateFormat = " HH:mm MM/dd/yyyy";
	  	DateFormat df = new SimpleDateFormat(dateFormat);
	  	Date xDate = new Date(oneTime);
	    	String myTime = df.format(xDate);
	    	return myTime;
	    	
	    }
	  
	  public static String converSysTime(final String inputDate){
		  String myFinalString = null;
		  try {
			  SimpleDateFormat fmt = new SimpleDateFormat("yyMMddHHmmss");
			  fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
              // The input is read as yyMMddHHmmss in GMT. Parsing with a ParsePosition returns
              // null on bad input instead of throwing, and format then throws on that null, so a
              // failure ends in the catch and the method returns null.
              Date date = fmt.parse(inputDate, new ParsePosition(0));
              fmt.setTimeZone(TimeZone.getDefault());
              SimpleDateFormat dayAndTime = new SimpleDateFormat("dd HH:mm:ss");
              Calendar tmpCal = Calendar.getInstance();
              String month = new SimpleDateFormat("MM").format(tmpCal.getTime());
              // Only the day and time come from the input, shown in the default zone. Year and
              // month are read from the current clock, so an input from another month still shows
              // the current month.
              myFinalString = tmpCal.get(Calendar.YEAR) + "/" + month + "/"+dayAndTime.format(date);
              Log.d("converSysTime","myFinalString "+myFinalString);
		  } catch (Exception ex){
		      Log.e("converSysTime","error in conversystime "+ex.toString());
		  }
		  return myFinalString;	  	
	 }


}
