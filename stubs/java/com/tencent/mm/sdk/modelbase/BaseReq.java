/** Stand-in for the old WeChat SDK's request base class (not served here). */
package com.tencent.mm.sdk.modelbase;

public class BaseReq {
}
