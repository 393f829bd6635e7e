/*
 * Holds one constant, the full name string of the app's C2D_MESSAGE permission.
 */
package com.draratro.pmo.pmoa;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "jp.co.draratro.tablet.PersonalSpace.permission.C2D_MESSAGE";
	}
}
