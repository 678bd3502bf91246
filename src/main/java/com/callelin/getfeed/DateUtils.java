/*
 * Turns a feed's date string into a Date by trying a fixed chain of formats in order, keeping the
 * first that parses. A trailing "UT" becomes "GMT" and commas are normalised first.
 * parseRFC3339Date is one link in the chain and reads ISO-style timestamps with a "T". Any parsed
 * date later than the current time is capped to it. When nothing parses, the current time is
 * returned and the failure is logged.
 */
package com.callelin.getfeed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils
{

	 public static final Date getDate(final String rawDate, Utils.Feedsource fs, Utils.MyLogger logger)
     {

         String passDate = rawDate;
         // "Tue, 12 Mar 2013 10:00:00 UT" becomes "... GMT" so the zone patterns below can read
         // it.
         if (passDate.endsWith("UT"))
         	passDate = passDate.substring(0,passDate.length() - 2) + "GMT";
         
         // "Tue ,12 Mar" becomes "Tue, 12 Mar", matching the "EEE, " of the patterns.
         passDate = passDate.replaceAll("[\\s]*,[\\s]*", ", ");
         

         // Taken once, so every branch caps to, and falls back on, the same instant.
         Date now = new Date();
         Date storyDate;
         // Locale.ENGLISH makes day and month names parse whatever the JVM's default locale is.
         SimpleDateFormat df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
         try
         {
             storyDate = df.parse(passDate);
             if (storyDate.after(now))
            	 storyDate = now;
         }
         catch (ParseException e)
         {
             // Same layout without seconds, e.g. "Tue, 12 Mar 2013 10:00 +0000".
             df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm Z", Locale.ENGLISH);
             try
             {
                 storyDate = df.parse(passDate);
                 if (storyDate.after(now))
                	 storyDate = now;
             }
             catch (ParseException e1)
             {
                 // Lowercase z reads zone names such as "GMT" or "EST" instead of numeric offsets.
                 df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
                 try
                 {
                     storyDate = df.parse(passDate);
                     if (storyDate.after(now))
                    	 storyDate = now;
                 }
                 catch (ParseException e2)
                 {
                	 
                		 try
                		 {
	                		 storyDate = parseRFC3339Date(passDate);
	                         if (storyDate.after(now))
	                        	 storyDate = now;
                		 }
                		 catch (ParseException e15)
                		 {
			                	 // Same as the first pattern but with no weekday, e.g. "12 Mar
			                	 // 2013 10:00:00 +0000".
			                	 df = new SimpleDateFormat("d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
			                	 try
			                     {
			                         storyDate = df.parse(passDate);
			                         if (storyDate.after(now))
			                        	 storyDate = now;
			                     }
			                     catch (ParseException e3)
			                     {
			                    	 
			                    	 df = new SimpleDateFormat("EEE, d MMM yyyy Z", Locale.ENGLISH);
			                    	 try
				                     {
				                    	 // A date with no time gets " -0600" appended, so "Tue, 12
				                    	 // Mar 2013" is read as midnight at UTC-6.
				                    	 storyDate = df.parse(passDate + " -0600");
				                         if (storyDate.after(now))
				                        	 storyDate = now;
				                     }
				                     catch (ParseException e4)
				                     {
				                    	 
				                    	 df = new SimpleDateFormat("yyyy-MM-d HH:mm:ss Z", Locale.ENGLISH);
					                     try
					                     {
					                    	 // "2013-03-12 10:00:00" is read as UTC because "
					                    	 // +0000" is appended.
					                    	 storyDate = df.parse(passDate + " +0000");
					                         if (storyDate.after(now))
					                        	 storyDate = now;
					                     }
					                     catch (ParseException e5)
					                     {
					                
					                    	 // This and the next two patterns carry no zone, so
					                    	 // they parse in the JVM's default time zone.
					                    	 df = new SimpleDateFormat("yyyy-MM-d HH:mm:ss.SSS", Locale.ENGLISH);
								             try
								              {
								                  storyDate = df.parse(passDate);
								                  if (storyDate.after(now))
								                	  storyDate = now;
								              }
								              catch (ParseException e6)
								              {
								            
								                  df = new SimpleDateFormat("yyyy-MM-d", Locale.ENGLISH);
								                  try
								                  {
								                      storyDate = df.parse(passDate);
								                      if (storyDate.after(now))
								                    	  storyDate = now;
								                  }
								                  catch (ParseException e7)
								                  {
								                
								                	  df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm", Locale.ENGLISH);
										              try
										              {
										                  storyDate = df.parse(passDate);
										                  if (storyDate.after(now))
										                	  storyDate = now;
										              }
										              catch (ParseException e8)
										              {
										            	  
										            	  // Compact digits with an offset, e.g.
										            	  // "20130312100000+0000".
										            	  df = new SimpleDateFormat("yyyyMMddHHmmssZ", Locale.ENGLISH);
											              try
											              {
											                  storyDate = df.parse(passDate);
											                  if (storyDate.after(now))
											                	  storyDate = now;
											              }
											              catch (ParseException e9)
											              {
											            	  // Failures are logged unless the feed id is 1085;
											            	  // either way the story is dated now.
											            	  if (fs.getId()!=1085)
											            		  logger.writeException(null, fs.getId(), "Date Failed! RawDate: " + passDate);
											                  storyDate= now;
											              }
										              }
								                  }
								              }
				                     }
			                     }
			                 }
                		 }
             	}
      
             }
         }
         

         return storyDate;
     }

	/**
	 * Reads "T"-separated timestamps and throws ParseException when the last attempt on its path
	 * fails, which lets getDate go on to its next format.
	 */
	private static Date parseRFC3339Date(String datestring) throws java.text.ParseException
    {
		Date d = new Date();
		// A trailing Z means UTC: " +0000" is appended so the quoted 'Z' consumes the letter and
		// the Z pattern reads the offset, e.g. "2013-03-12T10:00:00Z".
		if(datestring.endsWith("Z"))
		{
			try
			{
				 SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z' Z", Locale.ENGLISH);
				 d = s.parse(datestring + " +0000");
			}
			catch(java.text.ParseException pe)
			{//try again with optional decimals
				// SSS reads the fraction as a millisecond count, so it is cut to three digits first:
				// ".123456" is read as 123 ms.
				SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z' Z", Locale.ENGLISH);
				 s.setLenient(true);
				 d = s.parse(datestring.replaceFirst("\\.(\\d{1,3})\\d*Z$", ".$1Z") + " +0000");
			}
		}
		else
		{
			// A numeric offset without a colon, e.g. "2013-03-12T10:00:00-0500".
			SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
			try
			{
				d = s.parse(datestring);
			}
			catch (java.text.ParseException e)
			{ //try alternate
				
				// Matches a space and a literal "00:00" after the seconds, then reads the appended
				// "+0000" as UTC, e.g. "2013-03-12T10:00:00 00:00".
				SimpleDateFormat s1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss '00:00'Z", Locale.ENGLISH);
				try
				{
					d = s1.parse(datestring + "+0000");
				}
				catch (java.text.ParseException e1)
				{
					// Dropping the last colon turns "-05:00" into "-0500", which Z can read; a
					// string with no colon is left as it is.
					int lastColonIndex = datestring.lastIndexOf(":");
					if (lastColonIndex != -1)
					{
					 datestring = datestring.substring(0, lastColonIndex)+datestring.substring(lastColonIndex+1,datestring.length());
					}
					SimpleDateFormat s2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
					try
					{
						d = s2.parse(datestring);
					}
					catch (java.text.ParseException e2)
					{
						//try again with optional decimals
						SimpleDateFormat s3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ", Locale.ENGLISH);
						// In lenient mode the digits after the dot are read as a millisecond
						// count, so ".123456" adds 123456 ms, just over two minutes.
						s3.setLenient(true);
						d = s3.parse(datestring);
					}
				}

			}
		}
		// d is always either assigned by a successful parse or left behind by a thrown exception,
		// so its initial value is never returned.
		return(d);
    }
}
