package engine;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The car that the engine stand-in talks to, read from a small text file named by the system
 * property engine.car (default stubs/engine/car.txt). Each line is a kind and its fields,
 * separated by '|'; '#' starts a comment line. Each part of the engine reads the kinds it serves.
 */
public final class Car {
    private final List<String[]> lines = new ArrayList<>();

    static Car load() {
        Car car = new Car();
        String path = System.getProperty("engine.car", "stubs/engine/car.txt");
        try {
            for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#"))
                    car.lines.add(line.split("\\|", -1));
            }
        } catch (IOException e) {
            throw new IllegalStateException("car file " + path, e);
        }
        return car;
    }

    /** Every line of this kind, fields after the kind, in file order. */
    public List<String[]> all(String kind) {
        List<String[]> res = new ArrayList<>();
        for (String[] l : lines)
            if (l[0].equals(kind))
                res.add(java.util.Arrays.copyOfRange(l, 1, l.length));
        return res;
    }

    /** The first line of this kind, fields after the kind, or null. */
    public String[] first(String kind) {
        List<String[]> res = all(kind);
        return res.isEmpty() ? null : res.get(0);
    }
}
