// Stand-in for the Tappx banner view; the app only declares a field of this type.
package com.tappx.sdk.android;

public class TappxBanner {
}
