// Stand-in for the native ad network's ad type (not served; ad services are not rebuilt).
package com.facebook.ads;

public interface Ad {
}
