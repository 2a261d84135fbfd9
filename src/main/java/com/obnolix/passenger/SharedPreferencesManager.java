/*
 * Gives static access to a single private preferences file named "userPref". init must run once
 * before any other call, because every method uses mSharedPref directly and would throw
 * NullPointerException while it is null. Typed read/write pairs cover strings, booleans and ints,
 * and fixed keys hold the phone number, password, token and active map index. Each write commits
 * synchronously. A thousands-separator formatter for numeric strings sits in the same class.
 */
package com.obnolix.passenger;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.StringTokenizer;

public class SharedPreferencesManager {

    private static SharedPreferences mSharedPref;

    /**
     * Later calls keep the first preferences object, even if a different context is passed.
     */
    public static void init(Context context) {
        if(mSharedPref == null)
            mSharedPref = context.getSharedPreferences("userPref",Context.MODE_PRIVATE);
    }

    public static String read(String key, String defValue) {
        return mSharedPref.getString(key, defValue);
    }
    public static void write(String key, String value) {
        SharedPreferences.Editor prefsEditor = mSharedPref.edit();
        prefsEditor.putString(key, value);
        prefsEditor.commit();
    }
    public static boolean read(String key, boolean defValue) {
        return mSharedPref.getBoolean(key, defValue);
    }
    public static void write(String key, boolean value){
        SharedPreferences.Editor prefsEditor = mSharedPref.edit();
        prefsEditor.putBoolean(key, value);
        prefsEditor.commit();
    }
    public static void write(String key, int value){
        SharedPreferences.Editor prefsEditor = mSharedPref.edit();
        prefsEditor.putInt(key, value);
        prefsEditor.commit();
    }
    /**
     * Returns a boxed Integer, so callers such as the switch on "localetag" unbox it.
     */
    public static Integer read(String key, int defValue) {
        return mSharedPref.getInt(key, defValue);
    }
    public static void writeActiveMapIndex(int activeMapIndex) {
        SharedPreferences.Editor prefsEditor = mSharedPref.edit();
        prefsEditor.putInt("activeMapIndex", activeMapIndex);
        prefsEditor.commit();
    }
    public static Integer readActiveMapIndex() {
        return mSharedPref.getInt("activeMapIndex", 0);
    }

    /**
     * readTel and readPass return empty strings when nothing is stored; the settings requests send
     * them as they are.
     */
    public static String readTel() {
        return mSharedPref.getString("USERNAME", "");
    }
    public static String readPass() {
        return mSharedPref.getString("PASSWORDUSER", "");
    }
    public static String readToken() {
        return mSharedPref.getString("TOKEN", "");
    }
    public static void writeTel(String tel) {
        SharedPreferences.Editor prefsEditor = mSharedPref.edit();
        prefsEditor.putString("USERNAME", tel);
        prefsEditor.commit();
    }
    public static void writePass(String pass) {
        SharedPreferences.Editor prefsEditor = mSharedPref.edit();
        prefsEditor.putString("PASSWORDUSER", pass);
        prefsEditor.commit();
    }
    public static void writeToken(String token) {
        SharedPreferences.Editor prefsEditor = mSharedPref.edit();
        prefsEditor.putString("TOKEN", token);
        prefsEditor.commit();
    }

    /**
     * Splits off the part after the first '.' and inserts a comma before every third digit,
     * counting from the right. For example, "1234567.89" becomes "1,234,567.89", and "-123456"
     * becomes "-123,456" because no comma is placed before a '-'. An empty string returns "".
     */
    public static String getDecimalFormattedString(String value)
    {
        StringTokenizer parts = new StringTokenizer(value, ".");
        String integerPart = value;
        String fractionPart = "";
        // The tokenizer drops empty pieces, so "123." yields one token and the whole string, dot
        // included, stays in integerPart. Only the first two tokens are used when there are more.
        if (parts.countTokens() > 1)
        {
            integerPart = parts.nextToken();
            fractionPart = parts.nextToken();
        }
        String formatted = "";
        int digitCount = 0;
        int lastIndex = integerPart.length() - 1;
        // Keeps a trailing dot: "123." skips the dot in the loop and ends as "123.".
        if (integerPart.length() > 0 && integerPart.charAt(integerPart.length() - 1) == '.')
        {
            lastIndex--;
            formatted = ".";
        }
        for (int k = lastIndex; k >= 0; k--)
        {
            if (digitCount == 3 && integerPart.charAt(k) != '-')
            {
                formatted = "," + formatted;
                digitCount = 0;
            }
            formatted = integerPart.charAt(k) + formatted;
            digitCount++;
        }
        if (fractionPart.length() > 0) {
            formatted = formatted + "." + fractionPart;
        }
        return formatted;
    }
}
