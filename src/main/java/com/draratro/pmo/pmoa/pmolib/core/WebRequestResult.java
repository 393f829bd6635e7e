/*
 * Declares WebRequestResult, a public class with no fields or methods of its own.
 */
package com.draratro.pmo.pmoa.pmolib.core;

public class WebRequestResult {
}
