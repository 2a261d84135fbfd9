package com.obnolix.passenger;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.StringTokenizer;

public class SharedPreferencesManager {

    private static SharedPreferences mSharedPref;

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

    public static String getDecimalFormattedString(String value)
    {
        StringTokenizer lst = new StringTokenizer(value, ".");
        String str1 = value;
        String str2 = "";
        if (lst.countTokens() > 1)
        {
            str1 = lst.nextToken();
            str2 = lst.nextToken();
        }
        String str3 = "";
        int i2 = 0;
        int i1 = str1.length() - 1;
        if (str1.length() > 0 && str1.charAt(str1.length() - 1) == '.')
        {
            i1--;
            str3 = ".";
        }
        for (int k = i1; k >= 0; k--)
        {
            if (i2 == 3 && str1.charAt(k) != '-')
            {
                str3 = "," + str3;
                i2 = 0;
            }
            str3 = str1.charAt(k) + str3;
            i2++;
        }
        if (str2.length() > 0) {
            str3 = str3 + "." + str2;
        }
        return str3;
    }
}
