package com.fenvador.android.util;

import android.graphics.Color;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class FenvaDorUtil 
{
	private static long cnt;
	public static int debug = 1;

	// パスワード生成用の乱数
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();

	/**
	 * query形式の文字列をMapに詰めて返す
	 * @param query
	 * @return
	 * @throws Exception
	 */
	public static Map<String, String> 
			getParameter(String query)
			throws Exception
	{
		Map<String, String> result = new HashMap<String, String>();
		String[] lines = getStrings(query, "&");
		for (int i = 0; i < lines.length; i++)
		{
			int index = lines[i].indexOf("=");
			String param = null;
			String value = null;
			if (index == -1)
			{
				param = lines[i];
				if (param.equals("")) continue;
			}
			else
			{
				param = lines[i].substring(0, index);
				if (param.indexOf("?") == 0)
					param = param.substring(1);
				value = lines[i].substring(index + 1, lines[i].length());
			}
			result.put(param, value);
		}
		
		return result;
	}

	/**
	 * query形式の文字列をMapに詰めて返す
	 * @param query
	 * @param enc 値のデコードに使う文字コード(nullならデコードしない)
	 * @return
	 * @throws Exception
	 */
	public static Map<String, String> 
			getParameter(String query, String enc)
			throws Exception
	{
		Map<String, String> result = new HashMap<String, String>();
		String[] lines = getStrings(query, "&");
		for (int i = 0; i < lines.length; i++)
		{
			int index = lines[i].indexOf("=");
			String param = null;
			String value = null;
			if (index == -1)
			{
				param = lines[i];
				if (param.equals("")) continue;
			}
			else
			{
				param = lines[i].substring(0, index);
				if (param.indexOf("?") == 0)
					param = param.substring(1);
				value = lines[i].substring(index + 1, lines[i].length());
				if (enc != null)
				try
				{
					value = URLDecoder.decode(value, enc);
				}
				catch (Exception e)
				{
				}
			}
			result.put(param, value);
		}
		
		return result;
	}

	/**
	 * getParameter()のHashMap版。
	 * 同じ名前のキーが存在した場合に、配列型に変更して返す。
	 * @param query
	 * @return
	 * @throws Exception
	 */
	public static HashMap 
			getParameter2(String query)
			throws Exception
	{
		HashMap result = new HashMap();
		String[] lines = getStrings(query, "&");
		for (int i = 0; i < lines.length; i++)
		{
			int index = lines[i].indexOf("=");
			String param = null;
			String value = null;
			if (index == -1)
			{
				param = lines[i];
				if (param.equals("")) continue;
			}
			else
			{
				param = lines[i].substring(0, index);
				if (param.indexOf("?") == 0)
					param = param.substring(1);
				value = lines[i].substring(index + 1, lines[i].length());
			}
			if (result.containsKey(param))
			{
				Object o = result.get(param);
				String[] v1 = null;
				if (o instanceof String[])
				{
					v1 = (String[])result.get(param);
					String[] v2 = new String[v1.length + 1];
					for (int j = 0; j < v1.length; j++)
					{
						v2[j] = v1[j];
					}
					v2[v2.length - 1] = value;
					result.put(param, v2);
				}
				else
				{
					v1 = new String[2];
					v1[0] = o.toString();
					v1[1] = value;
					result.put(param, v1);
				}
			}
			else
			{
				result.put(param, value);
			}
		}
		
		return result;
	}

	/**
	 * map(HashMap, Hashtalbe)をquery形式に変換する。
	 * @param map
	 * @param enc nullでなければ値をUTF-8でエンコードする
	 * @return
	 * @throws Exception
	 */
    public static String 
    		map2query(Map<String, String> map, String enc)
    		throws Exception
    {
        StringBuilder sb = new StringBuilder();

    	Set<Map.Entry<String, String>> mes = map.entrySet(); 
    	for (Map.Entry<String, String> me : mes)
    	{
    		String name = me.getKey();

    		sb.append("&");
    		sb.append(name);
    		sb.append("=");
    		
    		String value = me.getValue();
    		if (value != null)
    		{
	    		if (enc == null)
	    			sb.append(value);
	    		else
	    			sb.append(URLEncoder.encode(value, "UTF-8"));
    		}
    	}
        
        return sb.toString();
    }
    
    /**
     * 指定文字で文字列を区切って、
     * 区切った要素すべてを配列に詰めて返す
     * 区切り文字を正規表現として扱わないようにするための対策
     * @param str
     * @param 区切り文字
     * @return
     */
    public static String[]
            split(String str, String delimiter)
    {
    	return str.split("\\Q" + delimiter + "\\E", - 1);
    }
    
    /**
     * 文字列で文字列を置き換える
     * replaceAll()の拡張&対策Util
     * @param srcStr
     * @param releaceMap
     * @return
     */
	public static String
			replaceAll(String srcStr, HashMap releaceMap)
	{
		return replaceAll(srcStr, releaceMap, false);
	}
    
    /**
     * 文字列で文字列を置き換える
     * replaceAll()の拡張&対策Util
     * @param srcStr
     * @param releaceMap
     * @param isFix trueならキーの正規表現記号をエスケープする
     * @return
     */
    public static String
            replaceAll(String srcStr, HashMap releaceMap, boolean isFix)
    {
		String retStr = new String(srcStr);
		Set<String> set = releaceMap.entrySet();
		for (Iterator ite = set.iterator(); ite.hasNext(); )
		{
			Map.Entry entry = (Map.Entry)ite.next();
			String keyStr = (String)entry.getKey();
			if (isFix)
				keyStr = FenvaDorUtil.escape4regexp(keyStr); 
			String valStr = (String)entry.getValue();
			retStr = retStr.replaceAll(keyStr, valStr);
		}
		
		return retStr;
	}
    
    /**
     * 文字列で文字列を置き換える
     * replaceAll()の手抜き版
     * @param srcStr
     * @param map
     * @return 
     */
    public static String replace(String srcStr, Map<String, String> map)
    {
    	if (map == null) return srcStr;
    	
    	Set<Map.Entry<String, String>> mes = map.entrySet(); 
    	for (Map.Entry<String, String> me : mes)
    	{
    		Object okey = me.getKey();
    		Object oval = me.getValue();
    		if (okey instanceof String == false || oval instanceof String == false)
    			continue;
    		
    		String key = (String)okey;
    		String val = (String)oval;
    		srcStr = replace(srcStr, key, val);
    	}
    	
    	return srcStr;
    }
    
    /**
     * 文字列で文字列を置き換える
     * replaceAll()の手抜き版(正規表現が使わない）
     * @param srcStr
     * @param oldStr
     * @param newStr
     * @return 
     */
    public static String
            replace(String srcStr, String oldStr, String newStr)
    {
        StringBuilder sb = new StringBuilder();

        {
	    	String[] splitStr = split(srcStr, oldStr);

			sb.append(splitStr[0]);
			for (int i = 1; i < splitStr.length; i++)
	        {
	            sb.append(newStr);
	            sb.append(splitStr[i]);
	        }
        }
        return sb.toString();
    }
    
    /**
     * 数値に変換可能な文字列から
     * 小数点以下を切り捨てて返す。
     * (たとえば、6.3 などのように
     * 　整数に変換できないような小数でも
     * 　小数点以下を切り捨てて"6"のように返す。)
     * @param value
     * @return
     */
    public static String
    		getRemoveDecimalPoint(String value)
    {
    	if (value == null) return null;
    	
		int peri = value.indexOf(".");
		return (peri != - 1)? value.substring(0, peri): value;
    }

    /**
     * 文字列型の数値から、小数点以下を切り捨てる。
     * @param map
     * @param key
     */
    public static void
    		removeDecimalPoint(HashMap map, String key)
    {
    	removeDecimalPoint(map, new String[]{key});
    }

    /**
     * 文字列型の数値から、小数点以下を切り捨てる。
     * @param map
     * @param keys
     */
    public static void
    		removeDecimalPoint(HashMap map, String[] keys)
    {
    	if (keys == null) return;
    	
    	for (int i = 0; i < keys.length; i++)
    	{
    		String key = keys[i];
    		String value = (String)map.get(key);
    		value = getRemoveDecimalPoint(value);
			map.put(key, value);
    	}
    }

    public static String
    getSplitString(String srcStr, int splitCnt)
	{
		String[] splitStr = FenvaDorUtil.getSplitStrings(srcStr, splitCnt);
		return splitStr[0];
	}
    
    /**
     * 指定バイト数に満たないくらいの位置で文字列を分割する
     * (漢字、ひらがな、カタカナの場合は複数バイトで一文字換算）<br>
     * "\n"という2文字の文字列が見つかった場合は、そこで区切る。
     * @param srcStr
     * @param splitCnt 分割するバイト数
     * @return 分割後の文字列
     */
    public static String[]
    getSplitStrings(String srcStr, int splitCnt)
    {
        if (srcStr == null) return new String[]{""};
        if (srcStr.equals("")) return new String[]{""};

        ArrayList arr = new ArrayList();

        int length = srcStr.length();
        int start = 0;
        int size = 0;
        for (int i = 0; i < length; i++)
        {
            char ch = srcStr.charAt(i);
            
            if (ch == '\\')
            {
            	int i2 = i + 1;
            	if (i2 < length && srcStr.charAt(i2) == 'n')
            	{
                	arr.add(srcStr.substring(start, i));
                	start = i2 + 1;
                	i = i2;
                	size = 0;
            	}
            	else
            	{
            		size += 1;
            	}
            }
            else
            {
            	size += String.valueOf(ch).getBytes().length;
            }
            
            if (size <= splitCnt)
                continue;

            arr.add(srcStr.substring(start, i));
            size = (String.valueOf(ch)).getBytes().length;
            start = i;
        }
        if (start < srcStr.length())
            arr.add(srcStr.substring(start, srcStr.length()));
        
        return a2s(arr);
    }
    
    /**
     * 指定文字列の文字数を取得する。
     * 全角は2文字（2バイト）として換算します。
     * @param str 文字列格納変数名
     * @return 取得した文字列の長さ
     */
    public static int
            getStringLength(String str)
    {
        if (str == null)
            return - 1;
        
        int count = 0;
        for (int i = 0; i < str.length(); i++)
        {
            String tmp = str.substring(i, i + 1);
            byte[] tmpByte = tmp.getBytes(); // 1文字分のバイト数
            if (tmpByte.length < 2)
                count += 1; // 1byteの半角文字
            else
                count += 2; // 2byte以上の全角文字
        }
        return count;
    }
    
    /**
     * 特殊文字列を除去する
     * @param str
     * @return
     * @throws Exception
     */
    public static String 
    	trim(String str)
    	throws Exception
    {
        if (str == null)
            return str;
        
        String s = str;

        s = replace(s, "\t", " "); // 水平タブ
        s = replace(s, "\r", ""); // 復帰
        s = replace(s, "\n", " ");// 改行

        while (s.indexOf("  ") != - 1)
            s = replace(s, "  ", " ");

        return s.trim();
    }

    /**
     * 文字列分割でトークン数を数える<br>
     * "a,b,c" → result 2<br>
     * がえってる数に+1してもらえれば、うれしい<br>
     * @param srcStr
     * @param text 判定文字列
     * @return
     */
    public static int
    	getStringCount(String srcStr, String text)
    {
    	int count, result = - 1;
    	
    	try
		{
			String[] splitStr = getStrings(srcStr, text);
			count = splitStr.length;
			result = count - 1;
		}
		catch(Exception ex)
		{
			result = - 1;
		}
		return result;
    }
    
    /**
     * 文字列の中の指定文字数を取得する。
     * @param srcStr
     * @param ch
     * @return
     */
    public static int
    		getCharCount(String srcStr, char ch)
    {
    	if (srcStr == null || ch == '\0')
    		return 0;
    	
    	int count = 0;
    	for (int i = 0; i < srcStr.length(); i++)
    	{
    		if (srcStr.charAt(i) == ch)
    			count += 1;
    	}
    	return count;
    }
    
    /**
     * 文字列にparamsのいずれかを含むリストを作る。
     * ::パラメータ::
     * 　src：検索する文字列
     *   param：含むことが必要な文字列
     * 　条件："NOTSTART:"              指定した文字列で始まっていない。
     * 　　　　"MUSTSTART:"             指定した文字列で始まっている。
     * 　　　　"NOTEND:"                指定した文字列で終わっていない。
     * 　　　　"MUSTEND:"               指定した文字列で終わっている。
     * 　　　　"INCLUDE:"               指定した文字列を含んでいる。
     * 　　　　"EXCLUDE:"               指定した文字列を含んでいない。
     * @param srcArr 検索対象文字列。
     * @param param 含むことが必要な文字列。
     * @param isAnd true=全ての条件を満たす文字列のみ取得。<br>
     * 　　　　　　false=いずれかの条件を満たす文字列のみ取得。
     * @return isAndで条件にあった文字列のみ含む配列を返します。
     * @throws Exception
     */
    public static ArrayList 
    		grepStringList(ArrayList srcArr, String param, boolean isAnd)
    		throws Exception
    {
    	return grepStringList(a2s(srcArr), new String[]{param}, isAnd);
    }

    /**
     * 文字列にparamsのいずれかを含むリストを作る。
     * ::パラメータ::
     * 　src：検索する文字列
     *   params：含むことが必要な文字列
     * 　条件："NOTSTART:"              指定した文字列で始まっていない。
     * 　　　　"MUSTSTART:"             指定した文字列で始まっている。
     * 　　　　"NOTEND:"                指定した文字列で終わっていない。
     * 　　　　"MUSTEND:"               指定した文字列で終わっている。
     * 　　　　"INCLUDE:"               指定した文字列を含んでいる。
     * 　　　　"EXCLUDE:"               指定した文字列を含んでいない。
     * @param srcArr 検索対象文字列。
     * @param params 含むことが必要な文字列。
     * @param isAnd true=全ての条件を満たす文字列のみ取得。<br>
     * 　　　　　　false=いずれかの条件を満たす文字列のみ取得。
     * @return isAndで条件にあった文字列のみ含む配列を返します。
     * @throws Exception
     */
    public static ArrayList 
    		grepStringList(ArrayList srcArr, String[] params, boolean isAnd)
    		throws Exception
    {
    	return grepStringList(a2s(srcArr), params, isAnd);
    }

    /**
     * 文字列にparamsのいずれかを含むリストを作る。
     * ::パラメータ::
     * 　src：検索する文字列
     *   param：含むことが必要な文字列
     * 　条件："NOTSTART:"              指定した文字列で始まっていない。
     * 　　　　"MUSTSTART:"             指定した文字列で始まっている。
     * 　　　　"NOTEND:"                指定した文字列で終わっていない。
     * 　　　　"MUSTEND:"               指定した文字列で終わっている。
     * 　　　　"INCLUDE:"               指定した文字列を含んでいる。
     * 　　　　"EXCLUDE:"               指定した文字列を含んでいない。
     * @param srcArr 検索対象文字列。
     * @param param 含むことが必要な文字列。
     * @param isAnd true=全ての条件を満たす文字列のみ取得。<br>
     * 　　　　　　false=いずれかの条件を満たす文字列のみ取得。
     * @return isAndで条件にあった文字列のみ含む配列を返します。
     * @throws Exception
     */
    public static ArrayList 
    		grepStringList(String[] srcArr, String param, boolean isAnd)
    		throws Exception
    {
    	return grepStringList(srcArr, new String[]{param}, isAnd);
    }
    
    /**
     * 文字列にparamsのいずれかを含むリストを作る。
     * ::パラメータ::
     * 　src：検索する文字列
     *   params：含むことが必要な文字列
     * 　条件："NOTSTART:"              指定した文字列で始まっていない。
     * 　　　　"MUSTSTART:"             指定した文字列で始まっている。
     * 　　　　"NOTEND:"                指定した文字列で終わっていない。
     * 　　　　"MUSTEND:"               指定した文字列で終わっている。
     * 　　　　"INCLUDE:"               指定した文字列を含んでいる。
     * 　　　　"EXCLUDE:"               指定した文字列を含んでいない。
     * ::例::
     * 　["abc","cde","abd","acc"]から、条件に"MUSTEND:c", "INCLUDE:ac"で抽出しようとした時、
     * 　isAnd=falseなら["abc","acc"]が返ります。
     * @param srcArr 検索対象文字列。
     * @param params 含むことが必要な文字列。
     * @param isAnd true=全ての条件を満たす文字列のみ取得。<br>
     * 　　　　　　false=いずれかの条件を満たす文字列のみ取得。
     * @return isAndで条件にあった文字列のみ含む配列を返します。
     * @throws Exception
     */
    public static ArrayList 
    		grepStringList(String[] srcArr, String[] params, boolean isAnd)
    		throws Exception
    {
    	ArrayList result = new ArrayList();
    	for (int i = 0; i < srcArr.length; i++)
    	{
    		if (grepString(srcArr[i], params, isAnd))
    			result.add(srcArr[i]);
    	}
    	return result;
    }
    
    /**
     * 文字列にparamsのいずれかを含むものを選ぶ。
     * ::パラメータ::
     * 　src：検索する文字列
     *   params：含むことが必要な文字列
     * 　条件："NOTSTART:"              指定した文字列で始まっていない。
     * 　　　　"MUSTSTART:"             指定した文字列で始まっている。
     * 　　　　"NOTEND:"                指定した文字列で終わっていない。
     * 　　　　"MUSTEND:"               指定した文字列で終わっている。
     * 　　　　"INCLUDE:"               指定した文字列を含んでいる。
     * 　　　　"EXCLUDE:"               指定した文字列を含んでいない。
     * @param src 検索対象文字列。
     * @param params 含むことが必要な文字列。
     * @param isAnd true=すべての条件を満たす文字列のみ取得。<br>
     * 　　　　　　false=いずれかの条件を満たす文字列のみ取得。
     * @return isAndで条件にあった文字列がある時はtrue
     * @throws Exception
     */
    public static boolean
            grepString(String src, String[] params, boolean isAnd)
            throws Exception
    {
    	int count = 0;
    	for (int i = 0; i < params.length; i++)
    	{
    		if (grepString(src, params[i]))
    			count += 1;
    	}
    	if (isAnd)
    		return count == params.length;
    	else
    		return count > 0;
    }

    /**
     * 文字列にparamを含むものを選ぶ。
     * ::パラメータ::
     * 　src：検索する文字列
     * 　param：含むことが必要な文字列。
     * 　条件："NOTSTART:"              指定した文字列で始まっていない。
     * 　　　　"MUSTSTART:"             指定した文字列で始まっている。
     * 　　　　"NOTEND:"                指定した文字列で終わっていない。
     * 　　　　"MUSTEND:"               指定した文字列で終わっている。
     * 　　　　"INCLUDE:"               指定した文字列を含んでいる。
     * 　　　　"EXCLUDE:"               指定した文字列を含んでいない。
     * 　上記以外の条件はfalseになります。
     * ::例::
     * 　"abc"から、条件に"MUSTEND:c"で抽出しようとした時、
     * 　trueが返ります。
     * @param text 検索対象文字列。
     * @param param 含むことが必要な文字列。
     * @return 条件にあった時はtrue
     */
    public static boolean
            grepString(String text,
                             String param)
            throws Exception
    {
        if (text == null)
        	return false;

        String value = param.substring(param.indexOf(":") + 1);
        if (param.startsWith("NOTSTART:"))
        {
            if (text.startsWith(value))
                return false;
            else
                return true;
        }
        else if (param.startsWith("MUSTSTART:"))
        {
            if (text.startsWith(value))
                return true;
            else
                return false;
        }
        else if (param.startsWith("NOTEND:"))
        {
            if (text.endsWith(value))
                return false;
            else
                return true;
        }
        else if (param.startsWith("MUSTEND:"))
        {
            if (text.endsWith(value))
                return true;
            else
                return false;
        }
        else if (param.startsWith("INCLUDE:"))
        {
            if (text.indexOf(value) == - 1)
                return false;
            else
                return true;
        }
        else if (param.startsWith("EXCLUDE:"))
        {
            if (text.indexOf(value) == - 1)
                return true;
            else
                return false;
        }
        return false;
    }
    
    /**
     * テキスト・CSVを読んで行リストに詰めて返す。
     * @param file_name
     * @param delimiter
     * @param quotestr 空文字の場合は「"」
     * @param denc
     * @return
     */
    public static ArrayList
            getLineList(String file_name, String delimiter, String quotestr, String denc)
            throws Exception
    {
    	if (quotestr.equals("")) quotestr = "\"";
        return getLineList(file_name, delimiter, quotestr.charAt(0), denc);
    }
    
    /**
     * テキスト・CSVを読んで行リストに詰めて返す。
     * @param file_name ファイル名。
     * @param denc 読み込み文字コード。
     * @return 行リスト。
     * @throws Exception
     */
    public static ArrayList
            getLineList(String file_name, String delimiter, char quote, String denc)
            throws Exception
    {
    	return getLineList(file_name, delimiter, quote, denc, null);
    }    
    
    /**
     * テキスト・CSVを読んで行リストに詰めて返す。
     * @param file_name ファイル名。
     * @param denc 読み込み文字コード。
     * @param brStr 行を連結する時に挟む文字列
     * @return 行リスト。
     * @throws Exception
     */
    public static ArrayList
            getLineList(String file_name, String delimiter, char quote, String denc, String brStr)
            throws Exception
    {
    	BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file_name), denc));
    	try
    	{
    	String line = br.readLine();

    	ArrayList lines = new ArrayList();

    	while (line != null)
    	{
    		if (delimiter != null)
    		{
    			if (quote != '\0' && line.indexOf(quote) != -1)
    			{
		    		// 引用符が奇数の時は、値の中に改行を含んでいるので次の行と連結する
		    		if (getCharCount(line, quote) % 2 == 1)
		        	{
			            StringBuilder sb = new StringBuilder(line);
			            while ((line = br.readLine()) != null)
			            {
			            	if (brStr != null) sb.append(brStr);
			            	sb.append(line);
			            	if (getCharCount(line, quote) % 2 == 1)
			            		break;
			            }
			            line = sb.toString();
			        }
    			}

	            lines.add(getStrings(line, delimiter, quote));
    		}
    		else
    		{
    			lines.add(line);
    		}
    		line = br.readLine();
    	} 
    	
    	return lines;
    	}
    	finally
    	{
    		br.close();
    	}
    }

    /**
     * テキスト・CSVを読んで行リストに詰めて返す。
     * @param file_name ファイル名。
     * @param denc 読み込み文字コード。
     * @return 行リスト。
     * @throws Exception
     */
    public static ArrayList
            getLineList(String file_name, String delimiter, String denc)
            throws Exception
    {
        return getLineList(file_name, delimiter, '\0', denc);
    }
    
    /**
     * テキストファイルを読み込んで配列(ArrayList)形式に返す<br>
     * Shift_JISで読み込む。
     * @param file_name ファイル名。
     * @return 配列。
     * @throws Exception
     */
    public static ArrayList
            getLineList(String file_name, String delimiter)
            throws Exception
    {
        return getLineList(file_name, delimiter, '\0', "Shift_JIS");
    }
    
    /**
     * テキストファイルを読み込んで配列(ArrayList)形式に返す<br>
     * Shift_JISで読み込む。
     * @param file_name ファイル名。
     * @return 配列。
     * @throws Exception
     */
    public static ArrayList<String>
            getLineList(String file_name)
            throws Exception
    {
        return getLineList(file_name, null, '\0', "Shift_JIS");
    }

    /**
     * 文字列を分割してArrayListに詰めて返します。
     * 文字列中に区切り文字がない時は、その文字列のみを詰めて返します。
     * @param param
     * @param delimiter
     * @return
     * @throws Exception
     */
    public static ArrayList<String>
    		getArrayList(String param, String delimiter)
    		throws Exception
	{
		return s2a(param.split("\\Q" + delimiter + "\\E", -1));
	}
    
    
    /**
     * 文字列を区切り文字で分割してArrayListに詰めて返す<br>
     * "a&b&c" -> ["a", "b", "c"]
     * @param param
     * @param delimiter 区切り文字
     * @param quote 引用符
     * @return
     */
    public static ArrayList<String>
    		getArrayList(String param, String delimiter, char quote)
    		throws Exception
	{
		return getArrayList(param, delimiter, quote, null);
	}

    
    /**
     * 文字列を区切り文字で分割してArrayListに詰めて返す<br>
     * 引用符の中の区切り文字では分割しない。<br>
     * "a&b&c" -> ["a", "b", "c"]
     * @param param
     * @param delimiter 区切り文字
     * @param quote 引用符
     * @param brStr 要素を連結する時に挟む文字列
     * @return
     */
    public static ArrayList<String>
    		getArrayList(String param, String delimiter, char quote, String brStr)
    		throws Exception
	{
		if (param.indexOf(delimiter) == -1)
		{
			ArrayList result = new ArrayList();
			result.add(param);
			return result;
		}
		
		String[] params = param.split("\\Q" + delimiter + "\\E", -1);
		if (quote != 0)
		{
		    ArrayList result = new ArrayList();
		    for (int i = 0; i < params.length; i++)
		    {
			    StringBuilder sb = new StringBuilder(params[i]);
	            while (getCharCount(sb.toString(), quote) % 2 != 0)
	        	{
	            	i += 1;
	            	if (i >= params.length)
	            		break;
	            	if (brStr != null) sb.append(brStr);
	                sb.append(delimiter);
	                sb.append(params[i]);
	        	}
			    result.add(sb.toString());
		    }
		    return result;
		}
		
		return s2a(params);
	}
    
    /**
     * 指定文字で文字列を区切って、
     * 区切った要素すべてを配列に詰めて返す
     * 区切り文字を正規表現として扱わないようにするための対策
     * @param str
     * @param 区切り文字
     * @return
     */
    public static String[]
    		getStrings(String str, String delimiter, char quotestr)
    		throws Exception
    {
    	if (quotestr == '\0')
    		return split(str, delimiter);
    	
    	return a2s(getArrayList(str, delimiter, quotestr));
    }

    /**
     * 指定文字で文字列を区切って、
     * 区切った要素すべてを配列に詰めて返す
     * 区切り文字を正規表現として扱わないようにするための対策
     * @param str
     * @param 区切り文字
     * @return
     */
    public static String[]
    		getStrings(String str, String delimiter)
    {
    	String[] result = null;
    	
    	if (str == null)
    	{
    		return new String[0];
    	}
    	else
    	{
    		result = str.split("\\Q" + delimiter + "\\E", - 1);
    	}
    	return result;
    }

    /**
     * MapのキーをList化して返します。<br>
     * @param map
     * @return
     * @throws Exception
     */
    public static ArrayList
    		map2list(HashMap map)
    		throws Exception
    {
    	ArrayList result = new ArrayList();
    	
    	Set keys = map.keySet();
    	for (Iterator ite = keys.iterator(); ite.hasNext(); )
    	{
    		Object key = ite.next();
    		result.add(key);
    	}
    	return result;
    }
    
    /**
     * String配列をArrayList化して返します。
     * @param arr
     * @return
     */
    public static ArrayList<String>
    		s2a(String[] arr)
    {
    	ArrayList result = new ArrayList();
    	for (int i = 0; i < arr.length; i++)
    		result.add(arr[i]);
    	
    	return result;
    }
    
    /**
     * String配列をString化して返します。
     * @param arr
     * @return
     */
    public static String
    		s2s(String[] arr, String delimiter)
    {
    	StringBuilder sb = new StringBuilder();
    	for (int i = 0; i < arr.length; i++)
    	{
    		if (i != 0)
    			sb.append(delimiter);
    		sb.append(arr[i]);
    	}
    	return sb.toString();
    }
    
    /**
     * ArrayList配列をString化して返します。
     * @param arr
     * @return
     */
    public static String
    		a2s(ArrayList arr, String delimiter)
    {
    	StringBuilder sb = new StringBuilder();
    	for (int i = 0; i < arr.size(); i++)
    	{
    		if (i != 0)
    			sb.append(delimiter);
    		sb.append((String)arr.get(i));
    	}
    	return sb.toString();
    }

    /**
     * 配列(char[])を配列(String[])形式に変換して返す
     * @param src
     * @return
     */
    public static String[]
            c2s(char[] src)
    {
        String[] result = new String[src.length];
        for (int i = 0; i < src.length; i++)
            result[i] = String.valueOf(src[i]);
        return result;
    }

    /**
     * 配列(ArrayList)を配列(String[])形式に変換して返す
     * @param src
     * @return
     */
    public static String[]
            a2s(ArrayList src)
    {
        return a2s((List)src);
    }

    /**
     * 配列(List)を配列(String[])形式に変換して返す
     * @param src
     * @return
     */
    public static String[]
            a2s(List src)
    {
        String[] result = new String[src.size()];
        for (int i = 0; i < src.size(); i++)
            result[i] = src.get(i).toString();
        return result;
    }

    /**
     * 配列(ArrayList)を配列(int[])形式に変換して返す
     * @param src
     * @return
     */
    public static int[]
            a2i(ArrayList src)
    {
        int[] result = new int[src.size()];
        for (int i = 0; i < src.size(); i++)
            result[i] = Integer.parseInt(src.get(i).toString());
        return result;
    }

    /**
     * 配列(List)を配列(int[])形式に変換して返す
     * @param src
     * @return
     */
    public static int[]
            a2i(List src)
    {
        int[] result = new int[src.size()];
        for (int i = 0; i < src.size(); i++)
            result[i] = Integer.parseInt(src.get(i).toString());
        return result;
    }
    
    /**
     * 文字列を整数型に変換して返します。
     * null、数値変換できない場合はdefを返します。
     * @param src
     * @param def
     * @return
     */
    public static int
            s2i(String src, int def)
    {
    	return s2i(src, def, false);
    }
        
    /**
     * 文字列を整数型に変換して返します。
     * null、数値変換できない場合はdefを返します。
     * @param src
     * @param def
     * @param flg trueなら小数点以下を切り捨ててから変換します
     * @return
     */
    public static int
            s2i(String src, int def, boolean flg)
    {
    	if (src == null) return def;
    	try
    	{
    		if (flg && src.indexOf(".") != -1)
    			src = src.substring(0, src.indexOf("."));
    		return Integer.parseInt(src);
    	}
    	catch (Exception e)
    	{
    		return def;
    	}
    }

    /**
     * 文字列を長整数型に変換して返します。
     * null、数値変換できない場合はdefを返します。
     * @param src
     * @param def
     * @return
     */
    public static long
            s2l(String src, long def)
    {
    	return s2l(src, def, false);
    }
    
    /**
     * 文字列を長整数型に変換して返します。
     * null、数値変換できない場合はdefを返します。
     * @param src
     * @param def
     * @param flg trueなら小数点以下を切り捨ててから変換します
     * @return
     */
    public static long
            s2l(String src, long def, boolean flg)
    {
    	if (src == null) return def;
    	try
    	{
    		if (flg && src.indexOf(".") != -1)
    			src = src.substring(0, src.indexOf("."));
    		return Long.parseLong(src);
    	}
    	catch (Exception e)
    	{
    		return def;
    	}
    }

    /**
     * 文字列を浮動小数点型に変換して返します。
     * null、数値変換できない場合はdefを返します。
     * @param src
     * @param def
     * @return
     */
    public static float
            s2f(String src, float def)
    {
    	try
    	{
    		return Float.parseFloat(src);
    	}
    	catch (Exception e)
    	{
    		return def;
    	}
    }

    /**
     * 文字列を倍精度浮動小数点型に変換して返します。
     * null、数値変換できない場合はdefを返します。
     * @param src
     * @param def
     * @return
     */
    public static double
            s2d(String src, double def)
    {
    	try
    	{
    		return Double.parseDouble(src);
    	}
    	catch (Exception e)
    	{
    		return def;
    	}
    }

    /**
     * 0xRRGGBB形式の整数を、不透明な色の値に変換して返します。
     * @param color
     * @return
     */
    public static int
    		getColor(int color)
    {
    	int r = color / 0x10000;
    	int g = (color - r * 0x10000) / 0x100;
    	int b = color - r * 0x10000 - g * 0x100;
    	
    	return Color.argb(0xFF, r, g, b);
    }

    /**
     * 色名を色コードに変換して返します。
     * @param color
     * @return
     */
    public static String
    		getColor(String color)
    {
    	if (color == null)
    		return "";

    	color = color.toUpperCase();
    	if (color.indexOf("#") != -1)
    		color = color.substring(color.indexOf("#") + 1);
    	else if (color.startsWith("0X"))
    		color = color.substring(2);
    	if (color.equals("BLACK"))
    		return "000000";
    	if (color.equals("NAVY"))
    		return "000080";
    	if (color.equals("DARKBLUE"))
    		return "00008B";
    	if (color.equals("MEDIUMBLUE"))
    		return "0000CD";
    	if (color.equals("BLUE"))
    		return "0000FF";
    	if (color.equals("DARKGREEN"))
    		return "006400";
    	if (color.equals("GREEN"))
    		return "008000";
    	if (color.equals("TEAL"))
    		return "008080";
    	if (color.equals("DARKCYAN"))
    		return "008B8B";
    	if (color.equals("DEEPSKYBLUE"))
    		return "00BFFF";
    	if (color.equals("DARKTURQUOISE"))
    		return "00CED1";
    	if (color.equals("MEDIUMSPRINGGREEN"))
    		return "00FA9A";
    	if (color.equals("LIME"))
    		return "00FF00";
    	if (color.equals("SPRINGGREEN"))
    		return "00FF7F";
    	if (color.equals("AQUA") || color.equals("CYAN"))
    		return "00FFFF";
    	if (color.equals("MIDNIGHTBLUE"))
    		return "191970";
    	if (color.equals("DODGERBLUE"))
    		return "1E90FF";
    	if (color.equals("LIGHTSEAGREEN"))
    		return "20B2AA";
    	if (color.equals("FORESTGREEN"))
    		return "228B22";
    	if (color.equals("SEAGREEN"))
    		return "2E8B57";
    	if (color.equals("DARKSLATEGRAY"))
    		return "2F4F4F";
    	if (color.equals("LIMEGREEN"))
    		return "32CD32";
    	if (color.equals("MEDIUMSEAGREEN"))
    		return "3CB371";
    	if (color.equals("TURQUOISE"))
    		return "40E0D0";
    	if (color.equals("ROYALBLUE"))
    		return "4169E1";
    	if (color.equals("STEELBLUE"))
    		return "4682B4";
    	if (color.equals("DARKSLATEBLUE"))
    		return "483D8B";
    	if (color.equals("MEDIUMTURQUOISE"))
    		return "48D1CC";
    	if (color.equals("INDIGO"))
    		return "4B0082";
    	if (color.equals("DARKOLIVEGREEN"))
    		return "556B2F";
    	if (color.equals("CADETBLUE"))
    		return "5F9EA0";
    	if (color.equals("CORNFLOWERBLUE"))
    		return "6495ED";
    	if (color.equals("MEDIUMAQUAMARINE"))
    		return "66CDAA";
    	if (color.equals("DIMGRAY"))
    		return "696969";
    	if (color.equals("SLATEBLUE"))
    		return "6A5ACD";
    	if (color.equals("OLIVEDRAB"))
    		return "6B8E23";
    	if (color.equals("SLATEGRAY"))
    		return "708090";
    	if (color.equals("LIGHTSLATEGRAY"))
    		return "778899";
    	if (color.equals("MEDIUMSLATEBLUE"))
    		return "7B68EE";
    	if (color.equals("LAWNGREEN"))
    		return "7CFC00";
    	if (color.equals("CHARTREUSE"))
    		return "7FFF00";
    	if (color.equals("AQUAMARINE"))
    		return "7FFFD4";
    	if (color.equals("MAROON"))
    		return "800000";
    	if (color.equals("PURPLE"))
    		return "800080";
    	if (color.equals("OLIVE"))
    		return "808000";
    	if (color.equals("GRAY"))
    		return "808080";
    	if (color.equals("SKYBLUE"))
    		return "87CEEB";
    	if (color.equals("LIGHTSKYBLUE"))
    		return "87CEFA";
    	if (color.equals("BLUEVIOLET"))
    		return "8A2BE2";
    	if (color.equals("DARKRED"))
    		return "8B0000";
    	if (color.equals("DARKMAGENTA"))
    		return "8B008B";
    	if (color.equals("SADDLEBROWN"))
    		return "8B4513";
    	if (color.equals("DARKSEAGREEN"))
    		return "8FBC8F";
    	if (color.equals("LIGHTGREEN"))
    		return "90EE90";
    	if (color.equals("MEDIUMPURPLE"))
    		return "9370DB";
    	if (color.equals("DARKVIOLET"))
    		return "9400D3";
    	if (color.equals("PALEGREEN"))
    		return "98FB98";
    	if (color.equals("DARKORCHID"))
    		return "9932CC";
    	if (color.equals("YELLOWGREEN"))
    		return "9ACD32";
    	if (color.equals("SIENNA"))
    		return "A0522D";
    	if (color.equals("BROWN"))
    		return "A52A2A";
    	if (color.equals("DARKGRAY"))
    		return "A9A9A9";
    	if (color.equals("LIGHTBLUE"))
    		return "ADD8E6";
    	if (color.equals("GREENYELLOW"))
    		return "ADFF2F";
    	if (color.equals("PALETURQUOISE"))
    		return "AFEEEE";
    	if (color.equals("LIGHTSTEELBLUE"))
    		return "B0C4DE";
    	if (color.equals("POWDERBLUE"))
    		return "B0E0E6";
    	if (color.equals("FIREBRICK"))
    		return "B22222";
    	if (color.equals("DARKGOLDENROD"))
    		return "B8860B";
    	if (color.equals("MEDIUMORCHID"))
    		return "BA55D3";
    	if (color.equals("ROSYBROWN"))
    		return "BC8F8F";
    	if (color.equals("DARKKHAKI"))
    		return "BDB76B";
    	if (color.equals("SILVER"))
    		return "C0C0C0";
    	if (color.equals("MEDIUMVIOLETRED"))
    		return "C71585";
    	if (color.equals("INDIANRED"))
    		return "CD5C5C";
    	if (color.equals("PERU"))
    		return "CD853F";
    	if (color.equals("CHOCOLATE"))
    		return "D2691E";
    	if (color.equals("TAN"))
    		return "D2B48C";
    	if (color.equals("LIGHTGREY"))
    		return "D3D3D3";
    	if (color.equals("THISTLE"))
    		return "D8BFD8";
    	if (color.equals("ORCHID"))
    		return "DA70D6";
    	if (color.equals("GOLDENROD"))
    		return "DAA520";
    	if (color.equals("PALEVIOLETRED"))
    		return "DB7093";
    	if (color.equals("CRIMSON"))
    		return "DC143C";
    	if (color.equals("GAINSBORO"))
    		return "DCDCDC";
    	if (color.equals("PLUM"))
    		return "DDA0DD";
    	if (color.equals("BURLYWOOD"))
    		return "DEB887";
    	if (color.equals("LIGHTCYAN"))
    		return "E0FFFF";
    	if (color.equals("LAVENDER"))
    		return "E6E6FA";
    	if (color.equals("DARKSALMON"))
    		return "E9967A";
    	if (color.equals("VIOLET"))
    		return "EE82EE";
    	if (color.equals("PALEGOLDENROD"))
    		return "EEE8AA";
    	if (color.equals("LIGHTCORAL"))
    		return "F08080";
    	if (color.equals("KHAKI"))
    		return "F0E68C";
    	if (color.equals("ALICEBLUE"))
    		return "F0F8FF";
    	if (color.equals("HONEYDEW"))
    		return "F0FFF0";
    	if (color.equals("AZURE"))
    		return "F0FFFF";
    	if (color.equals("SANDYBROWN"))
    		return "F4A460";
    	if (color.equals("WHEAT"))
    		return "F5DEB3";
    	if (color.equals("BEIGE"))
    		return "F5F5DC";
    	if (color.equals("WHITESMOKE"))
    		return "F5F5F5";
    	if (color.equals("MINTCREAM"))
    		return "F5FFFA";
    	if (color.equals("GHOSTWHITE"))
    		return "F8F8FF";
    	if (color.equals("SALMON"))
    		return "FA8072";
    	if (color.equals("ANTIQUEWHITE"))
    		return "FAEBD7";
    	if (color.equals("LINEN"))
    		return "FAF0E6";
    	if (color.equals("LIGHTGOLDENRODYELLOW"))
    		return "FAFAD2";
    	if (color.equals("OLDLACE"))
    		return "FDF5E6";
    	if (color.equals("RED"))
    		return "FF0000";
    	if (color.equals("FUCHSIA") || color.equals("MAGENTA"))
    		return "FF00FF";
    	if (color.equals("DEEPPINK"))
    		return "FF1493";
    	if (color.equals("ORANGERED"))
    		return "FF4500";
    	if (color.equals("TOMATO"))
    		return "FF6347";
    	if (color.equals("HOTPINK"))
    		return "FF69B4";
    	if (color.equals("CORAL"))
    		return "FF7F50";
    	if (color.equals("DARKORANGE"))
    		return "FF8C00";
    	if (color.equals("LIGHTSALMON"))
    		return "FFA07A";
    	if (color.equals("ORANGE"))
    		return "FFA500";
    	if (color.equals("LIGHTPINK"))
    		return "FFB6C1";
    	if (color.equals("PINK"))
    		return "FFC0CB";
    	if (color.equals("GOLD"))
    		return "FFD700";
    	if (color.equals("PEACHPUFF"))
    		return "FFDAB9";
    	if (color.equals("NAVAJOWHITE"))
    		return "FFDEAD";
    	if (color.equals("MOCCASIN"))
    		return "FFE4B5";
    	if (color.equals("BISQUE"))
    		return "FFE4C4";
    	if (color.equals("MISTYROSE"))
    		return "FFE4E1";
    	if (color.equals("BLANCHEDALMOND"))
    		return "FFEBCD";
    	if (color.equals("PAPAYAWHIP"))
    		return "FFEFD5";
    	if (color.equals("LAVENDERBLUSH"))
    		return "FFF0F5";
    	if (color.equals("SEASHELL"))
    		return "FFF5EE";
    	if (color.equals("CORNSILK"))
    		return "FFF8DC";
    	if (color.equals("LEMONCHIFFON"))
    		return "FFFACD";
    	if (color.equals("FLORALWHITE"))
    		return "FFFAF0";
    	if (color.equals("SNOW"))
    		return "FFFAFA";
    	if (color.equals("YELLOW"))
    		return "FFFF00";
    	if (color.equals("LIGHTYELLOW"))
    		return "FFFFE0";
    	if (color.equals("IVORY"))
    		return "FFFFF0";
    	if (color.equals("WHITE"))
    		return "FFFFFF";
    	if (color.equals(""))
    		return "000000";
    	
    	return color;
    }
    
    /**
     * 変換可能性のある文字コード文字列から、
     * Java側で変換可能な文字コードに変換して返します。
     * @param enc
     * @return
     */
    public static String
    		getEncoding(String enc)
    {
    	if (enc == null)
    		return null;

    	String lower = enc.toLowerCase().trim();
    	if (lower.equals("none") || lower.equals("x-sjis"))
    		enc = "Shift-JIS";
    	else if (lower.equals("euc"))
    		enc = "euc-jp";
    	else if (lower.equals(""))
    		enc = "Shift-JIS";
    	else
    		enc = enc.trim();
    	
    	return enc;
    	
    }

    /**
     * 相対パスからurlを作成して返します。
     * getURL("http://www.test.example/hoge/huga/hoge.jsp", "/huga.jsp");
     * とすると、
     * "http://www.test.example/huga.jsp"が返ります。<br>
     * postfixが"http://"、"https://"で始まる場合は、そのまま返します。<br>
     * @param uri
     * @param postfix
     * @return
     */
    public static String
    		getURL(String uri, String postfix)
    		throws Exception
    {
    	if (uri == null)
    		uri = "";
    	if (uri.indexOf("/", uri.indexOf("://") + 3) == -1)
    		uri += "/";
    	
    	if (postfix == null)
    	{
    		postfix = "";
    	}
    	else if (postfix.toLowerCase().startsWith("http://"))
    	{
    		return postfix;
    	}
    	else if (postfix.toLowerCase().startsWith("https://"))
    	{
    		return postfix;
    	}

    	return URI.create(uri).resolve(postfix).toString();
    }
    
    /**
     * ランダム値を取得します。
     * @param range 範囲値
     * @return
     */
    public static int 
    		nextInt(int range)
    {
    	int result = 0;

    	Date date = new Date();
    	// 前回の値を種に加えてランダム値を作る
    	Random rand = new Random(date.getTime() + FenvaDorUtil.cnt);
    	result = Math.abs((int)(FenvaDorUtil.cnt = rand.nextInt()));
    	
    	// 範囲値をかぶせる
    	result = result % range;

    	return result;
    }
    
    /**
     * 文字列を数値に変換します。
     * @param enc
     * @return
     */
    public static int
    		code2int(String enc)
    {
    	int result = 0;
    	for (int i = 0; i < enc.length(); i++)
    	{
    		char ch = enc.charAt(i);
    		result += ch;
    	}
    	return result;
    }

    /**
     * 文字列ペアを数値に変換します。
     * (36進数2桁に収まる範囲)
     * @param enc_plain
     * @param enc_cipher
     * @return
     */
    public static int
    		getCode(String enc_plain, String enc_cipher)
    {
    	int plainCode = code2int(enc_plain);
    	int cipherCode = code2int(enc_cipher);
    	return (plainCode * cipherCode) % 1296;
    }

    /**
     * 文字列を数値に変換します。
     * @param value
     * @param till 字検査打ち切り文字
     * @param check 検査係数
     * @param offset 各文字オフセット
     * @return
     */
    public static int
    		getCode(String value, int till, int check, int offset)
    {
    	if (value == null)
    		return 0;
    	
    	int nowCode = 0;
    	for (int i = 0; i < value.length(); i++)
    	{
    		char ch = value.charAt(i);

    		// 打ち切り文字で終了
    		if (ch == till)
    			break;
    		
    		nowCode += (ch * check) + offset;
    	}

    	return nowCode;
	}

    /**
     * 文字列を数値に変換します。
     * @param value
     * @return
     */
    public static String
    		getCode(String value)
    		throws Exception
    {
    	return getCode(value, '\0');
    }
    
    /**
     * query形式の文字列をコード文字列に変換します。
     * @param value
     * @param till 名前がこの文字で始まるパラメータは除外
     * @return
     */
    public static String
    		getCode(String value, char till)
    		throws Exception
    {
    	Map<String, String> map = getParameter(value);

    	ArrayList list = new ArrayList();
    	
    	StringBuilder sb = new StringBuilder();
    	Set<Map.Entry<String, String>> mes = map.entrySet(); 
    	for (Map.Entry<String, String> me : mes)
    	{
    		String paramName  = me.getKey();
    		String paramValue = me.getValue();
    		if (paramName == null || paramValue == null)
    			continue;
    		
    		if (till != '\0' && paramName.length() != 0 && paramName.charAt(0) == till)
    			continue;
			
			// 昇順になるように挿入する
			int code = getCode(paramName, paramValue);
			int tempSize = list.size();
			for (int i = 0; i < list.size(); i++)
			{
				if (code < ((Integer)list.get(i)).intValue())
				{
					list.add(i, new Integer(code));
					break;
				}
			}
			if (tempSize == list.size())
			{
				list.add(new Integer(code));
			}
    	}

    	for (int i = 0; i < list.size(); i++)
    	{
    		String imCode = Integer.toString(((Integer)list.get(i)).intValue(), Character.MAX_RADIX);
    		
    		if (imCode.length() == 0)
    			sb.append("00");
    		else if (imCode.length() == 1)
    			sb.append("0");
    		
			sb.append(imCode);
    	}
    	
    	return sb.toString();
    }
    
    /**
     * メールアドレスのドメインからキャリアコードを返します。
     * @param email
     * @return
     */
    public static String
    		getCarrierFromMail(String email)
    {
    	String carrier = "";
		if (email.endsWith("ezweb.ne.jp"))
			carrier = "ez";
		else if (email.endsWith("docomo.ne.jp"))
			carrier = "im";
		else if (email.endsWith("vodafone.ne.jp"))
			carrier = "vf";
		else if (email.endsWith("softbank.ne.jp"))
			carrier = "sb";
		else if (email.endsWith("disney.ne.jp"))
			carrier = "sb";
		else if (email.endsWith("pdx.ne.jp"))
			carrier = "wc";
		else if (true)
			carrier = "pc";
		return carrier;
    }
    
    /**
     * ユーザーエージェントからの携帯端末識別コードの作成<br>
     * 特殊文字の直後の文字を集め、10文字に満たない場合はランダムな文字で補います。
     * @param agent
     * @return
     */
    public static String
    		getMobileCodeFromAgent(String agent)
    {
    	if (agent == null)
    		return "";
    	
    	StringBuilder sb = new StringBuilder();
    	try
    	{
	    	
	    	for (int i = 0; i < agent.length(); i++)
	    	{
				String spaces = "?\"'_!#$%&()=~|-^\\@[;:],/`{+*}"
								  + " "			// 半角スペース
								  + "\u3000"	// 全角スペース
								  + "\uff5e"	// 全角チルダ
								  + "\u203b"	// 米印
								  ;
				// 一文字目は、なんかの後ろにいる時しか駄目だと判断する
	    		if (spaces.indexOf(agent.charAt(i)) != -1 // 特殊文字を見つけた
					&& i + 1 != agent.length() // 次が存在する
					&& spaces.indexOf(agent.charAt(i + 1)) == -1 // 次が特殊文字ではない
					)
				{
						// 次の文字のみ採取
						sb.append(agent.charAt(i + 1));
				}
	    		else if (i == 0 // 一文字目
	    				&& spaces.indexOf(agent.charAt(i)) == -1 // 特殊文字を見つけなかった
						)
				{
	    			// 採取
						sb.append(agent.charAt(i));
				}
	    	}
    	}
    	catch (Exception e)
    	{
    		String s = e.toString();
    		sb.append("*");
    		for (int i = 10 - sb.length(); i >= 0; i--)
    			sb.append(s.charAt(FenvaDorUtil.nextInt(s.length())));
    	}

		if (sb.length() < 10)
		{
			sb.append("*");
    		String s = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
			sb.append(FenvaDorUtil.getRandomPassword(s, 11 - sb.length()));
		}

    	return sb.toString();
    }
    
    /**
     * 携帯キャリア識別<br>
     * @param agent
     * @return
     */
    public static String
    		getCarrierFromAgent(String agent)
    {
    	if (agent.indexOf("DoCoMo/") == 0) // docomo
        	return "im";
        else if (agent.indexOf("Vodafone") == 0
        		  || agent.indexOf("J-PHONE") == 0
        		  || agent.indexOf("SoftBank") == 0
        		  || agent.indexOf("MOT-") == 0
        		)
        	return "vf";
        else if (agent.indexOf("KDDI-") == 0
        		  || agent.indexOf("UP.Browser/") == 0
        		  )
        	return "ez";
        else if (agent.indexOf("Mozilla") == 0
        		  && agent.indexOf("DDIPOCKET") != -1
        		  )
        	return "wc";
    	else if (agent.indexOf("emobile") == 0)
    		return "em";
        else
        	return "";
    }

    /**
     * 携帯識別<br>
     * @param agent
     * @return
     */
    public static String
    		getCarrier(String agent)
    {
    	if (agent.indexOf("KDDI-") == 0
    			|| agent.indexOf("UP.Browser/") == 0
    			)
            return "AU";
        else if (agent.indexOf("DoCoMo/") == 0) // docomo
            return "DoCoMo";
        else if (agent.indexOf("Vodafone") == 0
        		  || agent.indexOf("J-PHONE") == 0
        		  || agent.indexOf("SoftBank") == 0
        		)
            return "Vodafone";
        else
        	return "";
    }

    /**
     * ユーザーエージェントから端末のシリアル番号を取得します。<br>
     * auの場合はdefIdを、取得できない場合は""を返します。
     * @param agent
     * @param defId
     * @return
     */
    public static String
    		getSID(String agent, String defId)
    {
    	String sid = defId; // 初期化
    	if (agent.indexOf("KDDI-") == 0
    			|| agent.indexOf("UP.Browser/") == 0
    			)
        {
    		// auは初期値のまま
        }
    	else
    	{
	        if (agent.indexOf("DoCoMo/") == 0) // docomo
	        {
	        	int i = agent.indexOf("ser");
	            if (agent.indexOf("DoCoMo/1.0/") == 0 && i != -1)
	            {
	                return agent.substring(i, agent.length());
	            }
	            else if (agent.indexOf("DoCoMo/2.0 ") == 0 && i != -1)
	            {
	                return agent.substring(i, agent.lastIndexOf(")"));
	            }
	        }
	        else if (agent.indexOf("Vodafone") == 0
	        		  || agent.indexOf("J-PHONE") == 0
	        		  || agent.indexOf("SoftBank") == 0
	        		)
	        {
				int si = agent.indexOf("SN");
				if(si != -1)
				{
					String id = agent.substring(si, agent.indexOf(" "));
					if(id.indexOf("*") == -1)
						return id;
				}
	        }
	        sid = "";
    	}
        return sid;
    }

    /**
     * 携帯名取得
     * @param agent
     * @return
     */
    public static String
    		getMobileName(String agent)
    {
    	try
    	{
	    	if (agent.indexOf("KDDI-") == 0
	    			|| agent.indexOf("UP.Browser/") == 0
	    			)
			{
				return agent.substring(agent.indexOf("-") + 1, agent.indexOf(" "));
			}
	        else if (agent.indexOf("DoCoMo/") == 0)
	        {
	        	if (agent.indexOf("DoCoMo/2.0 ") == 0)
	        	{
					int s = - 1, e = - 1;
	        		if ((s = agent.indexOf(" ")) == -1
	        		 || (e = agent.indexOf("(")) == -1
	        		 || e < s)
	        			return "unknown";
					return agent.substring(s + 1, e);
	        	}
	        	else if (agent.indexOf("DoCoMo/1.0/") == 0)
	        	{
					String[] lines = getStrings(agent, "/");
					if (lines.length < 2)
						return "unknown";
					return lines[2];
	        	}
	        }
	        else if (agent.indexOf("Vodafone") == 0
	        		  || agent.indexOf("J-PHONE") == 0
	        		  || agent.indexOf("SoftBank") == 0
	        		)
	        {
				String[] lines = getStrings(agent, "/");
				if (lines.length < 2)
					return "unknown";
				return lines[2];
	        }
	        else if (agent.indexOf("MOT-") == 0)
	        {
	        	return agent.substring(0, agent.indexOf("/"));
	        }
	        else if (agent.indexOf("Mozilla") == 0
	        		  && agent.indexOf("DDIPOCKET") != -1
	        		  )
	        {
				String sub = agent.substring(agent.indexOf(";") + 1, agent.indexOf("("));
				String[] lines = getStrings(sub, "/");
				if (lines.length < 2)
					return "unknown";
				return lines[1];
	        }
	        else if (agent.indexOf("Mozilla") == 0)
	        {
	        	return "Mozilla";
	        }
    	} 
    	catch (Exception e)
    	{
    		if (debug > 0)
    			System.out.println(e);
    	}
    	return "unknown";
    }
    
    /**
     * select文HTMLタグを選択された文字列と、値・名称リストから生成する<br>
     * @param select 選択文字列
     * @param values 値(valueを使用しないなら、null)
     * @param names 名称
     * @return
     */
    public static String
            getSelectedString(String select,
                              String[] values,
                              String[] names)
    {
        StringBuilder sb = new StringBuilder();
        
        for (int i = 0; i < names.length; i++)
        {		// 値配列を指定しない場合
            if (values == null)
            {		// 指定した値と同値の場合
                if (names[i].equals(select))
                    sb.append("<option selected>" + names[i] + "</option>");
                else
                    sb.append("<option>" + names[i] + "</option>");
            }		// 値配列を指定した場合
            else
            {		// 指定した値と同値の場合
                if (values[i].equals(select))
                    sb.append("<option value=\"" + values[i] + "\" selected>" + names[i] + "</option>");
                else
                    sb.append("<option value=\"" + values[i] + "\">" + names[i] + "</option>");
            }
            
            sb.append('\n');
        }
        return sb.toString();
    }
    
    /**
     * 日付キー文字列から日付定数を返す。
     * @param key
     * @return
     */
    public static int
    		getValue(String key)
    {
        Calendar temp = Calendar.getInstance();
        
        if (key.equals("$YEAR"))
            return temp.get(Calendar.YEAR);
        if (key.equals("$MONTH"))
            return temp.get(Calendar.MONTH) + 1;
        if (key.equals("$DATE"))
            return temp.get(Calendar.DATE);
        if (key.equals("$ENDDATE_OF_MONTH"))
            return temp.getActualMaximum(Calendar.DATE);
        if (key.equals("$HOUR_OF_DAY"))
            return temp.get(Calendar.HOUR_OF_DAY);
        if (key.equals("$MINUTE"))
            return temp.get(Calendar.MINUTE);
        if (key.equals("$SECOND"))
            return temp.get(Calendar.SECOND);
        if (key.equals("$CURRENTDATE"))
            return temp.get(Calendar.YEAR) * 10000
                    + (temp.get(Calendar.MONTH) + 1) * 100
                    + temp.get(Calendar.DATE);

        if (key.indexOf("$") == 0)
            return s2i(key.substring(1), 0);

        return s2i(key, 0);

    }
    
    /**
     * ランダムなパスワードを生成して返す。
     * @param 使用文字列(null指定で既定の文字セット)
     * @param 生成長（負の値の時は6～9文字の間でランダム）
     * @return
     */
    public static String
    		getRandomPassword(String s, int len)
    {
    	if (s == null)
    		s = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_!#$%&()=~|-^\\@[;:],./`{+*}";
        StringBuilder sb = new StringBuilder();

        // 生成文字数の決定
        int stringLength = (len < 0)? FenvaDorUtil.nextInt(4) + 6: len;
      
        int max = s.length();
        for (int i = 0; i < stringLength; i++)
        {
            int j = SECURE_RANDOM.nextInt(max);
            sb.append(s.charAt(j));
        }

        return sb.toString();
    }

    /**
     * URLを分解構成します。
     * @param url
     * @return
     */
    public static HashMap
    		getResolvedURL(String url)
    {
    	HashMap result = new HashMap();
    	if (isNullOrNone(url))
    		return result;

    	String comp = url.toUpperCase();
    	if (comp.startsWith("HTTPS://"))
    	{
    		result.put("PROTOCOL", "https://");
    		url = url.substring("HTTPS://".length());
    	}
    	else
    	{
    		result.put("PROTOCOL", "http://");
    		if (comp.startsWith("HTTP://"))
    			url = url.substring("HTTP://".length());
    	}

    	// #以降があるとき("ANCHOR"をdomain・path・queryから切り分ける)
    	int index = url.indexOf("#");
    	if (index != -1)
    	{
    		result.put("ANCHOR", url.substring(index));
    		url = url.substring(0, index);
    	}
    	else
    	{
    		result.put("ANCHOR", "");
    	}

    	// ?以降があるとき("QUERY"をdomain・pathから切り分ける)
    	index = url.indexOf("?");
    	if (index != -1)
    	{
    		result.put("QUERY", url.substring(index));
    		url = url.substring(0, index);
    	}
    	else
    	{
    		result.put("QUERY", "");
    	}

    	// ;以降があるとき("SESSION"をdomain・pathから切り分ける)
    	index = url.indexOf(";");
    	if (index != -1)
    	{
    		result.put("SESSION", url.substring(index));
    		url = url.substring(0, index);
    	}
    	else
    	{
    		result.put("SESSION", "");
    	}

    	index = url.indexOf("/");
    	if (index != -1)
    	{
    		result.put("DOMAIN", url.substring(0, index));
    		result.put("PATH", url.substring(index));
    	}
    	else
    	{
    		result.put("DOMAIN", url);
    		result.put("PATH", "/");
    	}

    	StringBuilder sb = new StringBuilder();
    	sb.append(result.get("PROTOCOL"));
    	sb.append(result.get("DOMAIN"));
    	sb.append(result.get("PATH"));
    	result.put("URI", sb.toString());
    	
    	sb.append(result.get("SESSION"));
    	sb.append(result.get("QUERY"));
    	sb.append(result.get("ANCHOR"));
    	result.put("URL", sb.toString());

    	return result;
    }
    
    /**
     * パスワードをチェックして、エラーメッセージを返します。
     * @param value
     * @param referCodes
     * @return
     */
    public static String
    		checkPassword(String value, String referCodes)
    {
        return checkPassword(value, referCodes, 6, 20);
    }

    /**
     * パスワードをチェックして、エラーメッセージを返します。
     * @param password
     * @param referCodes
     * @param minimumPasswordLength
     * @param maxPasswordLength
     * @return
     */
    public static String
    		checkPassword(String password,
    		                    String referCodes,
    		                    int minimumPasswordLength,
    		                    int maxPasswordLength)
    {
        if (referCodes == null || referCodes.equals(""))
            referCodes = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ#$&()=|-[;:],./{+}";

        StringBuilder sb = new StringBuilder();

        // Validate the password
        if (password.equals(""))
            sb.append("ﾊﾟｽﾜｰﾄﾞが未入力です。<br>");
        else if (password.length() < minimumPasswordLength)
            sb.append("ﾊﾟｽﾜｰﾄﾞは" + minimumPasswordLength + "文字以上でなければなりません。<br>");
        else if (password.length() > maxPasswordLength)
            sb.append("ﾊﾟｽﾜｰﾄﾞは" + maxPasswordLength + "文字以内でなければなりません。<br>");
        else
        {
        	int invalidCharacterCount = 0;
            for (int j = 0; j < password.length(); j++)
            {
                String input = password.substring(j, j + 1);
                if (referCodes.indexOf(input) == -1)
                {
                	sb.append(input);
                	invalidCharacterCount += 1;
                }
            }
            if (invalidCharacterCount != 0)
                sb.append("はﾊﾟｽﾜｰﾄﾞには使用できません。<br>");
        }

        return sb.toString();
    }
    
    /**
     * 文字列から特定の文字を抜き取る。
     * @param srcStr
     * @param param 抜き取る文字
     * @return
     */
    public static String
            removeText(String srcStr, String param)
    {
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < srcStr.length(); n++)
        {
            String source = srcStr.substring(n, n + 1);
            if (param.indexOf(source) == - 1)
                sb.append(source);
        }
        return sb.toString();
    }

    /**
     * HTMLエスケープされた文字列を<br>
     * 元の文字に変換する。
     * @param text
     * @return
     */
    public static String
            convertHTMLText(String text)
    {
        if (text == null)
            return null;

        String s = text;
        // &lt; → <　に変換する。
        s = replace(s, "&lt;", "<");

        // &gt; → >　に変換する。
        s = replace(s, "&gt;", ">");

        // &quot; → "　に変換する。
        s = replace(s, "&quot;", "\"");

        // &amp; → &　に変換する。
        s = replace(s, "&amp;", "&");

        // &copy; → (c)　に変換する。
        s = replace(s, "&copy;", "(c)");

        // &laquo; → <<　に変換する。
        s = replace(s, "&laquo;", "<<");

        // &raquo; → >>　に変換する。
        s = replace(s, "&raquo;", ">>");

        // &reg; → (R)　に変換する。
        s = replace(s, "&reg;", "(R)");

        return s;
    }
    
    /**
     * タグを使用する文字を<br>
     * HTMLエスケープ文字列に変換する。<br>
     * @param text
     * @return
     */
    public static String
            unConvertHTMLText(String text)
    {
        return escape4html(text);
    }

    /**
     * タグ、文字を使用しているHTML文字を<br>
     * タグ無し属性無しのHTML文字にして返す。
     * @param text
     * @return
     */
    public static String
            escape(String text)
    {
    	if (text == null)
    		return null;
    	
    	String s = text;
    	s = replace(s, "<", "");
    	s = replace(s, ">", "");
    	s = replace(s, "\"", "");
    	s = replace(s, "\'", "");
    	return s;
    }
    
    /**
     * タグ、文字を使用しているHTML文字を<br>
     * タグ無し属性有りのHTML文字にして返す。
     * @param text
     * @return
     */
    public static String
    		escape4html(String text)
    {
    	if (text == null)
    		return null;

    	String s = text;
    	s = replace(s, "<", "&lt;");
    	s = replace(s, ">", "&gt;");
    	s = replace(s, "\"", "&quot;");
    	return s;
    }
    
    /**
     * Mapの値をすべてHTMLエスケープして返す。
     * @param params
     * @return
     */
    public static HashMap
    		escape4html(HashMap params)
    {
		Set<Map.Entry> set = params.entrySet();
		for (Map.Entry me : set)
		{
			String key = (String)me.getKey();
			String value = (String)me.getValue();
			params.put(key, escape4html(value));
		}
		
		return params;
    }

    /**
     * テーブル・カラム名をSQL文エスケープします。
     * @param value
     * @return 変換後の文字列
     */
    public static String
    		escape4column(String value)
    {
    	return escape4column(value, "`");
    }
    
    public static String
    		escape4column(String value, String escape)
    {
    	if (value == null)
    		return "";
    	
    	String cols = value;
    	cols = FenvaDorUtil.replace(cols, "'", "");
    	cols = FenvaDorUtil.replace(cols, "%", "");
    	cols = FenvaDorUtil.replace(cols, "\"", "");
    	cols = FenvaDorUtil.replace(cols, "\\", "");
    	cols = FenvaDorUtil.replace(cols, "`", "");
    	cols = FenvaDorUtil.replace(cols, " ", "");
    	cols = FenvaDorUtil.replace(cols, "=", "");
    	cols = FenvaDorUtil.replace(cols, "<", "");
    	cols = FenvaDorUtil.replace(cols, ">", "");
    	cols = FenvaDorUtil.replace(cols, "!", "");

    	int c1 = cols.indexOf(".");
    	if (c1 == -1) return cols;
    	
    	return cols.substring(0, c1 + 1) + escape + cols.substring(c1 + 1) + escape;
    }
    
    /**
     * SQL文エスケープ
     * @param value
     * @return
     */
    public static String
            escape4sql(String value)
    {
    	if (value == null)
    		return "";
    	
    	String val = value;
    	val = FenvaDorUtil.replace(val, "'", "");
    	val = FenvaDorUtil.replace(val, "%", "");
    	val = FenvaDorUtil.replace(val, "\"", "");
    	val = FenvaDorUtil.replace(val, "\\", "");
		
    	return val;
    }
    
    /**
     * SQL文エスケープ
     * @param params
     * @return
     */
    public static HashMap
            escape4sql(HashMap params)
    {
		Set<Map.Entry> set = params.entrySet();
		for (Map.Entry me : set)
		{
			String key = (String)me.getKey();
			String value = (String)me.getValue();
			params.put(key, escape4sql(value));
		}
		
		return params;
    }
    
    /**
     * JavaScriptの文字列リテラルに埋め込むためのエスケープ
     * @param s
     * @return
     */
    public static String 
    		escape4javascript(String s)
    {
		if (s == null)
			return "";
		
		String result = s;

        result = replace(result, "\u0000", "");
        result = replace(result, "\b", "");
        result = replace(result, "\f", "");
        result = replace(result, "\\", "\\\\");
        result = replace(result, "\'", "\\\'");
        result = replace(result, "\"", "\\\"");
        result = replace(result, "\n", "\\n");
        result = replace(result, "\r", "\\r");
        result = replace(result, "\t", "\\t");

        return result;
    }
    
    /**
     * いわゆる、文字列リテラルのエスケープ
     * @param source
     * @return
     */
    public static String
    		escape4java(String source)
    {
    	String escapeStr = source;
    	
    	if (escapeStr == null) return null;

    	// バックスラッシュを先に置き換える
		escapeStr = replace(escapeStr, "\\", "\\\\");
		escapeStr = replace(escapeStr, "\"", "\\\"");

		return escapeStr;
	}

    /**
     * 正規表現のキーワードをエスケープする。（よく使うやつ）
     * @param srcStr
     * @return
     */
    public static String
    		escape4regexp(String srcStr)
    {
    	if (srcStr == null)
    		return null;

    	String escapeStr = srcStr;
    	escapeStr = replace(escapeStr, "\\", "\\\\");
		escapeStr = replace(escapeStr, "$", "\\$");
		escapeStr = replace(escapeStr, "(", "\\(");
		escapeStr = replace(escapeStr, ")", "\\)");
		escapeStr = replace(escapeStr, "[", "\\[");
		escapeStr = replace(escapeStr, "]", "\\]");
		escapeStr = replace(escapeStr, ".", "\\.");
		escapeStr = replace(escapeStr, "+", "\\+");
		escapeStr = replace(escapeStr, "*", "\\*");
		escapeStr = replace(escapeStr, "?", "\\?");
		escapeStr = replace(escapeStr, "^", "\\^");
		escapeStr = replace(escapeStr, "|", "\\|");
		escapeStr = replace(escapeStr, "{", "\\{");
		escapeStr = replace(escapeStr, "}", "\\}");
		
		return escapeStr;
    }
    
    /**
     * 文字列の文字コードを変換する（JSPでのRequest.getParameter()のように）
     * @param source
     * @return
     */
    public static String
    		escape4servlet(String source, String srcEnc, String dstEnc, String defValue)
    		throws Exception
    {
    	if (source == null) return defValue;

		return new String(source.getBytes(srcEnc), dstEnc);
	}

    /**
     * 誕生日のチェックバリデータ
     * エラーがなければtrue。
     * @param year
     * @param month
     * @param date
     * @param buf エラーメッセージの出力先
     * @param br エラーメッセージの区切り
     * @return
     */
    public static boolean
    		birthDateValidator(String year,
    		                         String month,
    		                         String date,
    		                         StringBuilder buf,
    		                         String br)
    {
    	String yearString = "";
    	String monthString = "";
    	String dateString = "";

    	int count = 0;
    	
        // 数値かどうかのチェック
    	// 年数がはいっていない
        if (year == null || year.trim().equals(""))
        {
        	buf.append("年が入力されていません。");
        	buf.append(br);
        	count += 1;
        }
        else
        {
        	yearString = year.trim();
	    	try
	        {
	            int tempInt = Integer.parseInt(yearString);
	            if (tempInt < 1900 || tempInt >= FenvaDorUtil.getValue("$YEAR"))
	            {
		            buf.append("年が範囲外です。");
		            buf.append(br);
		            count += 1;
	            }
	        }
	        catch (Exception nfe)
	        {
	            buf.append("年が数字ではありません。");
	            buf.append(br);
	            count += 1;
	        }
        }
        if (month == null || month.trim().equals(""))
        {
        	buf.append("月が入力されていません。");
        	buf.append(br);
        	count += 1;
        }
        else
        {
        	monthString = month.trim();
            try
            {
                int tempInt = Integer.parseInt(monthString);
                if (tempInt < 0  || tempInt > 12)
                {
	                buf.append("月が範囲外です。");
		            buf.append(br);
	                count += 1;
                }
            }
            catch (Exception nfe)
            {
	            buf.append("月が数字ではありません。");
	            buf.append(br);
                count += 1;
            }
        }
        if (date == null || date.trim().equals(""))
        {
        	buf.append("日が入力されていません。");
        	buf.append(br);
            count += 1;
        }
        else
        {
        	dateString = date.trim();
            try
            {
                int tempInt = Integer.parseInt(dateString);
                if (tempInt < 0  || tempInt > 31)
                {
	                buf.append("日が範囲外です。");
		            buf.append(br);
	                count += 1;
                }
            }
            catch (Exception nfe)
            {
	            buf.append("日が数字ではありません。");
	            buf.append(br);
                count += 1;
            }
        }

        if (count == 0)
        {
            if (!FenvaDorUtil.dateValidator(yearString + "/" + monthString + "/" + dateString, "yyyy/MM/dd"))
            {
	            buf.append("年月日が正しくありません。");
	            buf.append(br);
	            count += 1;
            }
        }

        return count == 0;
	}

    /**
     * 日付バリデータ
     * @param value
     * @param parm
     * @return
     */
    public static boolean
            dateValidator(String value, String parm)
    {
    	// 日付として正しく受け取れるか
    	SimpleDateFormat sdf = (SimpleDateFormat)DateFormat.getDateInstance();
    	sdf.applyPattern(parm);
    	try
        {
            sdf.setLenient(false);
            sdf.parse(value);
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }

    /**
     * 日付バリデータ2(yyyy/MM/dd)
     * @param value
     * @return
     */
    public static boolean
            dateValidator2(String value)
    {
    	try
        {
    		String[] slashs = getStrings(value, "/");

    		int yyyy = Integer.parseInt(slashs[0]);
    		int MM = Integer.parseInt(slashs[1]);
    		int dd = Integer.parseInt(slashs[2]);

    		// 日付として正しく受け取れるか
        	if (yyyy < 1000 || yyyy > 3000
        		|| MM < 1 || MM > 12
        		|| dd < 1 || dd > 31
        		)
        		return false;
        }
        catch (Exception e)
        {
        	return false;
        }
        return true;
    }

    /**
     * URLバリデータ<br>
     * http://、https://から始まっているURLか判定する。
     * @param value
     * @return
     */
    public static boolean
            urlValidator(String value)
    {
        if (isNullOrNone(value))
            return false;
        
        String str = value.toLowerCase();
        if (!str.startsWith("http://") && !str.startsWith("https://"))
            return false;
        
        str = str.substring(str.indexOf("://") + 3);
        int index = str.indexOf("/");
        if (index != - 1)
            str = str.substring(0, index);
        if (str.indexOf(".") < 0)
            return false;
        
        return true;
    }
    
    /**
     * E-mailバリデータ<br>
     * 超適当です。
     * @param value
     * @return
     */
    public static boolean
            emailValidator(String value)
                throws Exception
    {
    	return emailValidator(value, "Shift_JIS");
    }
    
    /**
     * E-mailバリデータ<br>
     * 超適当です。
     * @param value
     * @return
     */
    public static boolean
            emailValidator(String value, String denc)
                throws Exception
    {
        if (value == null)
            return false;

        // 長さと[2バイト文字の数]に不整合があったら、2バイト文字を使っている可能性あり
        if (value.length() != value.getBytes(denc).length)
            return false;
        
        // '@'が無かったり、最初にあったり、2個以上あったりしたら
        if (value.indexOf("@") <= 0
            || value.indexOf("@") != value.lastIndexOf("@"))
        {
            return false;
        }

        // タブがあるかチェック
        if (value.indexOf("\t") != -1)
        	return false;
        
        /*
         * ドメイン部分のチェック（@より後ろ）
         */
		String domain = value.substring(value.indexOf("@") + 1);
		
		if (domain.indexOf(".") == -1)
		    return false;
		
		// [.]が先頭だったら
		if (domain.indexOf(".") == 0)
		    return false;
		
		// [..]が含まれていたら
		if (domain.indexOf("..") != -1)
		    return false;
		
		// [.]が最後だったら
		if (domain.lastIndexOf(".") == domain.length() - 1)
			return false;
		
		// アルファベットで終わってないアドレスはダミー
		if (!hasChars("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ", domain.substring(domain.length() - 1, domain.length())))
			return false;

		// [,]がドメインにあったらおかしい
		if (domain.indexOf(",") != -1)
			return false;

		/*
         * アカウント部分のチェック（@より前）
         */
		
		String account = value.substring(0, value.indexOf("@"));

		// 特殊文字が混じっていないかチェック
		if (account.indexOf("\"") != -1)
			return false;

		if (account.indexOf("<") != -1)
			return false;
		
		if (account.indexOf(">") != -1)
			return false;

		if (account.indexOf(" ") != -1)
			return false;

		if (account.indexOf(",") != -1)
			return false;

		return true;
    }

    /**
     * charsetEmplStringの文字のいずれかが
     * Textに含まれているかどうか、判定する<br>
     * 含まれていれば、true
     * @param Text
     * @param charsetEmplString
     * @return
     */
    public static boolean
            hasChars(String Text, String charsetEmplString)
            throws Exception
    {
        if (Text == null)
            return false;
        
        if (charsetEmplString == null)
            return false;
        
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < charsetEmplString.length(); i++)
            if (Text.indexOf(charsetEmplString.substring(i, i + 1)) != - 1)
                sb.append(charsetEmplString.substring(i, i + 1));
        
        return sb.length() != 0;
    }

    /**
     * textがimplyに含まれる文字だけで
     * 構成しているかどうか判定する。<br>
     * @param text
     * 判定したい文字
     * @param imply
     * 使用可能な文字(nullなら常にtrue)
     * @return boolean
     * 結果(問題なければtrue)
     * @throws Exception
     */
    public static boolean
            txtValidator(String text, String imply)
            throws Exception
    {
        if (text == null)
            return false;
        
        if (imply == null)
            return true;
        
        int j = 0;
        for (int i = 0; i < text.length(); i++)
        {
            char tmp = text.charAt(i);
            for (int k = 0; k < imply.length(); k++)
            {
                if (tmp == imply.charAt(k))
                {
                    j++;
                    break;
                }
            }
        }

        return j == text.length();
    }

    /**
     * 指定した日付の最大値を取得します。
     * @param date
     * @param dateType
     * @return
     * @throws Exception
     */
    public static int
				getDateActualMaximum(String date, int dateType)
				throws Exception
	{
		Calendar temp = Calendar.getInstance();

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
		temp.setTime(simpleDateFormat.parse(date));
		
		return temp.getActualMaximum(dateType);
	}

    /**
     * yyyy/MM/dd HH:mm:ss のうち、時間を切り捨てる。<br>
     * "yyyy/MM/dd"を返す。
     * @param date
     * @return
     */
    public static String
    		getDateTime2Date(String date)
    {
    	if (date == null || date.equals(""))
    		return date;
    	
    	if (date.indexOf(" ") == -1)
    		return date;
    	
    	return date.substring(0, date.indexOf(" "));
    }
    
    /**
     * 日付文字列=>マッピングテーブル書き出し
     * @param date
     * @return
     */
    public static HashMap
    		getDateMappingTable(String date)
    {
    	return getDateMappingTable(date, "");
    }

    /**
     * 日付文字列=>マッピングテーブル書き出し
     * @param date
     * @param type キーの接頭辞
     * @return
     */
    public static HashMap
    		getDateMappingTable(String date, String type)
    {
    	if (date == null)
    		try
    		{
    			date = FenvaDorUtil.format("yyyy/MM/dd HH:mm:ss", new Date());
    		} 
    		catch (Exception e)
    		{}
    	
    	HashMap result = new HashMap();
    	String[] list1, list2;
    	try
        {
    		if (date.indexOf(" ") == -1)
    		{
				list1 = getStrings(date, "/");
				result.put(type + "YEAR", list1[0]);
				result.put(type + "MONTH", list1[1]);
				result.put(type + "DATE", list1[2]);
    		}
    		else
    		{
				list1 = getStrings(date.substring(0, date.indexOf(" ")), "/");
				list2 = getStrings(date.substring(date.indexOf(" ") + 1, date.length()), ":");
				result.put(type + "YEAR", list1[0]);
				result.put(type + "MONTH", list1[1]);
				result.put(type + "DATE", list1[2]);
				result.put(type + "HOUR", list2[0]);
				result.put(type + "MINUTE", list2[1]);
				result.put(type + "SECOND", list2[2]);
    		}
        }
        catch (Exception e)
        {
            // 読み込めなかった分は入れずに返す
        }

        return result;
    }

    /**
     * 日付+レンジ（"+7-14"とか）を指定して<br>
     * 配列に入れて返します。
     * @param startDate 開始日("yyyy/MM/dd"で指定)
     * @param format 日付フォーマット
     * @param range 日付範囲（"+[0-9]*-[0-9]*"のパターンのみ対応）
     * @return 開始日から、生成日範囲分の配列を返す
     */
    public static String[]
            getDates(String startDate, String format, String range)
            throws Exception
    {
    	int start = Integer.parseInt(range.substring(range.indexOf("+") + 1, range.indexOf("-")));
    	int end = Integer.parseInt(range.substring(range.indexOf("-") + 1));
        return getDates(startDate, format, start, end);
    }

    /**
     * 開始日からの相対日数と生成数を指定して<br>
     * 配列に入れて返します。
     * フォーマット中の"Ｅ"は曜日(日本語)に置き換えます。
     * @param date 開始日("yyyy/MM/dd"で指定)
     * @param format 日付フォーマット
     * @param diff 開始日から相対日数
     * @param numOfHope 生成数
     * @return 開始日から、生成日範囲分の配列を返す
     */
    public static String[]
            getDates(String date, String format, int diff, int numOfHope)
            throws Exception
    {
        Calendar temp = Calendar.getInstance();

        if (date != null && !date.equals(""))
            temp.setTimeInMillis(getDateTime(date, "yyyy/MM/dd"));

        // 開始日から相対日数を調べる
        temp.add(Calendar.DATE, diff);

        String[] result = new String[numOfHope];
		for (int i = 0; i < numOfHope; i++)
		{
			result[i] = format(format, temp.getTime());
			if (format.indexOf("\uff25") != -1)
				result[i] = replace(result[i], "\uff25", getWeekFromString(format("yyyy/MM/dd", temp.getTime()), "jp"));
			temp.add(Calendar.DATE, 1);
		}

        return result;
    }
    
    public static String
	    	addCalendar(String date, String format, int field, int amount)
	{
		if (isNullOrNone(date))
			return "";
		
		try
		{
			Calendar temp = Calendar.getInstance();
			temp.setTimeInMillis(getDateTime(date, format));
			temp.add(field, amount);
			return format(format, temp.getTime());
		}
		catch (Exception e)
		{
		}
		return "";
	}

    /**
     * typeに従って、指定月の日付を生成する。
     * @param baseDate "yyyy/MM"
     * @param type "endofmonth"、"e[日]d"、"[?][第n][曜日]"
     * @return
     * @throws Exception
     */
    public static String
            getDateFromType(String baseDate, String type)
            throws Exception
    {
    	if (baseDate == null || baseDate.equals(""))
    		baseDate = FenvaDorUtil.format("yyyy/MM", new java.util.Date());

    	if (type == null)
    		type = "";

    	if (type.equals("endofmonth"))
    	{
			String date = String.valueOf(getDateActualMaximum(baseDate + "/01", Calendar.DATE));
			if (date.length() == 1)
				date = "0" + date;

			return baseDate + "/" + date;
    	}
    	else if (type.startsWith("e") && type.endsWith("d") && !type.endsWith("wed"))
    	{
        	int end = getDateActualMaximum(baseDate + "/01", Calendar.DATE);
        	String date = type.substring(1, type.length() - 1);
        	if (Integer.parseInt(date) > end)
        		date = String.valueOf(end);
			if (date.length() == 1)
				date = "0" + date;

			return baseDate + "/" + date;
    	}
    	else if (!type.equals(""))
    	{
    		String y = String.valueOf(type.charAt(1));
    		int numOfWeek = Integer.parseInt(y) - 1;
    		
    		// 指定のyyyy/MMの01日の曜日位置
    		int pos = week2int(getWeekFromString(baseDate + "/01").toLowerCase());
    		// 最初の指定曜日までの日数
    		int startDate = week2int(type.substring(2)) - pos;
    		startDate = (startDate < 0)? startDate + 7: startDate;
    		
			String date = String.valueOf(numOfWeek * 7 + 1 + startDate);
			if (date.length() == 1)
				date = "0" + date;

			return baseDate + "/" + date;
    	}
		return null;
	
    }

    /**
     * sun,mon,tue,wed,thu,fri,satから数値に<br>
     * positionを意味する0～6の整数を返す<br>
     * @param weekStr
     * @return
     */
    public static int
            week2int(String weekStr)
    {
    	if (weekStr == null)
    		return -1;
    	
        weekStr = weekStr.toLowerCase();
        if (weekStr.equals("sun"))
            return 0;
        if (weekStr.equals("mon"))
            return 1;
        if (weekStr.equals("tue"))
            return 2;
        if (weekStr.equals("wed"))
            return 3;
        if (weekStr.equals("thu"))
            return 4;
        if (weekStr.equals("fri"))
            return 5;
        if (weekStr.equals("sat"))
            return 6;
        return -1;
    }
    
    /**
     * 指定した日付の⇒「曜日」を取得する。
     * @param date
     * @return
     * @throws Exception
     */
    public static String
    		getWeekFromString(String date)
			throws Exception
	{
    	return getWeekFromString(date, "en");
    }

    /**
     * 指定した日付の⇒「曜日」を取得する。
     * @param date
     * @param petName 「曜日」の呼び方を指定
     * @return
     * @throws Exception
     */
    public static String
    		getWeekFromString(String date, String petName)
			throws Exception
	{
		Calendar temp = Calendar.getInstance();

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
        temp.setTime(simpleDateFormat.parse(date));

        int w = temp.get(Calendar.DAY_OF_WEEK);
        
        // 呼び名
        petName = (petName == null)? "en": petName.toLowerCase();

        String result = "";
        if (petName.equals("$"))
        {
        	result = String.valueOf(w);
        }
        else if (petName.equals("jp"))
        {
        	switch(w)
	        {
		        case Calendar.SUNDAY:
		            result = "日";
		            break;
				
				case Calendar.MONDAY:
					result = "月";
					break;
				
				case Calendar.TUESDAY:
					result = "火";
					break;
				
				case Calendar.WEDNESDAY:
					result = "水";
					break;
				
				case Calendar.THURSDAY:
					result = "木";
					break;
				
				case Calendar.FRIDAY:
					result = "金";
					break;
	
				case Calendar.SATURDAY:
					result = "土";
					break;
	            
	        }
        }
        else
        {
			switch(w)
			{
		        case Calendar.SUNDAY:
		            result = "Sun";
		            break;
				
				case Calendar.MONDAY:
					result = "Mon";
					break;
				
				case Calendar.TUESDAY:
					result = "Tue";
					break;
				
				case Calendar.WEDNESDAY:
					result = "Wed";
					break;
				
				case Calendar.THURSDAY:
					result = "Thu";
					break;
				
				case Calendar.FRIDAY:
					result = "Fri";
					break;
		
				case Calendar.SATURDAY:
					result = "Sat";
					break;
			}
        }
		return result;
	}

    /**
     * 日本の祝日です。<br>
     * 祝日と、月曜日の振替休日、祝日に挟まれた日を休日と判定します。<br>
     * 規定外の祝日(選挙日などで指定された日）
     * は含まれておりませんのでご注意ください。
     * @param year
     * @param month
     * @param date
     * @param day 曜日(0-6 日～土)
     * @return
     */
    public static boolean
    		isHoliday(int year, int month, int date, int day)
    		throws Exception
    {
    	return isHoliday(year, month, date, day, true);
    }


    /**
     * 日本の祝日です。<br>
     * 祝日と、月曜日の振替休日、祝日に挟まれた日を休日と判定します。<br>
     * 規定外の祝日(選挙日などで指定された日）
     * は含まれておりませんのでご注意ください。<br>
     * @param year 2005
     * @param month 1
     * @param date 31
     * @param day
     * 曜日を表すdayは 日～土(0-6)になります。
     * @param opt_continued 前後の日が祝日かどうかの判定をするか
     * @return
     */
    public static boolean
    		isHoliday(int year, int month, int date, int day, boolean opt_continued)
    		throws Exception
    {
		// 1.単独(月+日)
		if (month == 1 && date == 1) return true; // 元旦
		if (month == 2 && date == 11) return true; // 建国記念日
		if (month == 4 && date == 29) return true; // 昭和の日
		if (month == 5 && date == 3) return true; // 憲法記念日
		if (month == 5 && date == 4) return true; // みどりの日
		if (month == 5 && date == 5) return true; // こどもの日
		if (month == 11 && date == 3) return true; // 文化の日
		if (month == 11 && date == 23) return true; // 勤労感謝の日
		if (month == 12 && date == 23) return true; // 天皇誕生日

		// 2.第n月曜日の祝日
		if (day == 1) // 月曜の時
		{
			if (month == 1 && (date - 1) / 7 == 1) return true; // 成人の日
			if (month == 7 && (date - 1) / 7 == 2) return true; // 海の日
			if (month == 9 && (date - 1) / 7 == 2) return true; // 敬老の日
			if (month == 10 && (date - 1) / 7 == 1) return true; // 体育の日

			// それ以外の月曜の時は、前日（日曜）が祝日なら振替休日
			if (isHoliday(year, month, date - 1, 0, false)) return true;
		}

		// 3.変動日祝日
		// 春分の日
		if (month == 3)
		{
			if (year < 1992)
			{
				if (year % 4 == 0)
				{
					if (date == 20) return true;
				}
				else if (date == 21) return true;
			}
			else if (year < 2024)
			{
				if (year / 2 % 2 == 0)
				{
					if (date == 20) return true;
				}
				else if (date == 21) return true;
			}
			else if (year < 2056)
			{
				if (year % 4 == 3)
				{
					if (date == 21) return true;
				}
				else if (date == 20) return true;
			}
			else if (year == 2092 || year == 2096)
			{
				if (date == 19) return true;
			}
			else
			{
				if (date == 20) return true;
			}
		}
		// 秋分の日
		else if (month == 9)
		{
			if (year < 2012)
			{
				if (date == 23) return true;
			}
			else if (year < 2044)
			{
				if (year % 4 == 0)
				{
					if (date == 22) return true;
				}
				else if (date == 23) return true;
			}
			else if (year < 2076)
			{
				if (year / 2 % 2 == 0)
				{
					if (date == 22) return true;
				}
				else if (date == 23) return true;
			}
			else
			{
				if (year % 4 == 3)
				{
					if (date == 23) return true;
				}
				else if (date == 22) return true;
			}
		}

		// 4.個別指定の休日
		if (year == 2008 && month == 5 && date == 6) return true;
		if (year == 2014 && month == 5 && date == 6) return true;
		if (year == 2009 && month == 5 && date == 6) return true;
		if (year == 2015 && month == 5 && date == 6) return true;


		// 前後の日が祝日なら休日
		if (opt_continued == true)
		{
    		if (isHoliday(year, month, date + 1, (day + 1) % 7, false) == true
    				&& isHoliday(year, month, date - 1, (day - 1 + 7) % 7, false) == true
    				)
	    		return true;
		}
    	
    	return false;
    }
    
    /**
     * 文字列配列にhasが含まれているか？
     * @param params
     * @param has
     * @return
     */
    public static boolean
				isHit(String[] params, String has)
	{
    	if (params == null)
    		return false;

    	for (int i = 0; i < params.length; i++)
		{
			String param = params[i];

			// null要素は無視する
			if (param == null) continue;

			if (param.equals(has) == true)
				return true;
		}

		return false;
	}

    /**
     * hasがいずれかの範囲[lefts[i], rights[i])に含まれているか？
     * @param lefts
     * @param rights
     * @param has
     * @return
     */
    public static boolean
    		isHit(long[] lefts, long[] rights, long has)
    {
		for (int i = 0; i < lefts.length; i++)
		{
			if (lefts[i] <= has && has < rights[i])
				return true;
		}
		
		return false;
	}

    /**
     * valueがいずれかの範囲[lefts[i], rights[i])に含まれているか？
     * @param lefts
     * @param rights
     * @param value
     * @return
     */
    public static boolean
    		isHit(int[] lefts, int[] rights, int value)
    {
		for (int i = 0; i < lefts.length; i++)
		{
			if (lefts[i] <= value && value < rights[i])
				return true;
		}
		
		return false;
	}

    /**
     * 文字列配列のどれかの要素と
     * textがEndsWithの関係にあるなら＝true<br>
     * @param values
     * @param text
     * @param child trueなら要素がtextで終わるか、falseならtextが要素で終わるか
     * @return
     */
    public static boolean
    		endsWith(String[] values, String text, boolean child)
    {
    	if (values == null || text == null)
    		return false;

    	for (int i = 0; i < values.length; i++)
    	{
    		if (child == true)
    		{
    			String val = values[i];
    			if (val == null)
    				continue;
    			if (val.endsWith(text))
    				return true;
    		}
    		else
    		{
    			if (text.endsWith(values[i]))
    				return true;
    		}
    	}
    	
    	return false;
    }

    /**
     * 文字列を日付型（ミリ秒）に変換して返します。
     * $NOWを指定した場合は現在時刻を返します。
     * @param date
     * @param fmt
     * @param locale
     * @return
     * @throws Exception
     */
    public static long 
    		getDateTime(String date, String fmt, Locale locale)
    		throws Exception
    {
    	if (date.equals("$NOW"))
    		return new Date().getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(fmt, locale);
        return simpleDateFormat.parse(date).getTime();
    }

    /**
     * 文字列を日付型（ミリ秒）に変換して返します。
     * 時刻指定文字列が指定文字列と一致しない場合は、
     * もうひとつのロケールで再度解析を試みます。
     * $NOWを指定した場合は現在時刻を返します。
     * @param date
     * @param fmt
     * @return
     * @throws Exception
     */
    public static long 
    		getDateTime(String date, String fmt)
    		throws Exception
    {
    	if (date.equals("$NOW"))
    		return new Date().getTime();

    	SimpleDateFormat sdf = (SimpleDateFormat)DateFormat.getDateInstance();
    	sdf.applyPattern(fmt);
    	try
    	{
	        return sdf.parse(date).getTime();
    	}
    	catch (Exception e)
    	{
    		// 別のロケールで解析しなおす
    		if (Locale.getDefault().equals(Locale.US))
    			return getDateTime(date, fmt, Locale.JAPAN);
    		else
    			return getDateTime(date, fmt, Locale.US);
    	}
    }

    /**
     * 日付型（ミリ秒）を文字列に変換して返します。
     * 変換できない場合はplaceをそのまま返します。
     * @param place
     * @param date
     * @return
     */
    public static String 
    		format(String place, Object date)
    {
    	try
    	{
    		return new SimpleDateFormat(place).format(date);
    	}
    	catch (Exception e)
    	{
    		return place;
    	}
    }
    
    /**
     * text=targetsのいずれかと完全一致なら、to。
     * そうじゃないなら、textを返す。
     * null系
     * @param text
     * @param targets
     * @param to
     * @return
     */
    public static String
    		replaceIfTxts(String text, String[] targets, String to)
    {
    	if (text == null && targets == null)
    		return to;
    	
    	if (text != null && targets == null)
    		return text;
    	
    	for (int i = 0; i < targets.length; i++)
    	{
    		text = replaceIfTxt(text, targets[i], to);
    	}
    	return text;
    }

    /**
     * text=targetと完全一致なら、to。
     * そうじゃないなら、textを返す。
     * null系
     * @param text
     * @param target
     * @param to
     * @return
     */
    public static String
    		replaceIfTxt(String text, String target, String to)
    {
    	if (text == null && target == null)
    		return to;
    	
    	if (text == null && target != null)
    		return text;
    	
    	if (text != null && target == null)
    		return text;
    	
    	if (text.equals(target))
    		return to;
    	
    	return text;
    }

    /**
     * 時刻を時間に変換します。
     * @param clockTime
     * @return
     * @throws Exception
     */
    public static String
    		getClockTime(String clockTime)
    		throws Exception
    {
    	if (clockTime == null || clockTime.equals(""))
    		return "0:00";
    	
    	String time = "0:00";
    	if (clockTime.length() == 1)
    		time = "0:0" + clockTime;
    	else if (clockTime.length() == 2)
    		time = "0:" + clockTime;
    	else
    		time = clockTime.substring(0, clockTime.length() - 2)
    				+ ":"
    				+ clockTime.substring(clockTime.length() - 2)
    			;
    	return time;
    }
    
    /**
     * 整数を3ケタカンマ区切りの金額表示にして返します。
     * @param value
     * @return
     */
	  public static String
				getMoneyString(int value)
		{
			return getMoneyString(String.valueOf(value));
		}

	  /**
	   * 整数を3ケタカンマ区切りの金額表示にして返します。
	   * @param value
	   * @return
	   */
	  public static String
	  			getMoneyString(String value)
	  {
			StringBuilder sb = new StringBuilder();
			
			int i = value.length() - 1;
			for (int k = 0; i >= 0; i--, k++)
			{
				if (k == 3 && value.charAt(i) != '-')
				{
					sb.insert(0, ",");
					k = 0;
				}
				sb.insert(0, String.valueOf(value.charAt(i)));
			}
			if (sb.length() != 0 && sb.charAt(0) == ',')
				sb = sb.deleteCharAt(0);
	
			return sb.toString();
	    }
	  
	    /**
	     * Fileクラスのデバッグ用出力文字列を作成します。
	     * @param file
	     * @param separator
	     * @return
	     */
	    public static String
				getDebugText(File file, String separator)
		{
	    	StringBuilder sb = new StringBuilder();
			
			sb.append("File.getName() = " + file.getName());
			sb.append(separator);

			sb.append("File.isDirectory() " + file.isDirectory());
			sb.append(separator);
	
			sb.append("File.isFile() " + file.isFile());
			sb.append(separator);
	
			sb.append("File.length() " + file.length());
			sb.append(separator);
	
			sb.append("File.lastModified() " + FenvaDorUtil.format("yyyy/MM/dd HH:mm:ss", new Date(file.lastModified())));
			sb.append(separator);
	
			return sb.toString();
		}
	  
	    /**
	     * Mapクラスのデバッグ用出力文字列を作成します。
	     * @param obj
	     * @param separator
	     * @return
	     */
	    public static String
				getDebugText(Hashtable obj, String separator)
		{
	    	return getDebugText((Map)obj, separator);
		}

	    /**
	     * Mapクラスのデバッグ用出力文字列を作成します。
	     * @param obj
	     * @param separator
	     * @return
	     */
	    public static String
				getDebugText(HashMap obj, String separator)
		{
	    	return getDebugText((Map)obj, separator);
		}

	    /**
	     * Mapクラスのデバッグ用出力文字列を作成します。
	     * @param obj
	     * @param separator
	     * @return
	     */
	    public static String
				getDebugText(Map obj, String separator)
		{
	    	StringBuilder sb = new StringBuilder();
	
	    	Set<Map.Entry> mes = obj.entrySet(); 
	    	for (Map.Entry me : mes)
	    	{
	    		if (sb.length() != 0)
	    			sb.append(separator);
	    		
	    		Object key = me.getKey();
	    		Object value = me.getValue();
	    		if (value instanceof ArrayList)
	    		{
	        		sb.append(key + " = {" + getDebugText((ArrayList)value, ", ") + "}");
	    		}
	    		else
	    		{
	        		sb.append(key + " = " + value);
	    		}
	    	}
	    	return sb.toString();
		}
	    
	    /**
	     * ArrayListクラスのデバッグ用出力文字列を作成します。
	     * @param obj
	     * @param separator
	     * @return
	     */
	    public static String
				getDebugText(ArrayList obj, String separator)
		{
	    	return getDebugText((List)obj, separator);
		}

	    /**
	     * Listクラスのデバッグ用出力文字列を作成します。
	     * @param obj
	     * @param separator
	     * @return
	     */
	    public static String
				getDebugText(List obj, String separator)
		{
	    	StringBuilder sb = new StringBuilder();
	    	for (int i = 0; i < obj.size(); i++)
	    	{
	    		Object value = obj.get(i);
	    		
	    		if (sb.length() != 0)
	    			sb.append(separator);
	
	    		if (value instanceof String[])
	    		{
	    			String[] words = (String[])value;
	    			for (int j = 0; j < words.length; j++)
	    				sb.append("[" + words[j] + "]");
	    		}
	    		else
	    		{
		    		sb.append(value);
	    		}
	    	}
	    	
	    	return sb.toString();
		}
	    
	    /**
	     * 文字列配列のデバッグ用出力文字列を作成します。
	     * @param obj
	     * @param separator
	     * @return
	     */
	    public static String
				getDebugText(String[] obj, String separator)
		{
	
	    	StringBuilder sb = new StringBuilder();
	    	for (int i = 0; i < obj.length; i++)
	    	{
	    		if (sb.length() != 0)
	    			sb.append(separator);
	    		sb.append(obj[i]);
	    	}
	    	
	    	return sb.toString();
		}
	    
	    /**
	     * 整数配列のデバッグ用出力文字列を作成します。
	     * @param obj
	     * @param separator
	     * @return
	     */
	    public static String
				getDebugText(int[] obj, String separator)
		{
	
	    	StringBuilder sb = new StringBuilder();
	    	for (int i = 0; i < obj.length; i++)
	    	{
	    		if (sb.length() != 0)
	    			sb.append(separator);
	    		sb.append(obj[i]);
	    	}
	    	
	    	return sb.toString();
		}

	/**
	 * nullまたは空の配列かを判定する
	 * @param data
	 * @return
	 */
	public static boolean
			isNullOrNone(String[] data)
	{
		try
		{
			return data.length == 0;
		}
		catch (NullPointerException e)
		{
			return true;
		}
	}

    /**
     * nullまたは空の文字列かを判定する
     */
    public static boolean
    		isNullOrNone(String value)
    {
    	try
    	{
    		return value.length() == 0;
    	}
    	catch (NullPointerException e)
    	{
    		return true;
    	}
    }


	/**
	 * リストの差分を表示します。<br>
	 * 一つリストの中身が、二つ目のリストに含まれているか、<br>
	 * その逆をチェックします。
	 * @throws Exception
	 */
	public static void 
			printDiff(String[] list1, String[] list2)
			throws Exception
	{
		System.out.println("リストチェック「最初の配列が、二番目の配列に一致するかをチェックします」");
		for (int i = 0; i < list1.length; i++)
		{
			if (isHit(list2, list1[i]) == false)
			{
				System.out.println("1[" + list1[i] + "]がヒットしませんでした。");
			}
		}
		System.out.println("リストチェック「二番目の配列が、最初の配列に一致するかをチェックします」");
		for (int i = 0; i < list2.length; i++)
		{
			if (isHit(list1, list2[i]) == false)
			{
				System.out.println("2[" + list2[i] + "]がヒットしませんでした。");
			}
		}
	}


	/**
	 * 日付間の差分(date2 - date1)を取得します。
	 * ミリ秒や秒の切り捨てがあるので、注意してください。
	 * 単位を指定します。
	 * _YEAR=1
	 * _MONTH=2
	 * _DATE=5
	 * _HOUR=10
	 * _HOUR_OF_DAY=11(日単位になります)
	 * _MINUTE=12
	 * _SECOND=13
	 * それ以外はミリ秒
	 * @param date1 "yyyy/MM/dd"
	 * @param date2 "yyyy/MM/dd HH:mm:ss"とか
	 * @param unit
	 * @return
	 * @throws Exception
	 */
	public static long
			getDiff(String date1, String date2, int unit)
			throws Exception
	{
		if (date2 == null)
			date2 = FenvaDorUtil.format("yyyy/MM/dd HH:mm:ss", new Date());
		if (date1 == null)
			date1 = FenvaDorUtil.format("yyyy/MM/dd HH:mm:ss", new Date());

		long difference = 0;
		long min1, min2;
		switch(unit)
		{
			case Calendar.YEAR:
			case Calendar.MONTH:
				HashMap map2 = getDateMappingTable(date2);
				HashMap map1 = getDateMappingTable(date1);
				min1 = Integer.parseInt((String)map2.get("YEAR"));
				min2 = Integer.parseInt((String)map1.get("YEAR"));
				if (unit != Calendar.YEAR)
				{
					min1 = min1 * 12 + Integer.parseInt((String)map2.get("MONTH"));
					min2 = min2 * 12 + Integer.parseInt((String)map1.get("MONTH"));
				}
				return min1 - min2;

			default:
				// 日付判定
				min1 = (date2.indexOf(" ") == -1)? FenvaDorUtil.getDateTime(date2, "yyyy/MM/dd"):
												   FenvaDorUtil.getDateTime(date2, "yyyy/MM/dd HH:mm:ss");
				min2 = (date1.indexOf(" ") == -1)? FenvaDorUtil.getDateTime(date1, "yyyy/MM/dd"):
												   FenvaDorUtil.getDateTime(date1, "yyyy/MM/dd HH:mm:ss");
				difference = min1 - min2;
				switch(unit)
				{
					case Calendar.DATE:
					case Calendar.HOUR_OF_DAY:
						difference = difference / 24;
					case Calendar.HOUR:
						difference = difference / 60;
					case Calendar.MINUTE:
						difference = difference / 60;
					case Calendar.SECOND:
						difference = difference / 1000;
						break;
				}
				break;
		}
		
		
		return difference;
	}
	
    /**
     * 対象数値から割った時の<br>
     * 百分率を算出する。
     * @param value
     * @param baseValue
     * @param digit
     * @param error
     * @return
     */
    public static String
    		getDiversionRate(String value,
    			 					 String baseValue,
    			 					 int digit,
    			 					 String error)
    {
        try
        {
            // 割る数が無効なら、errorを返す
            if (baseValue.equals("") || baseValue.equals("-") || baseValue.equals("0"))
                return error;

            long a = Long.parseLong(value);
            long b = Long.parseLong(baseValue);
            
            return getDiversionRate(a, b, digit, error);
        }
        catch (Exception e)
        {
            return error;
        }
    }
	
    /**
     * 対象数値から割った時の<br>
     * 百分率を算出する。
     * @param value
     * @param baseValue
     * @param digit 小数点以下の桁数
     * @param error 割り算エラーの時
     * @return
     */
    public static String
    		getDiversionRate(long value,
    				                   long baseValue,
    				                   int digit,
    				                   String error)
    {
        double a = ((double)value) * 100d;
        double b = digit;
        try
        {
        	// 小数点以下digit桁分を整数部に含めて計算
            double c = (a * Math.pow(10, b)) / ((double)baseValue);
            
            // それより下の桁は切り捨て
            StringBuilder result = new StringBuilder( "" + (int)c );
            if (digit > 0)
            {
	            int sign = (result.charAt(0) == '-') ? 1 : 0;
	            while (result.length() - sign < digit)
	            	result.insert(sign, "0");
	            int offset = result.length() - digit;
	            if (offset == sign)
	            	result.insert(offset, "0.");
	            else
	            	result.insert(offset, ".");
	            
            }
            return result.toString();
        } 
        catch(Exception e)
        {
            return error;
        }
    }

    /**
     * 対象数値から対象数値で割った時の<br>
     * 百分率を算出する。
     * @param value
     * @param baseValue
     * @param digit
     * @return
     */
    public static String
    		getDiversionRate(String value, String baseValue, int digit)
    {
        return getDiversionRate(value, baseValue, digit, "N/A");
    }
    
    /**
     * 文字列からhtmlタグの要素を除いた文字列にして返します。
     * ※改行は除去し、&nbsp;は半角スペースにします。
     * ※scriptとstyleの中身、コメントは除去します。
     * ※エスケープされている文字は、エスケープしたまま返します。（&lt;table&gt; → &lt;table&gt;）
     * @param html
     * @return
     * @throws Exception
     */
    public static String
    		getNonTagHTML(String html)
    		throws Exception
    {
        if (html.indexOf("<") == - 1)
            return html;

        int length = html.length();
        String upper = html.toUpperCase();
        
        // HTMLから余計なタグを取り除く
        StringBuilder sb = new StringBuilder();
        boolean inComment = false; // 閉じていないコメントの中
        boolean inTag = false;
        int tagStart = 0;
        int script = 0;
        int textStart = 0;
        int style = 0;
        String tag;
        for (int i = 0; i < length; i++)
        {
            if (html.charAt(i) == '<')
            {
		        if (inComment == false)
		        {
		            if (length > i + 7)
		            {
			            if (upper.charAt(i + 1) == '/'
			                && upper.charAt(i + 2) == 'S'
			                && upper.charAt(i + 3) == 'C'
			                && upper.charAt(i + 4) == 'R'
			                && upper.charAt(i + 5) == 'I'
			                && upper.charAt(i + 6) == 'P'
			                && upper.charAt(i + 7) == 'T'
			                )
			            {
			                textStart = i;
			                script = 0;
			            }
			            else if (length > i + 6
			                && upper.charAt(i + 1) == 'S'
			                && upper.charAt(i + 2) == 'C'
			                && upper.charAt(i + 3) == 'R'
			                && upper.charAt(i + 4) == 'I'
			                && upper.charAt(i + 5) == 'P'
			                && upper.charAt(i + 6) == 'T'
			                )
			            {
			                script = 1;
			            }
		            }
		            if (length > i + 6)
		            {
			            if (upper.charAt(i + 1) == '/'
			                && upper.charAt(i + 2) == 'S'
			                && upper.charAt(i + 3) == 'T'
			                && upper.charAt(i + 4) == 'Y'
			                && upper.charAt(i + 5) == 'L'
			                && upper.charAt(i + 6) == 'E'
			                )
			            {
			                textStart = i;
			                style = 0;
			            }
			            else if (length > i + 5
			                && upper.charAt(i + 1) == 'S'
			                && upper.charAt(i + 2) == 'T'
			                && upper.charAt(i + 3) == 'Y'
			                && upper.charAt(i + 4) == 'L'
			                && upper.charAt(i + 5) == 'E'
			                )
			            {
			                style = 1;
			            }
		            }

		            // 直前のタグから今のタグまでのテキスト
		            tag = html.substring(textStart, i);
		            tag = replace(tag, "\r", "");
		            tag = replace(tag, "\n", "");
		            tag = replace(tag, "&nbsp;", " ");
		            tag = tag.trim();
		            
		            if (tag.indexOf("<!--") != 0)
		            {
			            if (!tag.equals("") && script == 0 && style == 0)
			            	sb.append(tag);
			            tagStart = i;
			            inTag = true;
		            }
		        }
        	}
		    else if (html.charAt(i) == '>' && inTag)
		    {
	        	tag = html.substring(tagStart, i);
            	if (!tag.equals("") && script == 0)
                {
	                // コメント <!-- text -->
	                if (tag.indexOf("<!--") == 0)
	                {
	                	// 閉じていないコメントは、閉じるまで読み飛ばす
	                	if (tag.lastIndexOf("--") != tag.length() - 2)
	                	{
	                		inComment = true;
	                		continue;
	                	}
	                	inComment = false;
	                }
	                textStart = i + 1;
	            }
            	inTag = false;
	        } 
	    }
        return sb.toString();
    }

    /**
     * コメントに変換する。
     * @param strings
     * @return
     */
    public static String
    		getHTMLComment(String strings)
    {
    	return "<!-- " + strings + " -->";
    }

    /**
     * hiddenタグを取得します。
     * @param map
     * @param key
     * @param param
     * @return
     * @throws Exception
     */
    public static String
    		getHiddenTag(HashMap map, String key, String param)
    		throws Exception
    {
    	StringBuilder sb = new StringBuilder();
    	if (map.get(param) != null)
    		sb.append(getHiddenTag(key, (String)map.get(param)));
    	return sb.toString();
    }

    public static String
			getHiddenTag(HashMap map, String param)
			throws Exception
	{
    	return getHiddenTag(map, param, param);
	}

    public static String
			getHiddenTag(String key, String param)
	{
    	return getHiddenTag(key, param, false);
	}
    /**
     * 指定のキー名(実は変数名)、値に対応したhiddenタグを生成します。
     * @param key
     * @param param
     * @return 生成した<input type="hidden">タグ
     */
    public static String
			getHiddenTag(String key, String param, boolean isEscapeHTML)
	{
    	StringBuilder sb = new StringBuilder();
        if (param != null)
        {
            sb.append("<input type=\"hidden\" name=\"");
            sb.append(key);
            sb.append("\" value=\"");

            if (isEscapeHTML)
            	sb.append(FenvaDorUtil.escape4html(param));
            else
            	sb.append(param);
            
            sb.append("\" />");
        }
		return sb.toString();
	}

    /**
     * 指定のキー名、値に対応したhiddenタグを生成します。
     * @param ht 変数名->値の対応表
     * @return 生成した<input type="hidden">タグ
     */
    public static String
			getHiddenTags(HashMap ht)
	{
    	return getHiddenTags(ht, false);
	}
    
    /**
     * 指定のキー名（実は変数名）、値に対応したhiddenタグを生成します。
     * @param ht 変数名->値の対応表
     * @param isEscapeHTML HTMLでエスケープするか
     * @return 生成した<input type="hidden">タグ
     */
    public static String
			getHiddenTags(HashMap ht, boolean isEscapeHTML)
	{
    	StringBuilder sb = new StringBuilder();
    	Object value;
    	Set<Map.Entry> mes = ht.entrySet(); 
    	for (Map.Entry me : mes)
    	{
    		value = me.getValue();
    		if (value instanceof String[])
    		{
    			String[] values = (String[])value;
    			for (int i = 0; i < values.length; i++)
    				sb.append(getHiddenTag((String)me.getKey(), values[i], isEscapeHTML));
    		}
    		else
    		{
    			sb.append(getHiddenTag((String)me.getKey(), (String)me.getValue(), isEscapeHTML));
    		}
    	}
		return sb.toString();
	}    

    /**
     * iAppliかどうか判定します
     * @param agent
     * @return
     */
    public static boolean
			isIAppli(String agent)
    {
    	if (agent == null) return false;
    	
    	if (agent.indexOf("DoCoMo/") == 0) // docomo
		{
    		try
    		{
				if (agent.startsWith("DoCoMo/1.0/"))
				{
					String[] secs = getStrings(agent, "/");
					if (secs[4].equals("TJ") == false)
						return false;
				}
				else
				{
					int start = agent.lastIndexOf(";");
					int end = agent.lastIndexOf(")");
					String code = agent.substring(start + 1, end);
					if (code.equals("TJ") == false)
						return false;
				}
				return true;
    		}
    		catch (Exception e)
    		{
    			// とりあえず、iアプリじゃない
    		}
		}
		else if (agent.indexOf("Vodafone") == 0
	    		  || agent.indexOf("J-PHONE") == 0
	    		  || agent.indexOf("SoftBank") == 0
	    		  || agent.indexOf("MOT-") == 0
	    		)
		{
			int p = agent.indexOf("Java/");
			if (p == -1)
				return false;
			
			return true;
		}

    	return false;
    }
    
    /**
     * IPアドレスを数値に変換
     * @param ip
     * @return
     */
    public static long
            ip2long(String ip)
            throws Exception
	{
    	String[] pars = FenvaDorUtil.getStrings(ip, ".");
    	
    	long[] lng = new long[4];
		for (int i = 0; i < pars.length; i++)
		{
			lng[i] = Long.parseLong(pars[i]);
		}
		
		return lng[0] << 24 | lng[1] << 16 | lng[2] << 8 | lng[3];
	}

    /**
     * IPアドレスとプレフィックス長から、範囲の終端(含まない)の数値に変換
     * @param ip
     * @param range
     * @return
     */
    public static long
            ip2long(String ip, String range)
            throws Exception
	{
    	return ip2long(ip, Integer.parseInt(range));
	}

    /**
     * IPアドレスとプレフィックス長から、範囲の終端(含まない)の数値に変換
     * @param ip
     * @param range
     * @return
     */
    public static long
            ip2long(String ip, int range)
            throws Exception
	{
    	String[] pars = FenvaDorUtil.getStrings(ip, ".");
    	
    	long[] lng = new long[4];
		for (int i = 0; i < pars.length; i++)
		{
			lng[i] = Long.parseLong(pars[i]);
		}
		
		return (lng[0] << 24 | lng[1] << 16 | lng[2] << 8 | lng[3])
				+ Math.round(Math.pow(2, 32 - range));
	}

	/**
	 * IPレンジ判定
	 * @param usingIPs
	 * @param remoteAddr
	 * @return レンジ内ならtrue
	 * @throws Exception
	 */
	public static boolean
			isIPHit(String[] usingIPs, String remoteAddr)
			throws Exception
	{
		long[] lefts = new long[usingIPs.length];
		long[] rights = new long[usingIPs.length];
		for (int i = 0; i < usingIPs.length; i++)
		{
			if (usingIPs[i].indexOf("/") == -1)
			{
				lefts[i] = ip2long(usingIPs[i]);
				rights[i] = ip2long(usingIPs[i], "32");
			}
			else
			{
				String usingIP = usingIPs[i].substring(0, usingIPs[i].indexOf("/"));
				String usingRange = usingIPs[i].substring(usingIPs[i].indexOf("/") + 1);
				lefts[i] = ip2long(usingIP);
				rights[i] = ip2long(usingIP, usingRange);
			}
		}
		long remote = ip2long(remoteAddr);
		
		return isHit(lefts, rights, remote);
	}

	/**
	 * 指定した単位の倍数に四捨五入します。
	 * @param value
	 * @param place 単位の番号
	 * @return
	 */
	public static int
			round(int value, int place)
	{
		return round(value, place, new int[]{50, 100, 200, 250, 500, 1000, 1500, 2000, 5000, 10000, 15000, 20000, 50000});
	}
	
	public static int
			round(int value, int place, int[] kinds)
	{
		int kind = kinds[place];
		int d = value % kind;
		int i = value / kind;
		if (d != 0)
		{
			if (d >= kind / 2)
				return (i + 1) * kind;
			else
				return i * kind;
		}
		else
		{
			return value;
		}
	}
    
	/**
	 * 年齢を取得します。
	 * @param birth STRING型で"1962/01/01"の書式です。
	 * @exception Exception
	 * @return 年齢
	 */
	public static int
			getAge(String birth)
			throws Exception
	{
		int age = -1;

		if (birth != null && birth.startsWith("0000"))
			return -1; // 生年月日が「0000/00/00」形式の場合年齢は計算しない。
		Calendar baseDate = Calendar.getInstance();
		Calendar calDate = Calendar.getInstance();
		try
		{
			calDate.setTimeInMillis(FenvaDorUtil.getDateTime(birth, "yyyy/MM/dd"));
			
			// 年齢算出
			int base_year = baseDate.get(Calendar.YEAR); // 基準年取得
			int base_dayOfYear = baseDate.get(Calendar.MONTH) * 100 + baseDate.get(Calendar.DATE); // 基準年の月日取得
			int cal_year = calDate.get(Calendar.YEAR); // 対象年取得
			int cal_dayOfYear = calDate.get(Calendar.MONTH) * 100 + calDate.get(Calendar.DATE); // 対象年の月日取得
			int diff = base_year - cal_year; // 年差分算出
			if (base_dayOfYear >= cal_dayOfYear)
			{
				age = diff;
			}
			else
			{
				age = diff - 1;
			}
		}
		catch (Exception e)
		{
		}
		return age;
	}
	
	/**
	 * 文字列を繰り返して返します。
	 * @param params
	 * @param size
	 * @param isCutOff trueならsizeで切り詰める
	 * @return
	 */
	public static String
    		getRepeatText(String params, int size, boolean isCutOff)
    {
    	if (params == null || params.equals(""))
    		return "";

    	StringBuilder sb = new StringBuilder();
    	while (sb.length() < size)
    	{
    		sb.append(params);
    	}

    	if (isCutOff == true && sb.length() > size)
    		sb.setLength(size);

    	return sb.toString();
    }

	/**
	 * ディレクトリのサイズを取得します
	 * @param path
	 * @param isRecurrent サブディレクトリも含めるか
	 * @return
	 */
	public static long
			getFileSize(String path, boolean isRecurrent)
	{
		if (isRecurrent == true)
		{
    		long result = 0;
    		
    		File file = new File(path); 
    		if (file.isDirectory())
    		{
        		File files[] = file.listFiles();
        		if (files == null) return 0;
        		
    			for (int i = 0; i < files.length; i++)
    			{
    				if (files[i].isFile())
    					result += files[i].length();
    				else
    					result += getFileSize(files[i].getAbsolutePath(), isRecurrent);
    			}
    		}
    		else
    		{
    			result = file.length();
    		}
    		return result;
		}
		else
		{
			return getFileSize(path);
		}
	}
	
	/**
	 * ディレクトリ直下のファイルのサイズを取得します
	 * @param path
	 * @return
	 */
	public static long
			getFileSize(String path)
	{
		long result;

		File file = new File(path); 
		if (file.isDirectory())
		{
    		File files[] = file.listFiles();

			result = 0;
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].isFile())
					result += files[i].length();
			}
		}
		else
		{
			result = file.length();
		}
		return result;
	}
	
	/**
	 * Deflate圧縮されたバイト配列を展開して返します。
	 * @param source
	 * @return
	 */
	public static byte[]
			getInflateByteArray(byte[] source)
	{
		byte[] result = new byte[]{};
		Inflater inflater = null;
		try
		{
			ByteArrayOutputStream byOut = new ByteArrayOutputStream();
			byte[] buffer = new byte[source.length * 2];

			inflater = new Inflater();
			inflater.setInput(source);
			
			while(inflater.finished() == false)
			{
				int size = inflater.inflate(buffer);
				if (size == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					break;
				byOut.write(buffer, 0, size);
			}
			result = byOut.toByteArray();
	    }
		catch (Exception e)
		{
			e.printStackTrace();
			result = new byte[0];
		}
	    finally
	    {
	    	if (inflater != null)
	    		inflater.end();
	    }
	    
		return result;
	}

	/**
	 * Deflate圧縮バイト配列を返します。
	 * @param source
	 * @return
	 */
	public static byte[]
			getDeflateByteArray(byte[] source)
	{
		byte[] result = new byte[]{};
		Deflater deflater = null;
		try
		{
			byte[] buffer = new byte[source.length * 2];
	
			deflater = new Deflater();
			deflater.setInput(source);
			deflater.finish();

    		ByteArrayOutputStream byOut = new ByteArrayOutputStream();
    		if (buffer.length == 0)
    			buffer = new byte[1];
    		while (deflater.finished() == false)
    		{
    			int compressedDataLength = deflater.deflate(buffer);
    			byOut.write(buffer, 0, compressedDataLength);
    		}
    		result = byOut.toByteArray();
    	}
		catch (Exception e)
		{
			e.printStackTrace();
			result = new byte[0];
		}
    	finally
    	{
	    	if (deflater != null)
	    		deflater.end();
    	}

		return result;
	}

	public static boolean convertDeflateJAR(String path1, String path2)
		throws Exception
	{
		return writeFile(path2, getDeflateByteArray(FenvaDorUtil.getFileByteArray(path1)));
	}

	/**
	 * パスの配列をFile配列に変換します。
	 * @param params
	 * @return
	 */
	public static File[]
			str2file(String[] params)
	{
		File[] result = new File[params.length];
		
		for (int i = 0; i < result.length; i++)
		{
			result[i] = new File(params[i]);
		}
		
		return result;
	}

	/**
	 * InputStreamからOutputStreamにデータを受け渡します。
	 * @param input
	 * @param output
	 * @param lump
	 * @throws Exception
	 */
	public static void
			read(InputStream input, OutputStream output, int lump)
			throws Exception
	{
		byte[] buffer = new byte[lump];
		for (int result = 0; (result = input.read(buffer, 0, lump)) != -1; )
		{
			output.write(buffer, 0, result);
		}
	}

	/**
	 * 指定されたパスにあるファイルをバイト配列として返す。
	 * @param path ファイルが存在するパス
	 * @exception Exception
	 * @return バイト配列
	 */
    public static byte[]
    		getFileByteArray(String path)
            throws Exception
    {
        return getFileByteArray(new File(path));
    }

    /**
     * 指定されたFileをバイト配列として返す。
     * @param f File
     * @exception Exception
     * @return バイト配列
     */
    public static byte[]
    		getFileByteArray(File f)
            throws Exception
    {
        ByteArrayOutputStream baos = null;
        BufferedInputStream bis = null;
        try
        {
            bis = new BufferedInputStream(new FileInputStream(f));
            baos = new ByteArrayOutputStream();
            byte[] bbuf = new byte[1024 * 10];
            for (int b = 0; (b = bis.read(bbuf,
                    0,
                    bbuf.length)) != - 1;)
            {
                baos.write(bbuf, 0, b);
            }
            baos.flush();
            baos.close();
            bis.close();
        }
        catch (Exception e)
        {
            // 読み込めた分だけ返す
        }
        finally
        {
            try
            {
                if (baos != null)
                {
                    baos.flush();
                    baos.close();
                }
                if (bis != null)
                    bis.close();
            }
            catch (Exception e)
            {}
        }
        byte[] bs = null;
        
        if (baos != null)
            bs = baos.toByteArray();
        else
            bs = new byte[0];
        
        return bs;
    }
    
    /**
     * 指定のファイルに内容を保存する(Shift_JIS)。
     * @param path ファイルが存在するパス
     * @param contents 保存内容
     * @return 成功したらtrue、失敗したらfalse
     * @throws Exception
     */
    public static boolean
    		writeFile(String path, String contents)
    		throws Exception
    {
    	return writeFile(path, contents, "Shift_JIS", null);
    }
    
    public static int
    		rmdirs(String path, boolean isRecurrent, boolean isReal, int debug)
    		throws Exception
	{
		return rmdirs(new File(path), isRecurrent, isReal, debug);
	}

	/**
     * ディレクトリ内のファイルを削除します。
     * debugが1以上の時は削除せずに表示のみ、負の時は表示して削除します。
     * @param dirpath ディレクトリパス
     * @param isRecurrent サブディレクトリ内も削除するか
     * @param isReal サブディレクトリ自体も削除するか
     * @return 削除(対象)数、ファイルや危険なパスを指定した場合は-1
     * @throws Exception
     */
    public static int 
    		rmdirs(File dirpath, boolean isRecurrent, boolean isReal, int debug)
    		throws Exception
    {
    	// ディレクトリ指定してない。
    	if (dirpath.isFile() == true)
    	{
    		return -1;
    	}
    	String path = dirpath.getAbsolutePath().toLowerCase();
    	
    	// 指定が危険な場合。
    	if (path.equals("/")
    			|| path.equals("\\")
    			|| path.equals("c:\\")
    			|| path.equals("d:\\")
    			|| path.equals("e:\\")
    			|| path.equals("f:\\")
    			)
    	{
    		return -1;
    	}
    	
    	// 浅すぎる階層は対象外
    	else if (path.startsWith(".."))
    	{
    		return -1;
    	}
    	else if (path.startsWith("/"))
    	{
    		if (getCharCount(path, '/') <= 2)
    			return -1;
    	}
    	else if (path.startsWith("\\")
    				|| path.startsWith("c:\\")
    				|| path.startsWith("d:\\")
    				|| path.startsWith("e:\\")
    				|| path.startsWith("f:\\")
    				)
    	{
    		if (getCharCount(path, '\\') <= 2)
    			return -1;
    	}
    	
		File files[] = dirpath.listFiles();
        int result = 0;
        for (int i = 0; i < files.length; i++)
        {
        	if (files[i].isDirectory() == true)
        	{
            	// 再帰
            	if (isRecurrent == true)
            		result += rmdirs(files[i], isRecurrent, isReal, debug);
            	
                if (isReal == true)
                {
                	if (debug >= 1)
                	{
	                	if (debug > 0)
	                	{
	                		result += 1;
	                		System.out.println(files[i]);
	                	}
                	}
                	else
                	{
                		if (debug < 0)
                			System.out.println(files[i]);
                		if (files[i].delete() == true)
                			result += 1;
                	}
                }
        	}
        	else
        	{
            	if (debug >= 1)
            	{
                	if (debug > 0)
                	{
                		result += 1;
                		System.out.println(files[i]);
                	}
            	}
            	else
            	{
            		if (debug < 0)
            			System.out.println(files[i]);
            		if (files[i].delete() == true)
            			result += 1;
            	}
        	}
        }
        
        // 消したファイルの数が返って来ます
        return result;
    }

    /**
     * ファイルパスの親ディレクトリを生成します。
     * 区切り文字を含まない場合は何もしません。
     * @param path ファイルパス
     * @return 成功したらtrue、失敗したらfalse
     * @throws Exception
     */
    public static boolean 
    		mkdirs(String path)
    		throws Exception
    {
        int first = path.indexOf(File.separatorChar);
        int last = path.lastIndexOf(File.separatorChar);
        if (first == -1)
        	return true;

        if (first != 0 || first != last)
        	path = path.substring(0, last);

        File file = new File(path);
        return file.mkdirs();
    }
    
    /**
     * 指定のファイルに内容を保存する(バイトデータとして保存します)
     * @param path ファイルが存在するパス
     * @param contents 保存内容(バイトデータ形式)
     * @return 成功したらtrue、失敗したらfalse
     * @throws Exception
     */
    public static boolean
    		writeFile(String path, byte[] contents)
    		throws Exception
    {
		return writeFile(new File(path), contents);
    }
    
    /**
     * 指定のファイルに内容を保存する(バイトデータとして保存します)
     * @param file ファイル
     * @param contents 保存内容(バイトデータ形式)
     * @return 成功したらtrue、失敗したらfalse
     * @throws Exception
     */
    public static boolean
    		writeFile(File file, byte[] contents)
    		throws Exception
    {
    	mkdirs(file.getAbsolutePath());

        FileOutputStream fos = null;
        boolean result = false;
        try
        {
            fos = new FileOutputStream(file);
            fos.write(contents);
            fos.flush();
            result = true;
        }
        catch (Exception e)
        {
        	result = false;
        }
        if (fos != null)
        {
            try
            {
                fos.close();
            }
            catch (Exception e)
            {}
        }
		return result;
    }

    /**
     * 指定のファイルに内容を保存する
     * @param path
     * @param contents
     * @param charcode 文字コード
     * @param delimiter 区切り文字
     * @return 成功したらtrue、失敗したらfalse
     * @throws Exception
     */
    public static boolean
    		writeFile(String path, Object contents, String charcode, String delimiter)
    		throws Exception
    {    	
        BufferedWriter out = null;
        boolean result = false;
        mkdirs(path);

        out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), charcode));

        try
        {
        	if (contents instanceof ArrayList)
        	{
        		out.write(a2s((ArrayList)contents, delimiter));
        	}
        	else if (contents instanceof HashMap)
        	{
        		out.write(getDebugText((HashMap)contents, delimiter));
        	}
        	else if (contents instanceof String[])
        	{
        		out.write(s2s((String[])contents, delimiter));
        	}
        	else if (contents instanceof StringBuilder)
        	{
        		out.write(contents.toString());
        	}
        	else // String
        	{
        		out.write(contents.toString());
        	}
            result = true;
        }
        catch (Exception e)
        {
            result = false;
        }
        
        try
        {
        	out.close();
        }
        catch (Exception e) {}
        
		return result;
    }

    /**
     * 指定のパス内にあるファイルすべてを指定ファイルに結合します。
     * 
     * @param path ファイルが存在するパス
     * @param outPath ファイルが作成されるパス
     * @param isCutExtension 返すファイル名から拡張子を除くかどうか
     * @return ファイル名の一覧と、各ファイルのサイズの一覧
     */
    public static String
			margeFiles(String path, String outPath, boolean isCutExtension)
			throws Exception
    {
    	try
        {
    		StringBuilder sb = new StringBuilder();
    		
		    // pathが対象ディレクトリかどうかチェック
		    File marge = new File(path);
		    if (marge.isDirectory() == false)
		    {
		        System.out.println(path + " is not directory.");
		        return "";
		    }
		
		    // ファイルリストの取得
		    File[] files = marge.listFiles();
		
		    // 出力ストリーム初期化
		    ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		    // インプットストリーム初期化
		    FileInputStream in;
		
		    int infoCount = 0;
		    int readData = 0;
		    FileOutputStream fout;
		
		    // サイズリスト
		    ArrayList sizeList = new ArrayList();
		    String name;
		    for (int i = 0; i < files.length; i ++ )
		    {
		
		        // ファイル名を取得
		        name = files[i].getName();
		
		        // インプットストリーム取得
		        in = new FileInputStream(files[i]);
		
		        // ファイル名を書き込む
		        if (i != 0)
		        	sb.append(",");
		        if (isCutExtension)
		            sb.append(name.substring(0, name.lastIndexOf(".")));
		        else
		        	sb.append(name);
		
		        // そのままストリームコピー
		        infoCount = 0;
		        readData = in.read();
		        while (readData != - 1)
		        {
		            bos.write(readData);
		            readData = in.read();
		            infoCount ++ ;
		        }
		        sizeList.add(new Integer(infoCount));
		
		        // インプットクローズ
		        in.close();
		    }
		
			// デリミタ設定
			sb.append("\r\n");
		    
		    // アウトプットストリーム生成
		    fout = new FileOutputStream(new File(outPath));
		
		    try
		    {
		        bos.writeTo(fout);
		    }
		    finally
		    {
		        fout.close();
		    }
		
		    // アウトプットクローズ
		    bos.close();
		
		    System.out.println();
		    for (int i = 0; i < sizeList.size(); i++)
		    {
		        int tmp = ((Integer)sizeList.get(i)).intValue();
		        if (i != 0)
		        	sb.append(",");
		        sb.append(tmp);
		    }
		
		    return sb.toString();
        }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    }
	    return "";
    }

    /**
     * 指定のパス内にあるファイルリストを返す。
     * startPathには、起点とするファイル座標を指定する
     * @param path
     * @return
     */
    public static ArrayList 
    		getFileList(String path, String startPath)
    {
    	ArrayList result = new ArrayList();

    	try
        {
		    File[] files = new File(path).listFiles();
		    for (int i = 0; i < files.length; i++)
		    {
		        if (files[i].isDirectory())
		        {
		        	result.addAll(getFileList(files[i].getPath(), startPath));
		        }
		        else
		        {
		            result.add(files[i].getPath().substring(startPath.length()));
		        }
		    }
        }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    }
        return result;
    }
    
    /**
     * 文字列の任意の間の文字群をコメントアウトとして取り除きます。
     * ヘッダーファイルのコメント部分の除去などに使う。
     * @param text
     * @param start
     * @param end
     * @return
     * @throws Exception
     */
    public static String
    		removeEnclosedText(String text, String start, String end)
    		throws Exception
    {
    	StringBuilder sb = new StringBuilder();

    	String[] comments = getStrings(text, start);
		for (int i = 0; i < comments.length; i++)
		{
			if (comments[i].indexOf(end) != -1)
			{
				String comment = comments[i].substring(comments[i].indexOf(end) + end.length());
				sb.append(comment);
			}
			else if (i == comments.length - 1 && i != 0)
			{
				// 閉じていない最後の部分は捨てる
			}
			else
			{
				sb.append(comments[i]);
			}
		}

		return sb.toString();
    }

    /**
     * 2つのMapの内容が等しいか判定します。
     * @param map1
     * @param map2
     * @return
     */
    public static boolean
    		isMapEquals(Map map1, Map map2)
    {
    	if (map1.size() != map2.size())
    		return false;

    	int count = 0;
    	Set<Map.Entry> mes = map1.entrySet();
    	for (Map.Entry me : mes)
    	{
    		if (me.getValue().equals(map2.get(me.getKey())))
    			count += 1;
    	}
    	return map1.size() == count;
    }

    /**
     * 番号と現在日時からContent-IDを生成します。
     * @param no
     * @return
     * @throws Exception
     */
    public static String
    		getContentID(int no)
    		throws Exception
    {
    	StringBuilder sb = new StringBuilder();
    	Date date = new Date();
    	if (no < 10)
    		sb.append("0");
    	sb.append(no);
    	sb.append("@");
    	sb.append(format("yyMMdd", date));
    	sb.append(".");
    	sb.append(format("HHmmss", date));
    	return sb.toString();
    }
    
    /**
     * ファイルコピーを行います。
     * @param copyPath
     * @param resultPath
     * @throws Exception
     */
    public static void
    		copyFile(String copyPath, String resultPath)
    		throws Exception
    {
        // コピー先ファイルの初期化
    	FileOutputStream out = null;
        InputStream in = null;
        try
        {
        	File copy = new File(copyPath);
        	File result = new File(resultPath);
        	
	        // 入力ストリームを作成して、ファイルからデータをロード
        	in = new FileInputStream(copy);

	        // 出力ストリーム作成
	        out = new FileOutputStream(result); 

        	byte[] buffer = new byte[1024 * 10];
            while (true)
            {
	            // 読み込み
	        	int size = in.read(buffer);
            	if (-1 == size)
            		break;
            	
            	// 出力
            	out.write(buffer, 0, size);
            }
            
    		out.flush();
    		in.close();
            out.close();
        }
        finally
        { 
        	if (in != null)
        		try { in.close(); } catch (Exception e) {}
        	if (out != null)
        		try { out.close(); } catch (Exception e) {}
        }
    }

    /**
     * シリアライズを利用してオブジェクトを深くコピーします。<br>
     * 失敗した場合はnullを返します。
     * @param target
     * @return
     */
    public static Object
    		deepCopy(Object target)
    {
    	Object result = null;

    	ObjectOutputStream oos = null;
    	ObjectInputStream ois = null;
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        oos = new ObjectOutputStream(bos);
	    	oos.writeObject(target);
	    	ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
	    	result = ois.readObject();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if (oos != null)
					oos.close();
				if (ois != null)
					ois.close();
			}
			catch (IOException ioe)
			{
				
			}
		}
		
		return result;
    }

    /**
     * オプション指定に従って文字列を変換します。
     * "CHECK|"で始まる指定は、条件を満たす時のみ次の指定を適用します。
     * @param value
     * @param option
     * @return
     */
    public static String
    		getConvertText(String value, String[] option)
    {
    	if (value == null)
    		value = "";
		for (int i = 0; i < option.length; i++)
		{
			if (option[i].startsWith("CHECK|")) // 条件を満たさなければ次の指定を飛ばす
			{
				String s = option[i].substring("CHECK|".length());
				i += 1;
				if (s.equals("ISNULL"))
				{
					if (!value.equals(""))
						continue;
				}
				else if (s.startsWith("EQUALS|"))
				{
					if (!s.substring("EQUALS|".length()).equals(value))
						continue;
				}
				else if (s.startsWith("FORMAT|"))
				{
					String format = s.substring("FORMAT|".length());
					if (!dateValidator(value, format) || value.length() != format.length())
						continue;
				}
			}
			
			if (option[i].startsWith("DATE|"))
			{
				if (value.equals("") == false)
				{
					try
					{
						String[] opt = FenvaDorUtil.getStrings(option[i], "|");
						long date = getDateTime(value, opt[1]);
						value = format(opt[2], new Date(date));
					}
					catch (Exception e)
					{
					}
				}
			}
			else if (option[i].startsWith("SPLIT|")) // 指定位置に挿入します。
			{
				String[] opt = FenvaDorUtil.getStrings(option[i], "|");
				if (value.length() >= Integer.parseInt(opt[1]))
				{
					value = value.substring(0, Integer.parseInt(opt[1])) + opt[2] + value.substring(Integer.parseInt(opt[1]));
				}
			}
			else if (option[i].startsWith("DEFAULT|"))
			{
				if (value.equals(""))
					value = option[i].substring("DEFAULT|".length());
			}
			else if (option[i].startsWith("FIX|"))
			{
				value = option[i].substring("FIX|".length());
				if (value.equals("\\n"))
					value = "\n";
			}
			else if (option[i].startsWith("CONV|"))
			{
				if (value.equals("") == false)
				{
					try
					{
						String[] opt = FenvaDorUtil.getStrings(option[i], "|");
						value = replace(value, opt[1], opt[2]);
					}
					catch (Exception e)
					{
					}
				}
			}
			else if (option[i].startsWith("INSERT|"))
			{
				value = option[i].substring("INSERT|".length()) + value;
			}
			else if (option[i].startsWith("APPEND|"))
			{
				value = value + option[i].substring("APPEND|".length());
			}
			else if (option[i].startsWith("DATESET|"))
			{
				if (value.equals(""))
				{
					try
					{
						String code = option[i].substring("DATESET|".length());
						if (code.equals("yyyy/MM/dd HH:mm:ss"))
						{
							value = format(code, new Date());
						}
						else if (code.equals("yyyy/MM/dd"))
						{
							value = format(code, new Date());
						}
						else if (code.equals("yyyy/MM"))
						{
							value = format(code, new Date());
						}
						else if (code.equals("yyyy"))
						{
							value = format(code, new Date());
						}
						else if (code.startsWith("$"))
						{
							value = String.valueOf(getValue(code));
						}
					}
					catch (Exception e)
					{
					}
				}
			}
			else if (option[i].startsWith("ENCODE|")) // URLエンコード
			{
				String enc = option[i].substring("ENCODE|".length());
				try
				{
					value = URLEncoder.encode(value, enc);
				}
				catch (Exception e)
				{
				}
			}
			else if (option[i].startsWith("DECODE|")) // URLデコード
			{
				String enc = option[i].substring("DECODE|".length());
				try
				{
					value = URLDecoder.decode(value, enc);
				}
				catch (Exception e)
				{
				}
			}
			else if (option[i].startsWith("LONG2DATE|")) // ミリ秒の数値を日時文字列に変換
			{
				String rule = option[i];
				String code = rule.substring(rule.indexOf("|") + 1);
				if (value.equals("") == false)
				{
					try
					{
						if (code.equals(""))
							code = "yyyy/MM/dd HH:mm:ss";
						long date = Long.parseLong(value);
						value = format(code, new Date(date));
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		
		return value;
	}
    
    /**
     * ホスト名を取得します。<br>
     * 「http://www.example.example/xxx.jsp」のような文字列を受け取って、<br>
     * 「www.example.example」のような文字列を返します。<br>
     * @see getHost(String, boolean)
     * @param url
     * @return
     */
    public static String
    		getHost(String url)
    {
    	return getHost(url, false);
	}
    
    /**
     * ホスト名を取得します。<br>
     * 「http://www.example.example/xxx.jsp」のような文字列を受け取って、<br>
     * 「www.example.example」のような文字列を返します。<br>
     * フラグを指定することで、「http://www.example.example」や「https://www.example.example」の形式で返すこともできます。
     * @param url
     * @param isPrototype
     * @return
     */
    public static String
    		getHost(String url, boolean isPrototype)
    {
    	if (url == null)
    		return "";
    	
    	boolean isHTTPS = false;
    	if (url.toLowerCase().startsWith("http://"))
    	{
    		url = url.substring("http://".length());
    	}
    	else if (url.toLowerCase().startsWith("https://"))
    	{
    		url = url.substring("https://".length());
    		isHTTPS = true;
    	}

    	int slash = url.indexOf("/");
    	if (slash != -1)
    	{
    		url = url.substring(0, slash);
    	}
    	
    	if (isPrototype)
    	{
    		if (isHTTPS == true)
    			return "https://" + url;
	    	else
	    		return "http://" + url;
    	}
    	
    	return url;
    }
    
    /**
     * 文字列を暗号化する。
     * @param data
     * @param code
     * @return
     */
    public static String
    		encrypto(String data, String code)
	{
		return FenvaDorSecurityUtil.encrypto(data, code);
	}

    /**
     * 文字列を復号する。
     * @param data
     * @param code
     * @return
     */
    public static String
    		decrypto(String data, String code)
	{
		return FenvaDorSecurityUtil.decrypto(data, code);
	}
    
    /**
     * エラー触発箇所をデバッグ出力しやすい形にコンバートします。
     * @param e
     * @param br
     * @return
     */
    public static String
    		getDebugText(Throwable e, String br)
    {
    	if (br == null)
    		br = "\n";
    		
    	StringBuilder sb = new StringBuilder();
		setDebugText(sb, e, br);

		Throwable cause = e.getCause();
		if (cause != null)
        {
        	sb.append("Caused by: ");
        	sb.append(br);
			setDebugText(sb, cause, br);
        }
		
		return sb.toString();
    }
    
    public static void
    		setDebugText(StringBuilder sb, Throwable e, String br)
    {        
        StackTraceElement[] steArray = e.getStackTrace();
        int line = 0, max = steArray.length;
		sb.append(e.toString());
		sb.append(br);
        for (line = 0; line < max; line++)
        {
            StackTraceElement ste = steArray[line];
            sb.append(ste.getClassName());
            sb.append("#");
            sb.append(ste.getMethodName());
            sb.append(":");
            sb.append(ste.getLineNumber());
            sb.append(br);
        }
    }

    /**
     * チェックボックスの状態を判定します
     * @param param : チェックボックスの状態
     * @return boolean（指定の文字がチェック以外だったらfalse)
     */
    public static boolean isChecked(String param)
    {
    	return "yes".equals(param) || "true".equals(param)
    		|| "checked".equals(param) || "check".equals(param)
    		|| "selected".equals(param) || "select".equals(param);
    }
    
    /**
     * ミリ秒の時分秒表記用
     * @param msec
     * @return
     */
    public static String
    	getTimeText(long msec)
	{
		StringBuilder sb = new StringBuilder();
		if (msec < 1000L)
		{
			// 1秒未満
			sb.append(msec);
			sb.append("ms");
		}
		else if (msec < 60000L)
		{
			// 1分未満
			long msecs = msec / 100L;
			sb.append(msecs / 10L);
			sb.append(".");
			sb.append(msecs % 10L);
			sb.append("s");
		}
		else if (msec < 3600000L)
		{
			// 1時間未満
			long secs = msec / 1000L;
			long m = secs / 60L;
			long s = secs % 60L;
			
			sb.append(m);
			sb.append("m ");
			// 数値が1桁の場合、0パディングする
			if (s < 10L)
				sb.append("0");
			sb.append(s);
			sb.append("s");
		}
		else
		{
			long mins = msec / 60000L;
			
			long h = mins / 60L;
			long m = mins % 60L;
			long s = (msec % 60000L) / 1000L;

			sb.append(h);
			sb.append("h ");
			// 数値が1桁の場合、0パディングする
			if (m < 10L)
				sb.append("0");
			sb.append(m);
			sb.append("m ");
			// 数値が1桁の場合、0パディングする
			if (s < 10L)
				sb.append("0");
			sb.append(s);
			sb.append("s");
		}

		return sb.toString();
	}

    /**
     * 画像などのデータタイプ(contenttype)を返します。
     * 対応TYPE
     * jpg,jpeg=image/jpeg
     * gif=image/gif
     * png=image/png
     * txt=text/plain
     * html,htm=text/html
     * zip=application/x-zip-compressed
     * xls=application/msexcel
     * doc=application/msword
     * pdf=application/pdf
     * @param value
     * @return
     * @throws Exception
     */
    public static String
    		getContentType(String value)
    		throws Exception
    {
    	if (value == null) return null;
    	
    	String result = "application/octet-stream";
    	String param = null;
    	param = value.toLowerCase().substring(value.lastIndexOf(".") + 1);
    	if (param.equals("jpeg") || param.equals("jpg")) // jpeg
    		result = "image/jpeg";
    	else if (param.equals("gif")) // gif
    		result = "image/gif";
    	else if (param.equals("png")) // png
    		result = "image/png";
    	else if (param.equals("txt")) // txt
    		result = "text/plain";
    	else if (param.equals("html") || param.equals("htm")) // html
    		result = "text/html";
    	else if (param.equals("zip")) // zip
    		result = "application/x-zip-compressed";
    	else if (param.equals("xls")) // xls
    		result = "application/msexcel";
    	else if (param.equals("doc")) // doc
    		result = "application/msword";
    	else if (param.equals("pdf")) // pdf
    		result = "application/pdf";

    	return result;
    }

}
