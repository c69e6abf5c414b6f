/*
 * Callback through which a payment outcome is handed over as an Intent.
 */
package com.king.naturally.spell.util;

import android.content.Intent;

public interface PayListioner {
	void payState(Intent data);
}
