/*
 * Validates one string field against a list of rule strings such as "MUST", "LENGTH:1-20" or
 * "RANGE:0,120". The main getErrorString runs every rule in order and, for each failed check,
 * builds one message and appends it to the result followed by the separator. A message comes from
 * the template map given to setErrorMessageMap, with {{$NAME}} and {{$VALUE}} filled in; when no
 * template is found, a built-in Japanese message is used. Each message is also added to errorList,
 * which nothing shown ever clears, so it gathers messages from every call on the same instance.
 * NOTSQLCODE, PWDMIN and IPADDRESSES call the pipe-separated overload recursively, so their
 * messages reach errorList through that inner call.
 */
package com.fenvador.android.util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FenvaDorCheckUtil {
	
	/**
	 * Templates keyed by codes such as "ERROR.MUST". While this is null, getErrorPropertyText
	 * returns null and every check uses its built-in message.
	 */
	Map<String, String> errorMessageMap = null;
	/**
	 * Holds every message produced by this instance across all calls, in the order they were
	 * built.
	 */
	List<String> errorList = null;
	
	/**
	 * Only errorList is created here, so until setErrorMessageMap is called, all messages are the
	 * built-in defaults.
	 */
	public FenvaDorCheckUtil() {
		errorList = new ArrayList<String>();
	}

	/**
	 * Passing null removes any earlier templates, and the built-in messages are used again.
	 */
	public void setErrorMessageMap(Map<String, String> errorMessageMap) {
		if( errorMessageMap == null ) {
			this.errorMessageMap = null;
		}
		else {
			// The entries are copied into a new HashMap, so later changes to the caller's map have
			// no effect on the messages.
			this.errorMessageMap = new HashMap<String, String>(errorMessageMap);
		}
	}
	
	/**
	 * Checks the value against each rule and returns the error messages,
	 * each followed by sprChar.
	 */
	public String getErrorString(String name, String value, String errorChecks[], String sprChar) throws Exception {

		// One buffer collects the messages of all rules, each ending in sprChar. With no failures
		// the result is the empty string.
		StringBuilder sb = new StringBuilder();

		// A null rule array returns "" before any check runs, just as an empty array would after
		// the loop.
		if( errorChecks == null ) return sb.toString();
		
		// A null value is treated as "", so the many rules that skip empty input also skip null,
		// while MUST, LENGTH, STRINGWIDTH and PWD still report on it.
		String targetStr = value != null ? value : "";
		String text;

		// Escape tokens let a rule argument carry characters that would otherwise split it: ","
		// splits arguments and "|" splits rules in the string overloads. For example, "NOT:{CSV}"
		// forbids a value of exactly ",". These tokens are expanded only for NOT, NOTCHAR,
		// STARTSWITH and TEXT.
		Map<String, String> replaceTargetMap = new HashMap<String, String>();
		replaceTargetMap.put("{CSV}", ",");
		replaceTargetMap.put("{TAB}", "\t");

		replaceTargetMap.put("{SPR}", "|");
		replaceTargetMap.put("{CMN}", ":");
		// The key is the four characters brace, backslash, n, brace, and it becomes a real
		// newline.
		replaceTargetMap.put("{\\n}", "\n");

		replaceTargetMap.put("{SPC}", " ");
		replaceTargetMap.put("{YEN}", "\\");
		
		// Rules are matched by prefix in this else-if chain. A string with no known prefix is
		// skipped silently, and a null element throws NullPointerException. "MUST" has no colon,
		// so any rule starting with those four letters counts as MUST.
		for(int errorNumber=0; errorNumber<errorChecks.length; errorNumber++) {

			// NOT: each comma-separated entry is a value the field may not equal exactly. The
			// entries $UPPER and $LOWER instead forbid any upper-case or any lower-case letter.
			if (errorChecks[errorNumber].startsWith("NOT:")) {
				
				String csvs[] = FenvaDorUtil.getStrings(errorChecks[errorNumber].substring(errorChecks[errorNumber].indexOf(":")+1), ",");

				for(int count=0; count<csvs.length; count++) {
					String noValues = csvs[count];
					noValues = FenvaDorUtil.replace(noValues, replaceTargetMap);
					// Token expansion happens after the comma split, so {CSV} inside an entry
					// stays part of that entry.
					if (targetStr.equals(noValues)) {
						text = getErrorPropertyText("ERROR.NOT");
						if( FenvaDorUtil.isNullOrNone(text) ) {
							text = name + "に「" + targetStr + "」を設定できません。";
						}
						else {
							text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
							text = FenvaDorUtil.replace(text, "{{$VALUE}}", targetStr);
						}
						errorList.add(text);
						sb.append(text).append(sprChar);
					}
					else {
						// A value is taken to contain an upper-case letter when lower-casing
						// changes it: "abC" becomes "abc", which differs, so an error is reported.
						// A value equal to "$UPPER" itself is caught by the exact-match branch
						// above instead.
						if ( (noValues.equals("$UPPER")) && ((!targetStr.equals(targetStr.toLowerCase())))) {
							text = getErrorPropertyText("ERROR.NOT.UPPER");
							if( FenvaDorUtil.isNullOrNone(text) ) {
								text = name + "に大文字を設定できません。";
							}
							else {
								text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
							}
							errorList.add(text);
							sb.append(text).append(sprChar);
			    		}	

			    		// This is the mirror of $UPPER: "abc" upper-cases to "ABC", which differs,
			    		// so lower-case letters were present.
			    		if ( (noValues.equals("$LOWER")) && ((!targetStr.equals(targetStr.toUpperCase())))) {
			    			text = getErrorPropertyText("ERROR.NOT.LOWER");
							if( FenvaDorUtil.isNullOrNone(text) ) {
								text = name + "に小文字を設定できません。";
							}
							else {
								text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
							}
							errorList.add(text);
							sb.append(text).append(sprChar);
			    		}
					}
				}
			}
			else if (errorChecks[errorNumber].startsWith("NOTCHAR:")) {
				
	    		// Characters 8 onward are the forbidden set, taken one UTF-16 unit at a time. dest
	    		// collects the forbidden characters found in the value, in the order of the set.
	    		// For example, set "<>&" and value "a&b<" give dest "<&", and the rule produces
	    		// one message.
	    		String otherChars = FenvaDorUtil.replace(errorChecks[errorNumber].substring(8), replaceTargetMap);
	    		StringBuilder dest = new StringBuilder();

	    		for (int count=0; count<otherChars.length(); count++) {
	    			String chkChar = otherChars.substring(count, count+1);
	    			if( targetStr.indexOf(chkChar) != -1 ) {
	    				dest.append(chkChar);
	    			}
	    		}

	    		if( dest.length() != 0 ) {
	    			text = getErrorPropertyText("ERROR.NOTCHAR");
					if( FenvaDorUtil.isNullOrNone(text) ) {
						text = name + "に文字「" + dest + "」を設定できません。";
					}
					else {
						text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
						text = FenvaDorUtil.replace(text, "{{$VALUE}}", dest.toString());
					}
					errorList.add(text);
					sb.append(text).append(sprChar);
	    		}

			}
			else if (errorChecks[errorNumber].startsWith("NOTEMOJI:")) {

	    		// Only "docomo" is handled, in any letter case. It matches the literal text "&#x6"
	    		// or "&#x7" in the value.
	    		String cellerName = errorChecks[errorNumber].substring(9).toLowerCase();

	    		// An empty value is skipped. The carrier name is compared after lower-casing, so
	    		// "DoCoMo" also matches.
	    		if( (!targetStr.equals("")) && (cellerName.equals("docomo")) ) {
					if( targetStr.indexOf("&#x6") != -1 || targetStr.indexOf("&#x7") != -1 ) {
						text = getErrorPropertyText("ERROR.NOTEMOJI.DOCOMO");
						if( FenvaDorUtil.isNullOrNone(text) ) {
							text = name + "にDoCoMoの絵文字は、設定できません。";
						}
						else {
							text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
						}
						errorList.add(text);
						sb.append(text).append(sprChar);
					}
				}

			}
			else if (errorChecks[errorNumber].startsWith("NOTSQLCODE:")) {
				
				// NOTSQLCODE is a NOTCHAR check against a single quote, %, a double quote and
				// {YEN}, which expands to a backslash. The inner call has already recorded its
				// messages in errorList and ended them with sprChar, so they are only appended
				// here.
				text = getErrorString(name, targetStr, "NOTCHAR:'%\"" + "{YEN}", sprChar);
				if( !FenvaDorUtil.isNullOrNone(text) ) {
					sb.append(text);
				}
				
			}
			else if (errorChecks[errorNumber].startsWith("MUST")) {

	    		// This is the only rule whose purpose is to reject an empty or null value.
	    		if (targetStr.equals("")) {

	    			text = getErrorPropertyText("ERROR.MUST");
					if( FenvaDorUtil.isNullOrNone(text) ) {
						text = name + "は、必須です。";
					}
					else {
						text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
					}
					errorList.add(text);
					sb.append(text).append(sprChar);
				}
			}
			else if (errorChecks[errorNumber].startsWith("LIST:")) {
				// LIST: the value must equal one entry of the comma-separated list exactly. An
				// empty value is allowed.
				if (!targetStr.equals("")) {
					String csvs[] = FenvaDorUtil.getStrings(errorChecks[errorNumber].substring(errorChecks[errorNumber].indexOf(":")+1), ",");
					boolean flag= false;

					for (int count=0; count<csvs.length; count++) {
						if (csvs[count].equals(targetStr)) {
							flag = true;
							break;
						}
					}
					if (!flag) {
						text = getErrorPropertyText("ERROR.LIST");
						if( FenvaDorUtil.isNullOrNone(text) ) {
							// substring(5) is the raw list text after "LIST:", shown unchanged in
							// the message.
							text = name + "の値が、リストにありません。(" + errorChecks[errorNumber].substring(5) + ")";
						}
						else {
							text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
							text = FenvaDorUtil.replace(text, "{{$VALUE}}", errorChecks[errorNumber].substring(5));
						}
						errorList.add(text);
						sb.append(text).append(sprChar);
					}
				}
			}
			else if (errorChecks[errorNumber].startsWith("LISTS:")) {
				// LISTS: the value is itself a comma-separated list, and every item must appear in
				// the rule's list. count rises once per matching item, and empty items (as
				// returned by getStrings) count as matches. For example, value "a,,c" with rule
				// "LISTS:a,b" gives 2 matches out of 3 items, so an error is reported.
				if( !targetStr.equals("") ) {
		    		String tagetStrList[] = FenvaDorUtil.getStrings(targetStr, ",");
		    		String csvs[] = FenvaDorUtil.getStrings(errorChecks[errorNumber].substring(6), ","); 
		    		int count=0;		    		
		    		for(int i=0; i<tagetStrList.length; i++) {
		    			if( !tagetStrList[i].equals("") ) {
			    			for(int j=0; j<csvs.length; j++) {
			    				if( csvs[j].equals(tagetStrList[i]) ) {
			    					count++;
			    					break;
			    				}
			    			}
		    			}
		    			else {
		    				count++;
		    			}
		    		}

		    		if( tagetStrList.length != count ) {
		    			text = getErrorPropertyText("ERROR.LIST");
						if( FenvaDorUtil.isNullOrNone(text) ) {
							text = name + "の値が、リストにありません。(" + errorChecks[errorNumber].substring(6) + ")";
						}
						else {
							text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
							text = FenvaDorUtil.replace(text, "{{$VALUE}}", errorChecks[errorNumber].substring(6));
						}
						errorList.add(text);
						sb.append(text).append(sprChar);
		    		}
				}
			}
			else if (errorChecks[errorNumber].startsWith("RANGE:")) {

	    		// RANGE:min,max compares the value's integer part with inclusive bounds. An empty
	    		// argument, "-" or "," turns the check off. An argument without a comma makes the
	    		// substring calls below throw out of this method.
	    		String wrkStr = errorChecks[errorNumber].substring(6);

	    		if( (!targetStr.equals("")) && (!wrkStr.equals("")) ) {
		    		if (!wrkStr.equals("-") && !wrkStr.equals(",")) {
		    			String wkLimitMin = wrkStr.substring(0, wrkStr.indexOf(","));
		    			String wkLimitMax = wrkStr.substring(wrkStr.indexOf(",")+1);
		    			int nNumberMin = FenvaDorUtil.getValue(wkLimitMin);
		    			int nNumberMax = FenvaDorUtil.getValue(wkLimitMax);
	
		    			// Grouping commas are removed and the fraction is dropped as text, so
		    			// "1,234.9" becomes 1234 and "-0.5" becomes 0.
		    			String rangeStr = FenvaDorUtil.replace(targetStr, ",", "");
		    			int nTargetLen = rangeStr.indexOf(".");
		    			if (nTargetLen != -1) {
		    				rangeStr = rangeStr.substring(0, nTargetLen);
		    			}
	
		    			// parseInt is not guarded here. A value that is not numeric, or is outside
		    			// the int range, throws NumberFormatException to the caller instead of
		    			// producing a message.
		    			int intValue = Integer.parseInt(rangeStr);
		    			if (intValue < nNumberMin || intValue > nNumberMax) {
		    				text = getErrorPropertyText("ERROR.RANGE");
							if( FenvaDorUtil.isNullOrNone(text) ) {
								text = name + "が範囲外(" + nNumberMin + " - " + nNumberMax + ")です。";
							}
							else {
								text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
								text = FenvaDorUtil.replace(text, "{{$VALUE}}", nNumberMin + " - " + nNumberMax);
							}
							errorList.add(text);
							sb.append(text).append(sprChar);
		    			}
		    		}
				}
			}
			else if (errorChecks[errorNumber].startsWith("DATE:")) {
				if(  !targetStr.equals("")  ) {
		    		// DATE:format[,start,end]: the first entry is the date format. The start and
		    		// end entries add an inclusive range check, which runs only when both are
		    		// present and the value already matches the format.
		    		String wrkData[] = FenvaDorUtil.getStrings(errorChecks[errorNumber].substring(5), ",");

		    		if (!FenvaDorUtil.dateValidator(targetStr, wrkData[0])) {
		    			text = getErrorPropertyText("ERROR.DATE.INVALID");
						if( FenvaDorUtil.isNullOrNone(text) ) {
							text = name + "の入力形式が間違っています。(" + wrkData[0] + ")";
						}
						else {
							text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
							text = FenvaDorUtil.replace(text, "{{$VALUE}}", wrkData[0]);
						}
						errorList.add(text);
						sb.append(text).append(sprChar);
		    		}
		    		else {
		    			if (wrkData.length >= 3) {
		    				// All three dates are converted with the same format, so the bounds
		    				// must be written in that format too.
		    				long start = FenvaDorUtil.getDateTime(wrkData[1], wrkData[0]);
		    				long end = FenvaDorUtil.getDateTime(wrkData[2], wrkData[0]);
		    				long target = FenvaDorUtil.getDateTime(targetStr, wrkData[0]);
		    				if ((target < start) || (target > end)) {
		    					text = getErrorPropertyText("ERROR.DATE.OUTRANGE");
								if( FenvaDorUtil.isNullOrNone(text) ) {
									text = name + "が範囲外(" + wrkData[1] + " - " + wrkData[2] + ")です。";
								}
								else {
									text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
									text = FenvaDorUtil.replace(text, "{{$VALUE}}", wrkData[1] + " - " + wrkData[2]);
								}
								errorList.add(text);
								sb.append(text).append(sprChar);
		    				}
		    			}
		    		}
		    		
				}
			}
			else if (errorChecks[errorNumber].startsWith("STARTSWITH:")) {
				// STARTSWITH: the value must begin with at least one of the comma-separated
				// prefixes. The prefixes are token-expanded after the split.
				if( !FenvaDorUtil.isNullOrNone(targetStr) ) {
		    		String wkStartwithData = errorChecks[errorNumber].substring(errorChecks[errorNumber].indexOf(":")+1);
		    		String csvs[] = FenvaDorUtil.getStrings(wkStartwithData, ",");
		    		String orValue = getErrorPropertyText("ERROR.STARTSWITH.OR");
		    		if( FenvaDorUtil.isNullOrNone(orValue) ) {
		    			orValue = "または、";
		    		}

		    		// sb2 lists the prefixes tried so far, each followed by "*" and joined by the
		    		// OR word. For example, prefixes "090,080" and value "070..." produce
		    		// "090*または、080*".
		    		StringBuilder sb2 = new StringBuilder();
		    		for (int i=0; i<csvs.length; i++) {
		    			csvs[i] = FenvaDorUtil.replace(csvs[i], replaceTargetMap);
		    			if (targetStr.startsWith(csvs[i])) {
		    				// On a match, the text built from earlier misses is cleared and the
		    				// loop stops, so sb2 is non-empty only if no prefix matched. With no
		    				// prefixes at all, no error is reported.
		    				sb2.setLength( 0 ); // 正常
		    				break;
		    			}
		    			if( sb2.length() != 0 ) {
		    				sb2.append(orValue);
		    			}
		    			sb2.append(csvs[i]).append("*");
		    		}

		    		if( sb2.length() != 0 ) {
		    			text = getErrorPropertyText("ERROR.STARTSWITH");
						if( FenvaDorUtil.isNullOrNone(text) ) {
							text = name + "は、「" + sb2 + "」でなければなりません。";
						}
						else {
							text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
							text = FenvaDorUtil.replace(text, "{{$VALUE}}", sb2.toString());
						}
						errorList.add(text);
						sb.append(text).append(sprChar);
		    		}
				}
			}
			else if (errorChecks[errorNumber].startsWith("LENGTH:")) {

	    		// LENGTH forms, counted in UTF-16 units: "<n" means shorter than n, ">n" longer
	    		// than n, "=n" exactly n, "-n" at most n, "n-" at least n, and "n-m" an inclusive
	    		// range. A leading "-" is tested before a trailing one, so "-5" means at most 5.
	    		// Empty values are checked too, so "" fails "5-".
	    		String compareLength = errorChecks[errorNumber].substring(7);

	    		if( (targetStr != null) && (!compareLength.equals("-")) && (!compareLength.equals("")) ) {
		    		try {
		    			if ( compareLength.charAt(0) == '<' ) {
		    				int nWkLen = Integer.parseInt(compareLength.substring(1));
		    				if( targetStr.length() >= nWkLen ) {
		    					text = getErrorPropertyText("ERROR.LENGTH.LESS");
								if( FenvaDorUtil.isNullOrNone(text) ) {
			    					text = name + "は、" + nWkLen + "より小さい長さでなければなりません。";
								}
								else {
									text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
									text = FenvaDorUtil.replace(text, "{{$VALUE}}", String.valueOf(nWkLen));
								}
								errorList.add(text);
								sb.append(text).append(sprChar);
		    				}
		    			}
		    			else if ( compareLength.charAt(0) == '>' ) {
		    				int nWkLen = Integer.parseInt(compareLength.substring(1));
		    				if( targetStr.length() <= nWkLen ) {
		    					text = getErrorPropertyText("ERROR.LENGTH.GREATER");
								if( FenvaDorUtil.isNullOrNone(text) ) {
			    					text = name + "は、" + nWkLen + "より大きい長さでなければなりません。";
								}
								else {
									text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
									text = FenvaDorUtil.replace(text, "{{$VALUE}}", String.valueOf(nWkLen));
								}
								errorList.add(text);
								sb.append(text).append(sprChar);
		    				}
		    			}
		    			else if ( compareLength.charAt(0) == '=' ) {
		    				int nWkLen = Integer.parseInt(compareLength.substring(1));
		    				if( targetStr.length() != nWkLen ) {
		    					text = getErrorPropertyText("ERROR.LENGTH.EQUALS");
								if( FenvaDorUtil.isNullOrNone(text) ) {
									text = name + "は、" + nWkLen + "の長さでなければなりません。";
								}
								else {
									text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
									text = FenvaDorUtil.replace(text, "{{$VALUE}}", String.valueOf(nWkLen));
								}
								errorList.add(text);
								sb.append(text).append(sprChar);
		    				}
		    			}
		    			else if ( compareLength.charAt(0) == '-' ) {
		    				int nWkLen = Integer.parseInt(compareLength.substring(1));
		    				if( targetStr.length() > nWkLen ) {
		    					text = getErrorPropertyText("ERROR.LENGTH.UNDER");
								if( FenvaDorUtil.isNullOrNone(text) ) {
			    					text = name + "は、" + nWkLen + "以下の長さでなければなりません。";
								}
								else {
									text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
									text = FenvaDorUtil.replace(text, "{{$VALUE}}", String.valueOf(nWkLen));
								}
								errorList.add(text);
								sb.append(text).append(sprChar);
		    				}
		    			}
		    			else if ( compareLength.charAt(compareLength.length()-1) == '-' ) {
		    				int nWkLen = Integer.parseInt(compareLength.substring(0, compareLength.length()-1));
		    				if( targetStr.length() < nWkLen ) {
		    					text = getErrorPropertyText("ERROR.LENGTH.OVER");
								if( FenvaDorUtil.isNullOrNone(text) ) {
			    					text = name + "は、" + nWkLen + "以上の長さでなければなりません。";
								}
								else {
									text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
									text = FenvaDorUtil.replace(text, "{{$VALUE}}", String.valueOf(nWkLen));
								}
								errorList.add(text);
								sb.append(text).append(sprChar);
		    				}
		    			}
		    			else if ( compareLength.indexOf("-") != -1 ) {
		    				// Here the dash sits between two numbers, so "3-8" accepts lengths 3
		    				// through 8. Text that is not a number throws and is ignored by the
		    				// catch below.
		    				int nWkLenMin = Integer.parseInt(compareLength.substring(0, compareLength.indexOf("-")));
		    				int nWkLenMax = Integer.parseInt(compareLength.substring(compareLength.indexOf("-")+1));
		    				if( targetStr.length() < nWkLenMin || targetStr.length() > nWkLenMax ) {
		    					text = getErrorPropertyText("ERROR.LENGTH.RANGE");
								if( FenvaDorUtil.isNullOrNone(text) ) {
			    					text = name + "は、「" + nWkLenMin + " - " + nWkLenMax + "」の長さでなければなりません。";
								}
								else {
									text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
									text = FenvaDorUtil.replace(text, "{{$VALUE}}", nWkLenMin + " - " + nWkLenMax);
								}
								errorList.add(text);
								sb.append(text).append(sprChar);
		    				}
		    			}
		    		}
		    		catch(Exception e) {
		    			// 長さ制限のデータが不正の場合、何もしない。
		    		}
				}
			}
			else if (errorChecks[errorNumber].startsWith("STRINGWIDTH:")) {

	    		// STRINGWIDTH counts each character as 1 if the platform default charset encodes
	    		// it in one byte, otherwise as 2. For example, "aあ" has width 3 when あ needs more
	    		// than one byte. An empty argument makes charAt throw, and the catch below ignores
	    		// the rule.
	    		String compareLength = errorChecks[errorNumber].substring(12);

	    		if( targetStr != null ) {
	    			int Len = 0;

	    			try {
	    				for (int i=0; i<targetStr.length(); i++) {
	    					if (targetStr.substring(i, i+1).getBytes().length != 1) {
	    						Len += 2;
	    					}
	    					else {
	    						Len += 1;
	    					}
	    				}

	    				// Only the forms "<n", ">n", "=n" and "n-m" exist here. "-5" goes to the
	    				// range branch, parses "" as the minimum, throws, and is ignored.
	    				if( compareLength.charAt(0) == '<' ) {
		    				int nWkLen = Integer.parseInt(compareLength.substring(1));
		    				if( Len >= nWkLen ) {
		    					text = getErrorPropertyText("ERROR.STRINGWIDTH.LESS");
								if( FenvaDorUtil.isNullOrNone(text) ) {
									// For "<11", the message states the equivalent bound of 10 or
									// less, as n-1.
									text = name + "は、" + (nWkLen-1) + "以下のバイト長でなければなりません。";
								}
								else {
									text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
									text = FenvaDorUtil.replace(text, "{{$VALUE}}", String.valueOf(nWkLen-1));
								}
								errorList.add(text);
								sb.append(text).append(sprChar);
		    				}
	    				}
	    				else if( compareLength.charAt(0) == '>' ) {
		    				int nWkLen = Integer.parseInt(compareLength.substring(1));
		    				if( Len <= nWkLen ) {
		    					text = getErrorPropertyText("ERROR.STRINGWIDTH.GREATER");
								if( FenvaDorUtil.isNullOrNone(text) ) {
									// For ">3", the message states the equivalent bound of 4 or
									// more, as n+1.
									text = name + "は、" + (nWkLen+1) + "以上のバイト長でなければなりません。";
								}
								else {
									text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
									text = FenvaDorUtil.replace(text, "{{$VALUE}}", String.valueOf(nWkLen+1));
								}
								errorList.add(text);
								sb.append(text).append(sprChar);
		    				}
	    				}
	    				else if( compareLength.charAt(0) == '=' ) {
		    				int nWkLen = Integer.parseInt(compareLength.substring(1));
		    				if( Len != nWkLen ) {
		    					text = getErrorPropertyText("ERROR.STRINGWIDTH.EQUALS");
								if( FenvaDorUtil.isNullOrNone(text) ) {
									text = name + "は、" + nWkLen + "のバイト長でなければなりません。";
								}
								else {
									text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
									text = FenvaDorUtil.replace(text, "{{$VALUE}}", String.valueOf(nWkLen));
								}
								errorList.add(text);
								sb.append(text).append(sprChar);
		    				}
	    				}
	    				else if ( compareLength.indexOf("-") != -1 ) {
		    				int nWkLenMin = Integer.parseInt(compareLength.substring(0, compareLength.indexOf("-")));
		    				int nWkLenMax = Integer.parseInt(compareLength.substring(compareLength.indexOf("-")+1));
		    				if( Len < nWkLenMin || Len > nWkLenMax )  {
		    					text = getErrorPropertyText("ERROR.STRINGWIDTH.RANGE");
								if( FenvaDorUtil.isNullOrNone(text) ) {
			    					text = name + "は、「" + nWkLenMin + " - " + nWkLenMax + "」のバイト長でなければなりません。";
								}
								else {
									text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
									text = FenvaDorUtil.replace(text, "{{$VALUE}}", nWkLenMin + " - " + nWkLenMax);
								}
								errorList.add(text);
								sb.append(text).append(sprChar);
		    				}
	    				}
	    			}
	    			catch (Exception e) {
	    				// 長さ制限のデータが不正の場合、何もしない。
	    			}
	    		}

			}
			else if (errorChecks[errorNumber].startsWith("PWD:")) {
				
				// PWD:min,max. Checks stop at the first failure, in this order: empty, shorter
				// than min, longer than max, then characters outside the allowed set. A missing
				// min or max uses 6 or 20.
				String pwdCnds = errorChecks[errorNumber].substring(errorChecks[errorNumber].indexOf(":")+1);
				
				String pwdCndRule[] = FenvaDorUtil.getStrings(pwdCnds, ",");
				
				int minLen = pwdCndRule.length > 0 ? FenvaDorUtil.s2i(pwdCndRule[0], 6) : 6;
				int maxLen = pwdCndRule.length > 1 ? FenvaDorUtil.s2i(pwdCndRule[1], 20) : 20;
				if( FenvaDorUtil.isNullOrNone(targetStr) ) {
					text = getErrorPropertyText("ERROR.PWD.NONE");
					if( FenvaDorUtil.isNullOrNone(text) ) {
						text = name + "が、未入力です。";
					}
					else {
						text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
					}
					errorList.add(text);
					sb.append(text).append(sprChar);
				}
				else if( targetStr.length() < minLen  ) {
					text = getErrorPropertyText("ERROR.PWD.MIN");
					if( FenvaDorUtil.isNullOrNone(text) ) {
						text = name + "が、" + minLen + "文字以上でなければなりません。";
					}
					else {
						text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
						text = FenvaDorUtil.replace(text, "{{$VALUE}}", String.valueOf(minLen));
					}
					errorList.add(text);
					sb.append(text).append(sprChar);
				}
				else if( targetStr.length() > maxLen ) {
					text = getErrorPropertyText("ERROR.PWD.MAX");
					if( FenvaDorUtil.isNullOrNone(text) ) {
						text = name + "が、" + maxLen + "文字以内でなければなりません。";
					}
					else {
						text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
						text = FenvaDorUtil.replace(text, "{{$VALUE}}", String.valueOf(maxLen));
					}
					errorList.add(text);
					sb.append(text).append(sprChar);
				}
				else if( !FenvaDorUtil.txtValidator(targetStr, "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ#$&()=|-[;:],./{+}") ) {
					text = getErrorPropertyText("ERROR.PWD.INVALID");
					if( FenvaDorUtil.isNullOrNone(text) ) {
						// removeText is given the allowed set, so the message can list the
						// characters of the value that are not allowed.
						text = name + "に、「" + FenvaDorUtil.removeText(targetStr, "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ#$&()=|-[;:],./{+}") + "」の文字は、ご利用できません。";
					}
					else {
						text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
						text = FenvaDorUtil.replace(text, "{{$VALUE}}", FenvaDorUtil.removeText(targetStr, "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ#$&()=|-[;:],./{+}"));
					}
					errorList.add(text);
					sb.append(text).append(sprChar);
				}
			}
			else if (errorChecks[errorNumber].startsWith("PWDMIN:")) {
				
				String pwdCnds = errorChecks[errorNumber].substring(errorChecks[errorNumber].indexOf(":")+1);
				
				// PWDMIN appends ",20" to its own argument, so "PWDMIN:8" runs as "PWD:8,20".
				// "PWDMIN:8,30" becomes "PWD:8,30,20", and the extra 20 is never read.
				String chkWk3 = getErrorString(name, targetStr, "PWD:" + pwdCnds + ",20", sprChar);
				if( !FenvaDorUtil.isNullOrNone(chkWk3) ) {
					sb.append(chkWk3);
				}
				
			}
			else if (errorChecks[errorNumber].startsWith("EMAIL:")) {

    			// The address format check is delegated to emailValidator. An empty value passes.
    			if ( (!targetStr.equals("")) && (!FenvaDorUtil.emailValidator(targetStr)) ) {
    				text = getErrorPropertyText("ERROR.EMAIL");
					if( FenvaDorUtil.isNullOrNone(text) ) {
						text = name + "が正しくありません。";
					}
					else {
						text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
					}
					errorList.add(text);
					sb.append(text).append(sprChar);
    			}

			}
			else if (errorChecks[errorNumber].startsWith("MOBILEEMAIL:")) {

    			// Only a carrier result of "pc" is rejected, so any other result from
    			// getCarrierFromMail is accepted as a mobile address.
    			if( (!targetStr.equals("")) && (FenvaDorUtil.getCarrierFromMail(targetStr).equals("pc")) ) {
	            	text = getErrorPropertyText("ERROR.MOBILEEMAIL");
					if( FenvaDorUtil.isNullOrNone(text) ) {
						text = name + "には携帯アドレスのみです。";
					}
					else {
						text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
					}
					errorList.add(text);
					sb.append(text).append(sprChar);
    			}

			}
			else if (errorChecks[errorNumber].startsWith("TEL:")) {

    			// The space is part of the allowed set, so "03 (1234) 5678" passes.
    			String whiteList = "0123456789+-( )";
		    	if( (!targetStr.equals("")) && (!FenvaDorUtil.txtValidator(targetStr, whiteList)) ) {
		    		text = getErrorPropertyText("ERROR.TEL");
					if( FenvaDorUtil.isNullOrNone(text) ) {
						text = name + "には、「" + whiteList + "」以外は使用できません。";
					}
					else {
						text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
						text = FenvaDorUtil.replace(text, "{{$VALUE}}", whiteList);
					}
					errorList.add(text);
					sb.append(text).append(sprChar);
    			}

			}
			else if (errorChecks[errorNumber].startsWith("NUMBER:")) {
				if (!targetStr.equals("")) {
					// Only digits are allowed, so a sign, decimal point or grouping comma fails.
					if (!FenvaDorUtil.txtValidator(targetStr, "0123456789")) {
						text =  getErrorPropertyText("ERROR.NUMBER");
						if( FenvaDorUtil.isNullOrNone(text) ) {
							text = name + "には、数字しか設定できません。";
						}
						else {
							text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
						}
						errorList.add(text);
						sb.append(text).append(sprChar);
					}
				}
			}
			else if (errorChecks[errorNumber].startsWith("INTEGER:")) {
				if (!targetStr.equals("")) {
					try {
						// Long.parseLong accepts a leading "+" or "-" but not spaces. It also
						// rejects values outside the long range, such as 20 digits.
						Long.parseLong(targetStr);
					}
					catch (Exception e) {
						text =  getErrorPropertyText("ERROR.INTEGER");
						if( FenvaDorUtil.isNullOrNone(text) ) {
							text = name + "には、整数しか設定できません。";
						}
						else {
							text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
						}
						errorList.add(text);
						sb.append(text).append(sprChar);
					} 
				}
			}
			else if (errorChecks[errorNumber].startsWith("DOUBLE:")) {
				if (!targetStr.equals("")) {
					try {
						// Double.parseDouble trims surrounding whitespace and accepts exponents
						// such as "1e3", as well as "NaN" and "Infinity".
						Double.parseDouble(targetStr);
					}
					catch (Exception e) {
						text =  getErrorPropertyText("ERROR.DOUBLE");
						if( FenvaDorUtil.isNullOrNone(text) ) {
							text = name + "には、小数しか設定できません。";
						}
						else {
							text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
						}
						errorList.add(text);
						sb.append(text).append(sprChar);
					} 
				}
			}
			else if (errorChecks[errorNumber].startsWith("DECIMAL:")) {
				if (!targetStr.equals("")) {
					try {
						// The whole rule is split on ":", so eData[0] is "DECIMAL", eData[1] is
						// "x,y" (allowed integer and fraction digits), and eData[2] is an optional
						// separator character that defaults to ".".
						String eData[] = FenvaDorUtil.getStrings(errorChecks[errorNumber], ":");
						String r = eData.length > 2 ? eData[2] : ".";
						if (r.equals("")) {
							r = ".";
						}

						boolean errorExist = false;

						// If "x,y" has no comma, pos is -1, the substring call below throws, and
						// the catch reports ERROR.DECIMAL.FORMAT.
						int pos = eData[1].indexOf(",");

						// For example, with "DECIMAL:5,2" and value "123.456", the integer part
						// "123" is within 5 digits but the fraction "456" exceeds 2, so an error
						// is reported.
						int x = FenvaDorUtil.s2i(eData[1].substring(0, pos), 11);
						int y = FenvaDorUtil.s2i(eData[1].substring(pos+1), 0);

						pos = targetStr.indexOf(r);
						if (pos == -1) {
							// Without a separator, only the character count is compared with x.
							if (targetStr.length() > x) {
								errorExist = true;
							}
						}
						else {
							// Both parts go through Integer.parseInt, and leading integer zeros don't count
							// and "007.5" has one integer digit.
							String wkInt = String.valueOf(Integer.parseInt(targetStr.substring(0, pos)));
							String wkFloat = targetStr.substring(pos+1);
							// This parse only checks that the fraction is numeric. "12." leaves an
							// empty fraction, which throws and leads to the format message.
							Integer.parseInt(wkFloat);

							if ( (wkInt.length() > x) || (wkFloat.length() > y) ) {
								errorExist = true;
							}
						}
	
						if (errorExist) {
							text = getErrorPropertyText("ERROR.DECIMAL");
							if( FenvaDorUtil.isNullOrNone(text) ) {
								text = name + "には、小数の桁「" + x + "," + y + "」が正しくありません。";
							}
							else {
								text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
								text = FenvaDorUtil.replace(text, "{{$VALUE}}", x + "," + y);
							}
							errorList.add(text);
							sb.append(text).append(sprChar);
						}
					}
					catch (Exception e) {
						text = getErrorPropertyText("ERROR.DECIMAL.FORMAT");
						if( FenvaDorUtil.isNullOrNone(text) ) {
							text = name + "には、小数しか設定できません。";
						}
						else {
							text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
						}
						errorList.add(text);
						sb.append(text).append(sprChar);
					}
				}
			}
			else if (errorChecks[errorNumber].startsWith("DECIMALFORMAT:")) {
				if (!targetStr.equals("")) {
					try {
						String rule = errorChecks[errorNumber].substring(errorChecks[errorNumber].indexOf(":")+1);
						// An invalid pattern makes the DecimalFormat constructor throw, and a
						// value that is not numeric makes parseDouble throw. Both lead to the same
						// message, and the formatted text is discarded.
						DecimalFormat df = new DecimalFormat(rule);
						df.format(Double.parseDouble(targetStr) );
					}
					catch (Exception e) {
						text = getErrorPropertyText("ERROR.DECIMALFORMAT");
						if( FenvaDorUtil.isNullOrNone(text) ) {
							text = name + "の小数点フォーマットが正しくありません。";
						}
						else {
							text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
						}
						errorList.add(text);
						sb.append(text).append(sprChar);
					}
				}
			}
			else if (errorChecks[errorNumber].startsWith("IPADDRESS:")) {

				if( !targetStr.equals("") ) {

					// CIDR mode is on when "CIDR" appears anywhere in the rule, for example
					// "IPADDRESS:CIDR". It allows "/" and a prefix length after the last octet.
					boolean cidr = errorChecks[errorNumber].indexOf("CIDR") != -1 ? true : false;

					String charsMark = "0123456789.";
					if( cidr ) {
						charsMark += "/";
					}

					if( !FenvaDorUtil.txtValidator(targetStr, charsMark) ) {
						// IPアドレス形式でない場合、エラー
						text = getErrorPropertyText("ERROR.IPADDRESS.INVALID");
						if( FenvaDorUtil.isNullOrNone(text) ) {
			    			text = name + "には、「" + charsMark + "」しか設定できません。";
						}
						else {
							text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
							text = FenvaDorUtil.replace(text, "{{$VALUE}}", charsMark);
						}
						errorList.add(text);
						sb.append(text).append(sprChar);
					}
					else {
						// Exactly four dot-separated parts are required, so "1.2.3" and
						// "1.2.3.4.5" both get the format message.
						String ipAddress[] = FenvaDorUtil.getStrings(targetStr, ".");
				    	if( ipAddress == null || ipAddress.length != 4 ) {
			    			String ipFormat = cidr ? "xxx.xxx.xxx.xxx/xx" : "xxx.xxx.xxx.xxx";
					    	text = getErrorPropertyText("ERROR.IPADDRESS.FORMAT");
							if( FenvaDorUtil.isNullOrNone(text) ) {
								text = name + "には、" + ipFormat + "と設定してください。";
							}
							else {
								text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
								text = FenvaDorUtil.replace(text, "{{$VALUE}}", ipFormat);
							}
							errorList.add(text);
							sb.append(text).append(sprChar);
				    	}
				    	else {
				    		for( int k=0; k<ipAddress.length; k++ ) {
					    		if( cidr && k==3 ) {
					    			int p = ipAddress[k].indexOf("/");
					    			if( p != -1 ) {
					    				int cidrVal = FenvaDorUtil.s2i( ipAddress[k].substring(p+1), -1 );
					    				ipAddress[k] = ipAddress[k].substring(0, p);

					    				if( cidrVal < 8 || cidrVal > 32 ) {
											// CIDRの値が対象外
											text = getErrorPropertyText("ERROR.IPADDRESS.CIDR");
											if( FenvaDorUtil.isNullOrNone(text) ) {
												text = name + "のCIDRが正しくありません。";
											}
											else {
												text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
											}
											errorList.add(text);
											sb.append(text).append(sprChar);
											break;
					    				}
					    			}
					    		}

				    			// Each octet must be from 0 to 255. The loop stops at the first
				    			// bad octet or bad prefix length, so each address gets at most one
				    			// message.
				    			int ipn = FenvaDorUtil.s2i( ipAddress[k], -1 );
				    			if( ipn < 0 || ipn > 255 ) {
									// iPアドレスの値が対象外
									text = getErrorPropertyText("ERROR.IPADDRESS.RANGE");
									if( FenvaDorUtil.isNullOrNone(text) ) {
										text = name + "には、0 - 255までの数字を設定してください。";
									}
									else {
										text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
									}
									errorList.add(text);
									sb.append(text).append(sprChar);
				    				break;
				    			}
				    		}

				    	}
					}
				}
			}
			else if (errorChecks[errorNumber].startsWith("IPADDRESSES:")) {

				if( !targetStr.equals("") ) {

					// Each comma-separated address is validated by a recursive IPADDRESS check
					// that reuses this rule's argument, so CIDR mode carries over. Each bad
					// address adds its own message.
					String ips[] = FenvaDorUtil.getStrings(targetStr, ",");

					for(int i=0; i<ips.length; i++) {
						String str = getErrorString( name, ips[i], "IPADDRESS:" + errorChecks[errorNumber].substring(errorChecks[errorNumber].indexOf(":")+1), sprChar ); 
						if( !FenvaDorUtil.isNullOrNone(str) ) {
							sb.append(str);
						}
					}

				}

			}
			else if (errorChecks[errorNumber].startsWith("ALPHA:")) {
	    		// ALPHA fails when the value's byte count in the given charset (Shift_JIS by
	    		// default) differs from its character count. For example, "abあ" has 3 characters
	    		// but 4 Shift_JIS bytes. An unknown charset name throws
	    		// UnsupportedEncodingException to the caller.
	    		String charCode = errorChecks[errorNumber].substring(errorChecks[errorNumber].indexOf(":")+1);
	    		if( charCode.equals("") ) charCode = "Shift_JIS";
	    		if( (!targetStr.equals("")) && ((targetStr.length() != targetStr.getBytes(charCode).length)) ) {
	    			text = getErrorPropertyText("ERROR.ALPHA");
					if( FenvaDorUtil.isNullOrNone(text) ) {
	    				text = name + "には、英数字記号しか設定できません。";
					}
					else {
						text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
					}
					errorList.add(text);
					sb.append(text).append(sprChar);
	    		}
			}
			else if (errorChecks[errorNumber].startsWith("TEXT:")) {
				// TEXT: the argument, after token expansion, is the set of allowed characters
				// passed to txtValidator.
				String chckStr = errorChecks[errorNumber].substring(5);
				chckStr = FenvaDorUtil.replace(chckStr, replaceTargetMap);
	    		if( (!targetStr.equals("")) && (!FenvaDorUtil.txtValidator(targetStr, chckStr)) ) {
	    			text = getErrorPropertyText("ERROR.TEXT");
					if( FenvaDorUtil.isNullOrNone(text) ) {
	    				text = name + "には、「" + chckStr + "」しか設定できません。";
					}
					else {
						text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
						text = FenvaDorUtil.replace(text, "{{$VALUE}}", chckStr);
					}
					errorList.add(text);
					sb.append(text).append(sprChar);
	    		}
			}
			else if (errorChecks[errorNumber].startsWith("HTML:TAG:COMMENT:")) {
				
				if( (!targetStr.equals("")) ) {
					
		    		// The value is walked pair by pair, pairing each "<!--" with the next "-->".
		    		// For example, "a<!--x-->b" has a pair at 1 and 6, and the next searches
		    		// return -1 for both, which ends with no error.
		    		int nBegins = targetStr.indexOf("<!--");
		    		int nEnds = targetStr.indexOf("-->");
	
		    		boolean isError = false;
		    		while( true ) {
		    			// An error is reported when a close comes before its open, an open has no
		    			// close, a close has no open, or the close overlaps the open. In "<!-->",
		    			// the close at 2 is less than 0+4.
		    			if( (nBegins > nEnds) || ((nBegins != -1) && (nEnds == -1)) || ((nBegins == -1) && (nEnds != -1)) || ((nBegins != -1) && (nEnds < nBegins+4)) ) {
		    				isError = true;
		    				break;
		    			}
		    			else if( (nBegins == -1) && (nEnds == -1) ) {
		    				isError = false;
		    				break;
		    			}
	
		    			// コメント内のデータチェック
		    			String tagTexts = targetStr.substring(nBegins+4, nEnds);
		    			// A second "<!--" inside a comment body counts as nesting and is an error.
		    			if( tagTexts.indexOf("<!--") != -1 ) {
		    				isError = true;
		    				break;
		    			}
	
		    			// The next open is searched from the last close, and the next close from
		    			// one past it. For example, the extra "-->" in "<!--a-->-->" is found
		    			// while no open remains, so an error is reported.
		    			nBegins = targetStr.indexOf("<!--", nEnds);
		    			if( nBegins == -1 ) {
		    				nEnds = targetStr.indexOf("-->", nEnds+1);
		    			}
		    			else {
		    				nEnds = targetStr.indexOf("-->", nEnds+1);
		    			}
		    		}
	
		    		if( isError ) {
		    			text = getErrorPropertyText("ERROR.HTML.TAG.COMMENT");
						if( FenvaDorUtil.isNullOrNone(text) ) {
	    					text = name + "のコメントタグの設定が正しくありません。";
						}
						else {
							text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
						}
						errorList.add(text);
						sb.append(text).append(sprChar);
		    		}
				}
			}
			else if (errorChecks[errorNumber].startsWith("COMBINE:")) {
				
				if( !targetStr.equals("") ) {

		    		// COMBINE: each non-empty comma-separated scope needs at least one character
		    		// of the value. $0-9, $a-Z, $A-Z and $a-z are named sets, and any other scope
		    		// is used literally as a set of characters.
		    		String errorStr = errorChecks[errorNumber].substring(errorChecks[errorNumber].indexOf(":")+1);
		    		String scopes[] = FenvaDorUtil.getStrings( errorStr, "," );
		    		if( scopes.length != 0 ) {
			    		String scopetext = "";
			    		boolean cnt = true;

			    		int nIncludeCount = 0;
			    		int nScopeCount = 0;
			    		for(int i=0; i<scopes.length; i++) {
			    			if( scopes[i].equals("") ) {
			    				continue;
			    			}
			    			nScopeCount++;

			    			String checkTargetStr = scopes[i];
			    			if( "$0-9".equals(scopes[i]) ) {
			    				// The "$" is removed so the message shows "[0-9]" rather than
			    				// "[$0-9]".
			    				scopes[i] = scopes[i].substring(1);
			    				checkTargetStr = "0123456789";
			    			}
			    			else if( "$a-Z".equals(scopes[i]) ) {
			    				scopes[i] = scopes[i].substring(1);
			    				checkTargetStr = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
			    			}
			    			else if( "$A-Z".equals(scopes[i]) ) {
			    				scopes[i] = scopes[i].substring(1);
			    				checkTargetStr = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
			    			}
			    			else if( "$a-z".equals(scopes[i]) ) {
			    				scopes[i] = scopes[i].substring(1);
			    				checkTargetStr = "abcdefghijklmnopqrstuvwxyz";
			    			}
			    			

			    			if( cnt ) {
			    				cnt = false;
			    			}
			    			else {
			    				scopetext += ",";
			    			}
			    			scopetext += "[" + scopes[i] + "]";

			    			// nIncludeCount rises at most once per scope, because the first
			    			// matching character breaks out. For example, "COMBINE:$0-9,$a-z" with
			    			// value "abc" gives 1 of 2 scopes, and the message is built from
			    			// "[0-9],[a-z]".
			    			for (int j = 0; j < targetStr.length(); j++) {
			    				boolean flg = false;
			    				String chr = targetStr.substring(j, j+1);

			    				for ( int k=0; k<checkTargetStr.length(); k++ ) {
			    					String cmpChr = checkTargetStr.substring(k, k+1);

			    					// Both strings are one character long here, so this is a
			    					// character equality test.
			    					if ( cmpChr.indexOf(chr) != -1 ) {
			    						flg = true;
			    						break;
			    					}
			    				}

			    				if( flg ) {
			    					nIncludeCount++;
			    					break;
			    				}
			    			}

			    		}

			    		if( nIncludeCount != nScopeCount ) {
			    			text = getErrorPropertyText("ERROR.COMBINE");
							if( FenvaDorUtil.isNullOrNone(text) ) {
								text = name + "には、" + scopetext + "が" + "それぞれ1文字以上、設定する必要があります。";
							}
							else {
								text = FenvaDorUtil.replace(text, "{{$NAME}}", name);
								text = FenvaDorUtil.replace(text, "{{$VALUE}}", scopetext);
							}
							errorList.add(text);
							sb.append(text).append(sprChar);
			    		}
		    		}

				}
			}
		}
		
		return sb.toString();
	}
	
	// 汎用処理
	public String getErrorPropertyText(String code) {
		// A null here means no template exists, which every check treats as "use the built-in
		// message".
		return errorMessageMap == null ? null : errorMessageMap.get(code);
	}
	
	// single method
	public String getErrorString(String name, String value, String ruleList) throws Exception {
		// The rules arrive as one "|"-separated string, and each message ends in "\r\n". For
		// example, getErrorString("Age", "150", "MUST|NUMBER:|RANGE:0,120") returns only the RANGE
		// message.
		return getErrorString(name, value, FenvaDorUtil.getStrings(ruleList, "|"), "\r\n");
	}
	/**
	 * This is the same as the overload above, but the caller chooses the separator. The recursive
	 * checks use this form so that inner messages keep the outer separator.
	 */
	public String getErrorString(String name, String value, String ruleList, String sprChar) throws Exception {
		return getErrorString(name, value, FenvaDorUtil.getStrings(ruleList, "|"), sprChar);
	}
	
}
