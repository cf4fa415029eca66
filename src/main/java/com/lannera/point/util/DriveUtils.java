/*
 * An empty utility class in the same package, with no members.
 */
package com.lannera.point.util;

public class DriveUtils {
}
