/* An event or stats configuration of the link; nothing reads a member yet. */
package com.mi.milink.sdk.protocol;

public class LinkConfig {
}
