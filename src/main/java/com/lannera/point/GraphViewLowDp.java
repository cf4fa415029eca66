package com.lannera.point;

/**
 * The graph screen that low-density phones start by name; the same screen as GraphView.
 */
public class GraphViewLowDp extends GraphView {
}
