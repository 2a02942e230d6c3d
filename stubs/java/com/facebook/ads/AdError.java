// Stand-in for the native ad network's error (not served; ad services are not rebuilt).
package com.facebook.ads;

public class AdError {
}
