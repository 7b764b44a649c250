/*
 * Groups stateless static conversion helpers: Gson JSON serialization, UTF-8 URL encoding,
 * regex-based string trimming and number extraction, and Bitmap/JPEG byte conversion. Each JSON
 * call builds a fresh Gson with default settings.
 */
package com.galrifen.Tmsp7.baidulocation.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Convert {
/* 转换操作类*/
	/***********************************************************************************************
	 * 通用json转换类
	 * **********************************************************************************************/
	public static class JsonFuction {
		
		public static String ObjectToJson(Object object) throws Exception {
			GsonBuilder gsonBuilder = new GsonBuilder(); 
	
			Gson gson = gsonBuilder.create();
			return gson.toJson(object);
		}
	
		/**
		 * Returns Object, so the caller casts to the type described by classType; for generic
		 * types, pass a Gson TypeToken type.
		 */
		public static Object JsonToObject(String jsonStr, Type classType)
				throws Exception {
			GsonBuilder gsonBuilder = new GsonBuilder();
	
			Gson gson = gsonBuilder.create();
			try {
				// Gson exceptions such as JsonSyntaxException reach the caller unchanged, since
				// the catch only rethrows them.
				return gson.fromJson(jsonStr, classType);
			} catch (Exception e) {
				throw e;
			}// 此处做转换时抛出异常，请自行定义处理方式.
		}
		
	}
	/***********************************************************************************************
	 *  url编码操作
	 * **********************************************************************************************/
	public static class UrlCODE {
		/**
		 * url编码转换
		 * @param url
		 * @return
		 */
		public static String GetEcodeUrl(String url){
			try {
				// Encodes the whole string, so in a full URL slashes and colons become %2F and
				// %3A, and spaces become +.
				return URLEncoder.encode(url,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// Java always supports UTF-8, so this fallback to the raw input is not expected to
				// run.
				return url; 
			}
		}

	}
		
	/***********************************************************************************************
	 *	字符转换操作函数
	 * **********************************************************************************************/
	public  static class StringCovert {
		
		
		
		/**
		 * 裁剪字符串函数
		 * @param srcStr 源字符串 
		 * @param keepLength 保留长度
		 * @return
		 */
		public static String CutString(String srcStr,int keepLength,String replaceMore){
			
			if (srcStr != null && srcStr.length( )>keepLength)
			{
				// Keeps keepLength-1 characters before appending replaceMore:
				// CutString("abcdefgh", 5, "...") gives "abcd...". A keepLength of 0 with a
				// non-empty string throws StringIndexOutOfBoundsException.
				srcStr = srcStr.substring(0, keepLength-1);
				srcStr = srcStr + replaceMore;
			}
			return srcStr;
			
		}
		
		/**
		 * 滤除所有字符串，返回数字
		 * @param srcStr
		 * @return
		 */
		public static double GetDoubleFilter(String srcStr){
			double dd = 0;
			if (srcStr != null && srcStr.trim().length() != 0 )
			{
				// Captures only the first run of digits, so "ab12.5cd" yields 12.0 because the dot
				// ends group 2. A string with no digits fails to match and gives 0.
				String regxStr = "([^\\d]*)(\\d+)(.*)";
				Pattern p = Pattern.compile(regxStr);
		        Matcher m = p.matcher(srcStr);
		        if (m.matches() && m.group(2) != null) {
		        	dd = Double.parseDouble(m.group(2));
		        }
			}
			return dd;
		}
		
		/**
		 * 过滤掉所有数字，返回其余字符.
		 * @param srcStr
		 * @return
		 */
		public static String GetStringFilter(String srcStr){
			if(srcStr != null && !srcStr.equals(""))
			{
				// Every part of the pattern is optional, so it also matches empty spans;
				// replaceAll removes digits and dots, turning "12.5kg" into "kg".
				String regxStr = "[0-9]*(\\.?)[0-9]*";
				srcStr = srcStr.replaceAll(regxStr, "");
			}	
			return srcStr;		
		}
		
		
		/**
		 * 取得字符串中double
		 * @param srcStr
		 * @return
		 */
		public static double GetDoubleStringFilter(String srcStr){
			double result = 0;
			if(srcStr != null && !srcStr.equals(""))
			{
				// Drops everything from the first Latin letter or CJK character onward, then
				// parses what is left. "12.5kg" gives 12.5, but "kg12" leaves an empty string,
				// whose parse failure yields 0.
				String regxStr = "[a-zA-Z\u4e00-\u9fa5]+.*$";
				try {
					result = Double.parseDouble(srcStr.replaceAll(regxStr, ""));
				} catch (Exception e) {
					// 无法解析时返回0
				}
				
			}	
			return result;
			
		}
		
		public static String GetStringBody(String str,String symbol){
			if (str != null && str != ""){
				// lastIndexOf returns -1 when symbol is absent, so startIndex becomes 0 and the
				// whole string comes back; "a/b/c" with "/" gives "c".
				int startIndex = str.lastIndexOf(symbol)+1;
				return str.substring(startIndex);
			}
			return str;
		}
	
	}
	
	public static class BitmapAndByte {
		/**
		 * 通过bitmap对象获取相应的Byte[]数组 
		 * @param bitmap
		 * @return Byte[]
		 */
		public static byte[] getBitmapByte( Bitmap bitmap ) { 		
			ByteArrayOutputStream out = new ByteArrayOutputStream(); 
			// Always re-encodes as JPEG at quality 100, so any alpha channel is lost.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out); 
			
			try { 
				out.flush();
				out.close(); 
			}catch (IOException e){ 
				e.printStackTrace(); 
			} 
			
			// toByteArray still works after close, because closing a ByteArrayOutputStream has no
			// effect.
			return out.toByteArray(); 
		}
		
		/**
		 * 获取相应数据流对应的bitmap 对象 
		 * @param temp
		 * @return
		 */
		public static Bitmap getBitmapFromByte(byte[] temp) {
			if (temp != null) {
				// decodeByteArray returns null for bytes it cannot decode, so callers get null
				// both for null input and for undecodable data.
				Bitmap bitmap = BitmapFactory.decodeByteArray(temp, 0, temp.length);
				return bitmap;
			} else {
				return null;
			}
			
		}
	}	
	

}
