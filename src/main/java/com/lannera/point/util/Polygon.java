/*
 * Declares an empty subclass of BaseFragment that adds no fields or methods of its own.
 */
package com.lannera.point.util;

import com.lannera.point.BaseFragment;

public class Polygon extends BaseFragment {
}
