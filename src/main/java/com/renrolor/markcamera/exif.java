/*
 * Writes metadata into an existing image file's EXIF block in place. insert_exif sets one tag and
 * saves, ignoring I/O failures, while setGPS_latlon turns signed decimal degrees into the rational
 * degree, minute and second form with hemisphere tags and reports success as a boolean. Each call
 * opens, sets and saves on its own, so nothing is kept between calls.
 */
package com.renrolor.markcamera;

import android.location.Location;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

public class exif {    
      
	public static void insert_exif(File file, String Key, String insert_string) throws IOException {
		ExifInterface exif = null;
		try {
			 exif = new ExifInterface(file.getCanonicalPath());
			 if (exif!=null) {
				 exif.setAttribute(Key, insert_string);
				 exif.saveAttributes();
			 }
		} catch (IOException e) {
		}
	}

	public static boolean setGPS_latlon(File f, double mlatitude, double mlongitude){
		boolean return_flag = false;
		try {
			ExifInterface exif = new ExifInterface(f.getCanonicalPath());
			double alatitude = Math.abs(mlatitude);

			// The absolute value is converted because the sign goes into the REF tag below. For
			// example, 25.5 becomes degrees 25, minutes 30 and seconds 0.
			String coordinate = Location.convert(alatitude, Location.FORMAT_SECONDS);

			String[] coords = coordinate.split(":");

			// whole seconds only; the fraction follows a point or, in some locales, a comma
			String[] sec_coords = coords[2].split("[.,]");
			String sec_coords2 = "";
			// split gives an empty array only when the field holds nothing but separators, and
			// then the raw field is kept.
			if (sec_coords.length==0)
				sec_coords2 = coords[2];
			else
				sec_coords2 = sec_coords[0];

			// Each part is written as a rational over 1, so 25.5 becomes "25/1,30/1,0/1". Any
			// fraction of a second is dropped.
			StringBuilder builder=new StringBuilder().append(coords[0]).append("/1,").append(coords[1]).append("/1,").append(sec_coords2).append("/1");                        	
			String lat = builder.toString();
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, lat);
			// The test is strictly greater than zero, so a latitude of exactly 0 is tagged "S".
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, mlatitude > 0 ? "N" : "S");


			double alongitude = Math.abs(mlongitude);
			String lon = Location.convert(alongitude, Location.FORMAT_SECONDS);

			String[] longs = lon.split(":");
			String[] sec_longs = longs[2].split("[.,]");
			String sec_longs2 = "";
			if (sec_longs.length==0)
				sec_longs2 = longs[2];
			else
				sec_longs2 = sec_longs[0];

			StringBuilder builder2=new StringBuilder().append(longs[0]).append("/1,").append(longs[1]).append("/1,").append(sec_longs2).append("/1");                        	
			lon = builder2.toString();
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lon);
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, mlongitude > 0 ? "E" : "W");
			// saveAttributes rewrites the file. An IOException here or earlier makes the method
			// return false.
			exif.saveAttributes();

			return_flag = true;
		}
		catch (IOException e){
			return_flag = false;
		}

		return return_flag;

	}
	   
}
