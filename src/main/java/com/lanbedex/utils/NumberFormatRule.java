package com.lanbedex.utils;

import java.util.ArrayList;

/**
 * How phone numbers of one country prefix are written: length limits, whether a leading zero is
 * allowed, the national code and the prefixes dialled for international calls.
 */
public class NumberFormatRule {
	private String				_country;
	private long				_prefix;
	private int					_minLen;
	private int					_maxLen;
	private boolean				_allowZero;
	private String				_nationalCode;
	private ArrayList<String>	_intlPrefixes	= new ArrayList<String>();

	public NumberFormatRule(String country, long prefix, int minLen, int maxLen, boolean allowZero, String nationalCode) {
		_country = country;
		_prefix = prefix;
		_minLen = minLen;
		_maxLen = maxLen;
		_allowZero = allowZero;
		_nationalCode = nationalCode;
	}

	public ArrayList<String> getIntlPrefixes() {
		return _intlPrefixes;
	}
}
