/** Stand-in for the speech-evaluation SDK's session interface (the SDK is not served here). */
package com.unisound.edu.oraleval.sdk.sep15;

public interface IOralEvalSDK {

	enum EndReason {
		USER_ACTION
	}

	/** Errors of the offline engine; there is none here, so it is always null. */
	class OfflineSDKError {
	}

	interface ICallback {
		void onAudioData(IOralEvalSDK sdk, byte[] bytes, int offset, int len);

		void onError(IOralEvalSDK sdk, SDKError error, OfflineSDKError offlineError);

		void onStart(IOralEvalSDK sdk, int errorCode);

		void onStop(IOralEvalSDK sdk, String resultJson, boolean isOralEvalFinished,
				String audioUrl, EndReason reason);

		void onVolume(IOralEvalSDK sdk, int volume);
	}

	/** Ends the recording; onStop follows with the result. */
	void stop();
}
