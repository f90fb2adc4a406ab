/*
 * Formats a latitude and longitude pair as text for display. input_format 0 gives signed decimal
 * degrees joined by ", ". Format 1 gives hemisphere letters with degrees and minutes, and format 2
 * adds seconds. If an exception occurs, whatever was built so far is returned.
 */
package com.renrolor.markcamera;

import android.location.Location;

public class latlon_format_converter {
	
	public  static String latlon_convert(int input_format, double latitude, double longitude) {

        StringBuilder builder = new StringBuilder();
        String[] arrays = null;
        try{
        	
          	
     		// For example, 25.5 and -80.25 give "25.5, -80.25", and the sign stays in the number.
     		if (input_format==0) { 
     			 String string = Location.convert(latitude, Location.FORMAT_DEGREES);
                  builder.append(string);
                  builder.append(", ");
                  string = Location.convert(longitude, Location.FORMAT_DEGREES);
                  builder.append(string);
     		}
     		else {
                   // The sign becomes the letter and the magnitude is converted with Math.abs. A
                   // latitude of exactly 0 gives "N".
                   if (latitude < 0) { 
                     builder.append("S ");
                  } else { 
                     builder.append("N ");
                  }
                  // With format 1, 25.5 converts to "25:30", which is appended as "N 25°30'". A
                  // format value other than 0, 1 or 2 leaves only the letters, such as "N E ".
                  if (input_format==1) {
                 	 arrays = Location.convert(Math.abs(latitude), Location.FORMAT_MINUTES).split(":");
                 	 builder.append(arrays[0]);
                 	 builder.append("\u00B0");
                 	 builder.append(arrays[1]);
                 	 builder.append("'"); 
                  }
                  else if (input_format==2){
                 	 // With format 2, 25.5 converts to "25:30:0", which is appended as "N
                 	 // 25°30'0\"".
                 	 arrays = Location.convert(Math.abs(latitude), Location.FORMAT_SECONDS).split(":");
                 	 builder.append(arrays[0]);
                 	 builder.append("\u00B0");
                 	 builder.append(arrays[1]);
                 	 builder.append("'");
                 	 builder.append(arrays[2]);
                 	 builder.append("\"");      
                  }

                  builder.append(" ");       
                  // The same rule applies as for latitude, so a longitude of exactly 0 gives "E".
                  if (longitude < 0) { 
                     builder.append("W ");
                  } else { 
                     builder.append("E ");
                  }
                 if (input_format==1) {
                	 arrays = Location.convert(Math.abs(longitude), Location.FORMAT_MINUTES).split(":");
                	 builder.append(arrays[0]);
                	 builder.append("\u00B0");
                	 builder.append(arrays[1]);
                	 builder.append("'"); 
                 } 
                 else if (input_format==2){
                	 arrays = Location.convert(Math.abs(longitude), Location.FORMAT_SECONDS).split(":");
                	 builder.append(arrays[0]);
                	 builder.append("\u00B0");
                	 builder.append(arrays[1]);
                	 builder.append("'");
                	 builder.append(arrays[2]);
                	 builder.append("\"");      
                 } 

     		} 
        }         
        catch (Exception e) {
               
        }
        return builder.toString();
	}

}
