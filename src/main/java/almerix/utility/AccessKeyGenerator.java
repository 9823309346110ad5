/*
 * Builds and checks MD5-based access keys from a username, password and time. There are two key
 * forms. The classic form is a 32-hex digest over the credentials plus the current minute in a
 * given zone, checked by recomputing it for each minute in a window. The dated form puts its own
 * formatted timestamp in front of the digest, so the verifier parses that time, checks it is
 * within five minutes of now and recomputes the digest. The public verify methods tell the forms
 * apart by length and content and dispatch to the matching check.
 */
package almerix.utility;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Hex;

public class AccessKeyGenerator {
	/**
	 * One minute in milliseconds, the step between candidate times tried when checking classic
	 * keys.
	 */
	private static final int TIME_STEP = 60000;
	
	/**
	 * Formatted text is 19 characters long, the same as this pattern, because every field formats
	 * to a fixed width (the zone as e.g. +0000); the length checks and prefix cuts below rely on
	 * that.
	 */
	public static final String hashDateFormat = "yyyyHHMMssddmmZZZZZ";
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance; it uses the
	 * default time zone, and the offset written into the text lets parsing recover the instant.
	 */
	private static final ThreadLocal<DateFormat> hashDateFormatter = ThreadLocal.withInitial(() -> new SimpleDateFormat(hashDateFormat));
	public static String hashCredentialsWithDate(String username, String password){
		return hashCredentialsWithDate(username, password, new Date());
	}
	
	public static String hashCredentialsWithDate(String username, String password, Date date){
		String dateString = formatDate(date);
		return hashCredentialsWithDate(username, password, dateString);
	}
	
	/**
	 * A dated key is the 19-char date prefix followed by the digest; with timeDiffInMin 5, a date
	 * more than 300000 ms from now is rejected. Any failure, including an unparsable prefix that
	 * leaves clientDate null, lands in the catch and yields false.
	 */
	private static boolean verifyCredentialsWithDate(String username, String password, String dateWithDigest, int timeDiffInMin){
		int timeDiffInMs = timeDiffInMin*60*1000;
		try{
			String dateString = dateWithDigest.substring(0, hashDateFormat.length());
			Date clientDate = parseDate(dateString);
			if(Math.abs(clientDate.getTime()-System.currentTimeMillis())>timeDiffInMs){
				return false;
			}else{
				String serverDigest = hashCredentialsWithDate(username, password, dateString);
				// Compares the whole key, so both the date prefix and the digest must match.
				return dateWithDigest.equals(serverDigest);
			}
		}catch(Exception err){
			return false;
		}
	}
	public static String hashCredentialsWithDate(String username, String password, String dateString){
		// MD5 of "username_password_date" as lowercase hex, placed after the date so verification
		// can read the date back; null if encoding or hashing fails.
		String message = username+"_"+password+"_"+dateString;
		try{
			byte[] bytesOfMessage = message.getBytes("utf-8");
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] theDigest = md.digest(bytesOfMessage);
			String hexString = new String(Hex.encodeHex(theDigest));
			return dateString+hexString;
		}catch(Exception e){
			return null;
		}
		
	}

	private static String formatDate(Date date) {
		try{
			return hashDateFormatter.get().format(date);
		}catch(Exception e){
			return null;
		}
	}

	private static Date parseDate(String dateString) {
		try{
			return hashDateFormatter.get().parse(dateString);
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * A dated key is exactly 19 + 32 = 51 characters, and its first 19 must parse as a date.
	 */
	private static boolean keyIsNewForm(String key){
		if(key.length()!=hashDateFormat.length() + 32){
			return false;
		}else{
			try{
				hashDateFormatter.get().parse(key.substring(0, hashDateFormat.length()));
				return true;
			}catch(Exception e){
				return false;
			}
		}
	}
	
	/**
	 * A classic key is 32 characters that parse as a base-16 number.
	 */
	private static boolean keyIsClassicForm(String key){
		if(key.length()!=32){
			return false;
		}else{
			try{
				new BigInteger(key, 16);
				return true;
			}catch(Exception e){
				return false;
			}
		}
	}
	/**
	 * Tries each minute from now-threshold to now+threshold, so threshold 2 gives five candidates;
	 * because keys encode only the minute, this tolerates clock skew and minute rollovers.
	 */
	public static boolean verifyTimedCredentials(String username, String password, String key, int threshold, String timeZone){
		long currentTime = System.currentTimeMillis();
		for(int i=-threshold; i<=threshold; ++i){
			String hash = timedCredentials(username, password, new Date(currentTime + i*TIME_STEP), timeZone);
			if(hash.equals(key))
				return true;
		}
		return false;
	}
	
	/**
	 * Dated keys get a fixed 5-minute window; classic keys get ±2 minutes in GMT.
	 */
	public static boolean verifyTimedCredentials(String username, String password, String key){
		if(keyIsNewForm(key)){
			return verifyCredentialsWithDate(username, password, key, 5);
		}else if(keyIsClassicForm(key)){
			return verifyTimedCredentials(username, password, key, 2, "GMT-0:00");
		}else{
			return false;
		}
	}
	/**
	 * Same as the three-argument form, except the classic window comes from keyThreshold; dated
	 * keys still use 5 minutes.
	 */
	public static boolean verifyTimedCredentials(String username, String password, String key, int keyThreshold) {
		if(keyIsNewForm(key)){
			return verifyCredentialsWithDate(username, password, key, 5);
		}else if(keyIsClassicForm(key)){
			return verifyTimedCredentials(username, password, key, keyThreshold, "GMT-0:00");
		}else{
			return false;
		}
	}
	
	public static String timedCredentials(String username, String password)
	{
		return timedCredentials(username, password, new Date(System.currentTimeMillis()), "GMT-0:00");
	}
	
	public static String timedCredentials(String username, String password, Date time, String timeZone)
	{
		// The hashed message is "username_dd/MM/yyyy_password_HH/mm" with the date fields in
		// timeZone, so every key made within one minute is identical and the key changes each
		// minute.
		StringBuilder builder = new StringBuilder();
		builder.append(username).append('_');
		DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
		String date1 = dateFormat.format(time);
		builder.append(date1).append('_');
		builder.append(password).append('_');
		dateFormat = new SimpleDateFormat("HH/mm");
		dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
		String date2 = dateFormat.format(time);
		builder.append(date2);
		try{
			byte[] bytesOfMessage = builder.toString().getBytes("utf-8");
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] theDigest = md.digest(bytesOfMessage);
			return new String(Hex.encodeHex(theDigest));
		}catch(Exception e){
			return null;
		}
	}
}
