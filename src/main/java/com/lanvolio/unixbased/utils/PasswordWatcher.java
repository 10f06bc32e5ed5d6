/*
 * Rates a password field and marks it and its confirmation field as in error while the user types.
 * The constructor attaches this watcher to both fields, so a change in either reruns
 * onTextChanged, which reads both texts, rates the password through getPasswordLevel and sets each
 * field's selected state as its error flag. setPasswordLevel chooses which character classes are
 * required and whether an empty password counts as an error.
 */
package com.lanvolio.unixbased.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unused")
public class PasswordWatcher implements TextWatcher {
	/**
	 * EMPTY, SHORT and LONG are decided by length alone; EASY, NORMAL and STRONG by counting
	 * character classes.
	 */
	public static final int EMPTY = 0;
	public static final int SHORT = 1;
	public static final int LONG = 2;
	public static final int EASY = 3;
	public static final int NORMAL = 4;
	public static final int STRONG = 5;
	
	
	// views
	private final TextView password;
	private final TextView confirm;
	
	// check levels
	private boolean empty = false;
	/**
	 * When empty is false, an empty password is not flagged; only SHORT, LONG and EASY count as
	 * errors.
	 */
	private boolean alphabet = false;
	private boolean upperLower = false;
	private boolean number = false;
	private boolean special = false;
	
	
	public PasswordWatcher(TextView pw, TextView confirm_pw) {
		password = pw;
		confirm = confirm_pw;
		
		password.addTextChangedListener(this);
		confirm.addTextChangedListener(this);
	}
	
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int before, int count) {}
	
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String pwTxt, confirmTxt;
		int pwLevel;
		boolean isPwError, isConfirmError;
		
		pwTxt = password.getText().toString();
		confirmTxt = confirm.getText().toString();
		
		pwLevel = getPasswordLevel();
		isPwError = (pwLevel == SHORT || pwLevel == LONG || pwLevel == EASY);
		if(empty) {
			isPwError = (isPwError || pwLevel == EMPTY);
		}
		// An exact match check, so an empty confirmation under a filled password is an error.
		isConfirmError = !pwTxt.equals(confirmTxt);
		
		// The error state is carried by the views' selected flag, not by an error message.
		password.setSelected(isPwError);
		confirm.setSelected(isConfirmError);
	}
	
	
	@Override
	public void afterTextChanged(Editable s) {}
	
	
	public void setPasswordLevel(boolean checkEmpty, boolean requiredAlphabet, boolean requiredUpperLower, boolean requiredNumber, boolean requiredSpecial) {
		empty = checkEmpty;
		alphabet = requiredAlphabet;
		upperLower = requiredUpperLower;
		number = requiredNumber;
		special = requiredSpecial;
	}
	
	
	
	public int getPasswordLevel() {
		String password;
		Matcher m;
		int passLevel;
		boolean isAlpha, isUpper, isLower, isNumber, isSpecial;
		
		password = this.password.getText().toString();
		
		if(password.isEmpty()) {
			return EMPTY;
		}
		// Accepted length is 8 to 32 characters inclusive.
		if(password.length() < 8) {
			return SHORT;
		}
		if(password.length() > 32) {
			return LONG;
		}
		
		passLevel = 0;
		
		// Each class scores one point if it appears anywhere in the text; find catches partial
		// matches when matches fails.
		isNumber = (m = Pattern.compile("[0-9]+").matcher(password)).matches() || m.find();
		if(isNumber) {
			passLevel += 1;
		}
		isLower = (m = Pattern.compile("[a-z]+").matcher(password)).matches() || m.find();
		if(isLower) {
			passLevel += 1;
		}
		isUpper = (m = Pattern.compile("[A-Z]+").matcher(password)).matches() || m.find();
		if(isUpper) {
			passLevel += 1;
		}
		isSpecial = (m = Pattern.compile("[^0-9a-zA-Z]+").matcher(password)).matches() || m.find();
		if(isSpecial) {
			passLevel += 1;
		}
		isAlpha = (isUpper || isLower);
		
		// check require options
		if((alphabet && !isAlpha) || (upperLower && !(isUpper && isLower)) || (number && !isNumber) || (special && !isSpecial)) {
			passLevel = 0;
		}
		
		// Example: "abcdefg1" has lower case and a digit, score 2, NORMAL; "abcdefG1" scores 3,
		// STRONG; with upper and lower required, "abcdefg1" becomes EASY.
		if(passLevel < 2) {
			return EASY;
		}
		else if(passLevel < 3) {
			return NORMAL;
		}
		else {
			return STRONG;
		}
	}   // end of getPasswordLevel
}   // end of PasswordWatcher
