/*
 * Holds the app's message permission name as a string constant.
 */
package com.dalriria.musicfc;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.dalriria.musicfc.permission.C2D_MESSAGE";
	}
}
