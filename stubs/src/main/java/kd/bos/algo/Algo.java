/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.algo;

/** A named computing environment that in-memory data sets are made in. */
public abstract class Algo {
    protected final String name;

    protected Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new kd.bos.algo.env.Environment(name);
    }

    public String getName() {
        return name;
    }
}
