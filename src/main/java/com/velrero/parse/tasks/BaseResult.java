/*
 * Holds a background task's outcome: an error flag, message and code.
 */
package com.velrero.parse.tasks;

public class BaseResult {
	
	public boolean error;
	
	public String message;
	
	public String code;
}
