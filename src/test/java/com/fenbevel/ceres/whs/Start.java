package com.fenbevel.ceres.whs;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: runs the app under Robolectric (the host) from its launcher and takes, one per line
 * on standard input, the calls the page would make: native.method(args), Echo action arg, and
 * back, menu N, button N (dialog button), draw 0125 (a pattern on the lock view), home (leave the
 * app and come back), wait ms, wifi ssid... (the access points the phone's Wi-Fi finds),
 * type/click/select/show id (a view of the newest dialog or the top screen). Each answer and what
 * follows is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Page.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(new Runnable() {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                    String line;
                    while ((line = in.readLine()) != null) {
                        lines.put(line);
                    }
                } catch (Exception e) {
                    // end of input
                }
                lines.add("\u0004");
            }
        });
        reader.setDaemon(true);
        reader.start();
        Host host = new Host(System.out).start();
        for (;;) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) {
                host.idle(50);
            } else if (line.equals("\u0004")) {
                break;
            } else if (line.trim().length() > 0) {
                host.say("> " + line.trim());
                host.call(line);
            }
        }
        host.idle(1000);
    }
}
