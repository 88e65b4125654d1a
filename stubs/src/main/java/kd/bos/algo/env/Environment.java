/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.algo.env;

import kd.bos.algo.Algo;

/** The environment a data set is made in (here nothing more than its name). */
public class Environment extends Algo {
    public Environment(String name) {
        super(name);
    }
}
