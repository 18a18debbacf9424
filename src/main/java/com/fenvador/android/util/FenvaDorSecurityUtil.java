/*
 * AES encryption and decryption of strings with hex text as the carrier, plus MD5 and SHA-1 hex
 * digests of files, streams, strings and byte arrays. encrypto hex-encodes the ciphertext with
 * encodeHex, and decrypto reverses this with decodeHex before decrypting. The cipher methods
 * return null for null or empty input and an empty string when an exception occurs. Digest
 * overloads either stream through in2digest or hash a byte array in one pass, and both paths end
 * in encodeHex. main hashes a file and then encrypts the hash as a demonstration.
 */
package com.fenvador.android.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class FenvaDorSecurityUtil {

	public static int debug = 1;
	
	public static String encrypto(String message, String appKeys){
		if(FenvaDorUtil.isNullOrNone(message) || FenvaDorUtil.isNullOrNone(appKeys))return null;
		try {
			SecretKey secureKey;
			Cipher cipher;
			// AES accepts keys of only 16, 24 or 32 bytes, so a 16-character ASCII key gives
			// AES-128; other lengths fail at init and come back as "".
			secureKey = new SecretKeySpec(appKeys.getBytes(), "AES");
			cipher = Cipher.getInstance(secureKey.getAlgorithm()+"/ECB/PKCS5Padding");

			cipher.init(Cipher.ENCRYPT_MODE, secureKey);
			byte[] bytes = cipher.doFinal(message.getBytes());
			// PKCS5 padding rounds up to whole 16-byte blocks, so a 5-byte message becomes 16
			// bytes, or 32 hex characters.
			return new String(encodeHex(bytes));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	private static final char[] DIGITS = 
	{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

	/**
	 * 바이트배열을 16진수 문자열로 바꾼다
	 * @param data	변환하고자 하는 바이트배열
	 * @return	16진수 문자열
	 */
	public static char[] encodeHex(byte[] data)
	{
		int l = data.length;
		char[] out = new char[l << 1];
		for (int i = 0, j = 0; i < l; i++)
		{
			// Masking after promotion to int stops sign extension, so the byte 0xAB gives 'a' then
			// 'b', and the output is twice the input length.
			out[j++] = DIGITS[(0xF0 & data[i]) >>> 4];
			out[j++] = DIGITS[0x0F & data[i]];
		}
		return out;
	}
	
	public static String decrypto(String encryptedMessage, String appKeys){
		if(FenvaDorUtil.isNullOrNone(encryptedMessage) || FenvaDorUtil.isNullOrNone(appKeys))return null;
		String mMessage="";
		try{
			SecretKey secureKey;
			Cipher cipher;
			secureKey = new SecretKeySpec(appKeys.getBytes(), "AES");
			cipher = Cipher.getInstance(secureKey.getAlgorithm()+"/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, secureKey);
			// An odd-length or non-hex input throws here and is caught, so the result is "".
			byte[] bytes = decodeHex(encryptedMessage.toCharArray());
			mMessage= new String(cipher.doFinal(bytes));
		}catch(Exception e){
			e.printStackTrace();
			return "";
		}
		return mMessage;
	}
	
	public static byte[] decodeHex(char[] data) throws Exception
	{
		int len = data.length;
		if ((len & 0x01) != 0)
		{
			throw new Exception("Odd number of characters.");
		}
		byte[] out = new byte[len >> 1];

		for (int i = 0, j = 0; j < len; i++)
		{
			// Each character pair forms one byte as high<<4 | low, e.g. "7f" is 0x7F and "ff" is
			// 255, which the byte cast stores as -1.
			int f = toDigit(data[j], j) << 4;
			j++;
			f = f | toDigit(data[j], j);
			j++;
			out[i] = (byte) (f & 0xFF);
		}
		return out;
	}

	protected static int toDigit(char ch, int index) throws Exception
	{
		// Character.digit accepts both upper- and lower-case hex letters.
		int digit = Character.digit(ch, 16);
		if (digit == -1)
		{
			throw new Exception("Illegal hexadecimal charcter " + ch + " at index " + index);
		}
		return digit;
	}

	/**
	 * file 에 대한 md5sum 을 구함
	 */
	public static String md5sum(File file) throws Exception
	{
		// The stream opened here is closed by in2digest once hashing finishes.
		return in2digest(new BufferedInputStream(new FileInputStream(file)), "MD5");
	}

	public static String md5sum(InputStream in) throws Exception
	{
		return in2digest(in, "MD5");
	}

	public static String md5sum(byte[] bytes) throws Exception
	{
		// An empty array is rejected here, while the stream variants hash an empty input without
		// complaint.
		if (bytes == null || bytes.length == 0)
		{
			throw new IllegalArgumentException("bytes to encript cannot be null or zero length");
		}

		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] mdbytes = md.digest(bytes);
		return new String(encodeHex(mdbytes));
	}


	public static String in2digest(InputStream in, String algorithm) throws Exception
	{ 
		MessageDigest md = MessageDigest.getInstance(algorithm);

		int numRead;
		byte[] data = new byte[10240];
		while (true)
		{
			numRead = in.read(data);
			if (numRead < 0)
			{
				break;
			}
			// Only numRead bytes are hashed on each pass, because the last read may fill just part
			// of the buffer.
			md.update(data, 0, numRead);
		}

		// The stream is closed here, including one the caller passed in.
		in.close();

		byte[] mdbytes = md.digest();
		return new String(encodeHex(mdbytes));
	}



	public static String sha1sum(File file) throws Exception
	{
		return in2digest(new BufferedInputStream(new FileInputStream(file)), "SHA-1");
	}

	public static String sha1sum(InputStream in) throws Exception
	{
		return in2digest(in, "SHA-1");
	}

	public static String sha1sum(String str) throws Exception
	{
		// The string is encoded as UTF-8 before hashing; an empty string reaches the byte overload
		// and throws.
		return sha1sum(str.getBytes("UTF-8"));
	}

	public static String sha1sum(byte[] bytes) throws Exception
	{
		if (bytes == null || bytes.length == 0)
		{
			throw new IllegalArgumentException("bytes to encript cannot be null or zero length");
		}

		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] mdbytes = md.digest(bytes);
		return new String(encodeHex(mdbytes));
	}


	/**
	 * The 32-character MD5 hex string is 32 bytes, which padding turns into 48 bytes, so the
	 * encrypted output is 96 hex characters.
	 */
	public static void main(String[] args) {
		try {
			String s = "CreateTemplate.class";
			s = md5sum(new File(s));
			System.out.println("md5sum="+s);

			s = encrypto(s, "0123456789abcdef");

			System.out.println("crypto="+s);
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
	}
}
