// Stand-in for the WeChat SDK's IWXAPI: the app only holds the object and calls nothing on it.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
}
