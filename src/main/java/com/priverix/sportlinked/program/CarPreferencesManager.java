/*
 * Keeps one process-wide car preferences message, null until set, which the car screens read and
 * replace.
 */
package com.priverix.sportlinked.program;

import com.priverix.navajo.document.Message;

public class CarPreferencesManager
{
	private static Message carPreferences; 
	
	public static void setCarPreferences(Message carPreferences)
	{
		CarPreferencesManager.carPreferences = carPreferences;
	}
	
	public static Message getCarPreferences()
	{
		return carPreferences;
	}
}
