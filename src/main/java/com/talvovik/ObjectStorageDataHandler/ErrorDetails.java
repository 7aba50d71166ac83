/*
 * FillError sets both fields; an untouched instance keeps code 0 and an empty message.
 */
package com.talvovik.ObjectStorageDataHandler;

/**
 * The error of one object storage call: the HTTP status (or -1 when no answer came) and its message.
 */
public class ErrorDetails {
	public int errorCode;
	public String errorMessage = "";
}
