package com.solritia.locator_gprs;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
	public static final class permission {
		/**
		 * Permission name string: the app package name followed by ".permission.C2D_MESSAGE".
		 */
		public static final String C2D_MESSAGE = "com.solritia.locator_gprs.permission.C2D_MESSAGE";
	}
}
