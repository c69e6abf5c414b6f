/** Stand-in for the old WeChat SDK's response base class: 0 ok, -1 error, -2 cancelled. */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {

	public int errCode;
}
