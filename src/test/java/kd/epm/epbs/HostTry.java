package kd.epm.epbs;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import host.Runner;
import host.Session;

/**
 * Runs runner steps against a fresh host stand-in loaded with base.json; each step gives what reached
 * the browser.
 */
public abstract class HostTry {
    protected Runner runner;

    @BeforeEach
    void startHost() {
        Session.reset();
        runner = new Runner(Path.of("src/test/resources"));
        run("data base.json");
    }

    /** Runs the steps and gives all they sent to the browser, one string. */
    protected String run(String... steps) {
        List<String> out = new ArrayList<>();
        for (String s : steps) {
            out.addAll(runner.step(s));
        }
        return String.join("\n", out);
    }
}
