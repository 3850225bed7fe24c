/* The link's network statistics; nothing reads a member yet. */
package com.mi.milink.sdk.protocol;

public class LinkStats {
}
