/** Stand-in for the speech-evaluation SDK's online error. */
package com.unisound.edu.oraleval.sdk.sep15;

public class SDKError {

	/** No text to evaluate. */
	public static final int NO_TEXT = 1;
	/** The recording could not be saved. */
	public static final int AUDIO_NOT_SAVED = 2;

	public int errno;

	public SDKError(int errno) {
		this.errno = errno;
	}

	@Override
	public String toString() {
		String what = errno == NO_TEXT ? " (no text)" : errno == AUDIO_NOT_SAVED ? " (audio not saved)" : "";
		return "SDKError errno=" + errno + what;
	}
}
