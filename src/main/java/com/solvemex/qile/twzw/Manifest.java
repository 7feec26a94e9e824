/*
 * Groups three custom download-manager permission names as string constants in a nested permission
 * class, so code can refer to them by field.
 */
package com.solvemex.qile.twzw;

public final class Manifest
{

	public static final class permission
	{

		public static final String ACCESS_DOWNLOAD_MANAGER = "com.library.permission.ACCESS_DOWNLOAD_MANAGER";
		public static final String ACCESS_DOWNLOAD_MANAGER_ADVANCED = "com.library.permission.ACCESS_DOWNLOAD_MANAGER_ADVANCED";
		public static final String SEND_DOWNLOAD_COMPLETED_INTENTS = "com.library.permission.SEND_DOWNLOAD_COMPLETED_INTENTS";


		public permission()
		{
		}
	}

	
}
