package com.alvitra.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the external plotter stplotter.jar, which com.alvitra.tools.slang.STPlotterRunner starts as
 * "java -jar $STROOT/platform/lib/stplotter.jar" when a SLANG reply carries a PlotData. The runner writes the
 * PlotData as one line of JSON (dendrogramPlot, scatterPlotPredefined, scatterPlotGenerated, each with the
 * windowTitle and plotTitle of AbstractPlotData) to its standard input and prints each line this program
 * writes until "Plotter: displayed.."; "Plotter: exception:" followed by the message makes it fail.
 * <p>
 * In place of a window this writes each plot as text to standard output and as an SVG file to the folder
 * named by the environment variable STPLOTTER_OUT (default: the temporary folder). The plot classes name
 * their own fields, so a scatter plot is drawn from the points it holds (arrays of objects with two numbers,
 * arrays of number pairs, or two number arrays of equal length) and a dendrogram from its nested nodes.
 * By hand: java -jar stubs.jar [file.json] reads the first line of the file, else of standard input.
 */
public final class StPlotter {

    private static final String[] PLOTS = {"dendrogramPlot", "scatterPlotPredefined", "scatterPlotGenerated"};
    private static final String[] COLOURS = {"#1f77b4", "#d62728", "#2ca02c", "#ff7f0e", "#9467bd", "#8c564b"};
    private static final String SYMBOLS = "*o+x#@";
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    private static final int MARGIN = 60;

    private StPlotter() {
    }

    public static void main(String[] args) {
        try {
            BufferedReader reader = args.length > 0
                    ? Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)
                    : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null && line.trim().isEmpty()) {
                // skip blank lines before the plot data
            }
            if (line == null) {
                throw new IOException("No plot data received.");
            }
            plot(Json.parse(line));
            System.out.println("Plotter: displayed..");
            System.out.flush();
        } catch (Exception exception) {
            System.out.println("Plotter: exception:");
            System.out.println(exception.toString());
            System.out.flush();
            System.exit(1);
        }
    }

    @SuppressWarnings("unchecked")
    private static void plot(Object root) throws IOException {
        if (!(root instanceof Map)) {
            throw new IOException("Plot data is not a JSON object.");
        }
        Map<String, Object> data = (Map<String, Object>) root;
        // A root type name ({"PlotData":{...}}) is stepped over
        if (data.size() == 1 && !containsPlot(data) && data.values().iterator().next() instanceof Map) {
            data = (Map<String, Object>) data.values().iterator().next();
        }
        String out = System.getenv("STPLOTTER_OUT");
        Path folder = Paths.get(out != null ? out : System.getProperty("java.io.tmpdir"));
        Files.createDirectories(folder);
        int count = 0;
        for (String name : PLOTS) {
            if (!(data.get(name) instanceof Map)) {
                continue;
            }
            Map<String, Object> plot = (Map<String, Object>) data.get(name);
            String title = title(plot, name);
            System.out.println(title);
            String svg = name.equals("dendrogramPlot") ? dendrogram(plot, title) : scatter(plot, title);
            Path file = folder.resolve("plot-" + System.currentTimeMillis() + "-" + name + ".svg");
            Files.write(file, svg.getBytes(StandardCharsets.UTF_8));
            System.out.println("Plot written to " + file.toAbsolutePath());
            count++;
        }
        if (count == 0) {
            System.out.println("Plot data holds no plot.");
        }
    }

    private static boolean containsPlot(Map<String, Object> data) {
        for (String name : PLOTS) {
            if (data.containsKey(name)) {
                return true;
            }
        }
        return false;
    }

    private static String title(Map<String, Object> plot, String name) {
        Object window = plot.get("windowTitle");
        Object title = plot.get("plotTitle");
        String text = title instanceof String ? (String) title : name;
        return window instanceof String ? window + ": " + text : text;
    }

    // ---- scatter plot

    private static final class Series {
        final String name;
        final List<double[]> points = new ArrayList<>();

        Series(String name) {
            this.name = name;
        }
    }

    private static String scatter(Map<String, Object> plot, String title) {
        List<Series> series = new ArrayList<>();
        collect(plot, "points", series);
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (Series one : series) {
            for (double[] point : one.points) {
                minX = Math.min(minX, point[0]);
                maxX = Math.max(maxX, point[0]);
                minY = Math.min(minY, point[1]);
                maxY = Math.max(maxY, point[1]);
            }
        }
        if (series.isEmpty()) {
            System.out.println("  (no points)");
            return svg(title, "");
        }
        if (maxX == minX) {
            maxX = minX + 1;
        }
        if (maxY == minY) {
            maxY = minY + 1;
        }
        // text rendering: a grid of 60 x 20 characters, one symbol per series
        char[][] grid = new char[20][60];
        for (char[] row : grid) {
            Arrays.fill(row, ' ');
        }
        StringBuilder shapes = new StringBuilder();
        for (int s = 0; s < series.size(); s++) {
            Series one = series.get(s);
            char symbol = SYMBOLS.charAt(s % SYMBOLS.length());
            String colour = COLOURS[s % COLOURS.length];
            System.out.println("  " + symbol + " " + one.name + " (" + one.points.size() + " points)");
            for (double[] point : one.points) {
                double fx = (point[0] - minX) / (maxX - minX);
                double fy = (point[1] - minY) / (maxY - minY);
                grid[19 - (int) Math.round(fy * 19)][(int) Math.round(fx * 59)] = symbol;
                shapes.append(String.format(Locale.ROOT, "<circle cx=\"%.1f\" cy=\"%.1f\" r=\"3\" fill=\"%s\"/>%n",
                        MARGIN + fx * (WIDTH - 2 * MARGIN), HEIGHT - MARGIN - fy * (HEIGHT - 2 * MARGIN), colour));
            }
            shapes.append(String.format(Locale.ROOT, "<text x=\"%d\" y=\"%d\" fill=\"%s\">%s</text>%n",
                    WIDTH - MARGIN + 5, MARGIN + 15 * s, colour, xml(one.name)));
        }
        System.out.println(String.format(Locale.ROOT, "  y %g .. %g", minY, maxY));
        for (char[] row : grid) {
            System.out.println("  |" + new String(row));
        }
        System.out.println("  +" + "-".repeat(60));
        System.out.println(String.format(Locale.ROOT, "  x %g .. %g", minX, maxX));
        shapes.append(String.format(Locale.ROOT, "<line x1=\"%d\" y1=\"%d\" x2=\"%d\" y2=\"%d\" stroke=\"black\"/>%n",
                MARGIN, HEIGHT - MARGIN, WIDTH - MARGIN, HEIGHT - MARGIN));
        shapes.append(String.format(Locale.ROOT, "<line x1=\"%d\" y1=\"%d\" x2=\"%d\" y2=\"%d\" stroke=\"black\"/>%n",
                MARGIN, MARGIN, MARGIN, HEIGHT - MARGIN));
        shapes.append(String.format(Locale.ROOT, "<text x=\"%d\" y=\"%d\">%g .. %g</text>%n", MARGIN, HEIGHT - MARGIN + 20, minX, maxX));
        shapes.append(String.format(Locale.ROOT, "<text x=\"5\" y=\"%d\">%g</text><text x=\"5\" y=\"%d\">%g</text>%n",
                MARGIN, maxY, HEIGHT - MARGIN, minY));
        return svg(title, shapes.toString());
    }

    /** Find the point series held anywhere in the value */
    @SuppressWarnings("unchecked")
    private static void collect(Object value, String name, List<Series> series) {
        if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            Series points = new Series(name);
            for (Object element : list) {
                double[] point = point(element);
                if (point == null) {
                    points = null;
                    break;
                }
                points.points.add(point);
            }
            if (points != null && !points.points.isEmpty()) {
                series.add(points);
                return;
            }
            for (int i = 0; i < list.size(); i++) {
                collect(list.get(i), name + "[" + i + "]", series);
            }
        } else if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            List<String> numberArrays = new ArrayList<>();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (numbers(entry.getValue()) != null) {
                    numberArrays.add(entry.getKey());
                }
            }
            String xName = numberArrays.contains("x") ? "x" : numberArrays.isEmpty() ? null : numberArrays.get(0);
            String yName = numberArrays.contains("y") ? "y" : null;
            for (int i = 0; yName == null && i < numberArrays.size(); i++) {
                yName = numberArrays.get(i).equals(xName) ? null : numberArrays.get(i);
            }
            if (xName != null && yName != null) {
                List<Double> xs = numbers(map.get(xName));
                List<Double> ys = numbers(map.get(yName));
                if (xs.size() == ys.size()) {
                    Series points = new Series(name);
                    for (int i = 0; i < xs.size(); i++) {
                        points.points.add(new double[] {xs.get(i), ys.get(i)});
                    }
                    series.add(points);
                }
            }
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (!numberArrays.contains(entry.getKey())) {
                    collect(entry.getValue(), entry.getKey(), series);
                }
            }
        }
    }

    /** A point is an array of at least two numbers, or an object with at least two number fields (x and y first) */
    @SuppressWarnings("unchecked")
    private static double[] point(Object element) {
        List<Double> list = numbers(element);
        if (list != null) {
            return list.size() >= 2 ? new double[] {list.get(0), list.get(1)} : null;
        }
        if (!(element instanceof Map)) {
            return null;
        }
        Map<String, Object> map = (Map<String, Object>) element;
        if (map.get("x") instanceof Double && map.get("y") instanceof Double) {
            return new double[] {(Double) map.get("x"), (Double) map.get("y")};
        }
        List<Double> values = new ArrayList<>();
        for (Object field : map.values()) {
            if (field instanceof Double) {
                values.add((Double) field);
            }
        }
        return values.size() >= 2 ? new double[] {values.get(0), values.get(1)} : null;
    }

    @SuppressWarnings("unchecked")
    private static List<Double> numbers(Object value) {
        if (!(value instanceof List) || ((List<Object>) value).isEmpty()) {
            return null;
        }
        List<Double> numbers = new ArrayList<>();
        for (Object element : (List<Object>) value) {
            if (!(element instanceof Double)) {
                return null;
            }
            numbers.add((Double) element);
        }
        return numbers;
    }

    // ---- dendrogram

    private static final class Node {
        String label;
        Double height;
        final List<Node> children = new ArrayList<>();
        double x;
        double y;
    }

    private static String dendrogram(Map<String, Object> plot, String title) {
        Node root = node(plot, "root");
        root.label = "";
        // a plot that only wraps the tree steps aside for it
        while (root.height == null && root.children.size() == 1) {
            root = root.children.get(0);
        }
        List<Node> leaves = new ArrayList<>();
        int depth = layout(root, 0, leaves);
        double top = root.height != null ? root.height : 0;
        boolean byHeight = top > 0 && heights(root);
        StringBuilder shapes = new StringBuilder();
        place(root, leaves.size(), depth, byHeight ? top : 0);
        print(root, "  ");
        draw(root, shapes);
        return svg(title, shapes.toString());
    }

    /** A node is an object; its children are the objects it holds, alone or in arrays */
    @SuppressWarnings("unchecked")
    private static Node node(Map<String, Object> map, String name) {
        Node node = new Node();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            String key = entry.getKey();
            if (value instanceof Map) {
                node.children.add(node((Map<String, Object>) value, key));
            } else if (value instanceof List) {
                for (Object element : (List<Object>) value) {
                    if (element instanceof Map) {
                        node.children.add(node((Map<String, Object>) element, key));
                    }
                }
            } else if (value instanceof String && node.label == null && !key.endsWith("Title")) {
                node.label = (String) value;
            } else if (value instanceof Double && (node.height == null
                    || key.toLowerCase(Locale.ROOT).matches(".*(height|dist|level|similarity).*"))) {
                node.height = (Double) value;
            }
        }
        if (node.label == null) {
            node.label = name;
        }
        return node;
    }

    private static int layout(Node node, int depth, List<Node> leaves) {
        if (node.children.isEmpty()) {
            node.x = leaves.size();
            leaves.add(node);
            return depth;
        }
        int deepest = depth;
        double sum = 0;
        for (Node child : node.children) {
            deepest = Math.max(deepest, layout(child, depth + 1, leaves));
            sum += child.x;
        }
        node.x = sum / node.children.size();
        node.y = depth;
        return deepest;
    }

    /** True when every inner node has a height */
    private static boolean heights(Node node) {
        if (node.children.isEmpty()) {
            return true;
        }
        if (node.height == null) {
            return false;
        }
        for (Node child : node.children) {
            if (!heights(child)) {
                return false;
            }
        }
        return true;
    }

    /** Scale to the drawing: leaves along the bottom, the root on top, by height when all inner nodes have one */
    private static void place(Node node, int leafCount, int depth, double top) {
        double fy;
        if (node.children.isEmpty()) {
            fy = 0;
        } else if (top > 0) {
            fy = node.height / top;
        } else {
            fy = 1 - node.y / Math.max(1, depth);
        }
        node.x = MARGIN + (leafCount > 1 ? node.x / (leafCount - 1) : 0.5) * (WIDTH - 2 * MARGIN);
        node.y = HEIGHT - MARGIN - fy * (HEIGHT - 2 * MARGIN);
        for (Node child : node.children) {
            place(child, leafCount, depth, top);
        }
    }

    private static void print(Node node, String indent) {
        if (!node.label.isEmpty() || node.height != null) {
            System.out.println(indent + node.label + (node.height != null && !node.children.isEmpty()
                    ? String.format(Locale.ROOT, " [%g]", node.height) : ""));
            indent = indent + "  ";
        }
        for (Node child : node.children) {
            print(child, indent);
        }
    }

    private static void draw(Node node, StringBuilder shapes) {
        if (node.children.isEmpty()) {
            shapes.append(String.format(Locale.ROOT,
                    "<text x=\"%.1f\" y=\"%.1f\" transform=\"rotate(60 %.1f %.1f)\" font-size=\"11\">%s</text>%n",
                    node.x, node.y + 12, node.x, node.y + 12, xml(node.label)));
            return;
        }
        for (Node child : node.children) {
            shapes.append(String.format(Locale.ROOT,
                    "<polyline points=\"%.1f,%.1f %.1f,%.1f %.1f,%.1f\" fill=\"none\" stroke=\"%s\"/>%n",
                    node.x, node.y, child.x, node.y, child.x, child.y, COLOURS[0]));
            draw(child, shapes);
        }
    }

    // ---- SVG

    private static String svg(String title, String shapes) {
        return String.format(Locale.ROOT, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>%n"
                + "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%d\" height=\"%d\" font-family=\"sans-serif\" font-size=\"12\">%n"
                + "<rect width=\"100%%\" height=\"100%%\" fill=\"white\"/>%n"
                + "<text x=\"%d\" y=\"30\" text-anchor=\"middle\" font-size=\"16\">%s</text>%n%s</svg>%n",
                WIDTH, HEIGHT, WIDTH / 2, xml(title), shapes);
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
