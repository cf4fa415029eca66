// Stand-in for GraphView 3.x (the served 4.x lacks it): only its data point GraphViewData.
package com.jjoe64.graphview;

public class GraphView {

    public static class GraphViewData {

        private final double x;
        private final double y;

        public GraphViewData(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }
    }
}
