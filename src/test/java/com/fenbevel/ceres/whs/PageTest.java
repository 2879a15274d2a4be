/*
 * Checks statically that index.html and the app's Java sources agree. Each native.x(...) call in
 * the page must name a @JavascriptInterface method of WebAppInterface with the same argument
 * count. Each Echo action the page uses must appear in an action.equals check in Echo.java, and
 * each function the Java sources call back by name must occur in the page. Plain JUnit reads the
 * files from paths relative to the working directory.
 */
package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertTrue;

import android.webkit.JavascriptInterface;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageTest {

    /**
     * The page calls only what the app offers (native methods with @JavascriptInterface and their
     * argument count, actions Echo handles) and defines every function the app calls back.
     */
    @Test
    public void pageAndAppAgreeOnTheirCalls() throws Exception {
        String page = read("src/main/assets/www/index.html");
        Set<String> offered = new HashSet<String>();
        for (Method m : WebAppInterface.class.getMethods()) {
            if (m.isAnnotationPresent(JavascriptInterface.class)) {
                // Keys are name/arity, such as addGateway/3, so overloads with different argument
                // counts are told apart.
                offered.add(m.getName() + "/" + m.getParameterTypes().length);
            }
        }
        Matcher call = Pattern.compile("native\\.(\\w+)\\(([^)]*)\\)").matcher(page);
        while (call.find()) {
            String args = call.group(2).trim();
            // Arity is the count of comma-separated parts: ("Office","GW-2","pw") gives 3, and
            // blank parentheses give 0.
            String name = call.group(1) + "/" + (args.length() == 0 ? 0 : args.split(",").length);
            assertTrue("native." + name, offered.contains(name));
        }
        Set<String> actions = find("action\\.equals\\(\"(\\w+)\"\\)", read("src/main/java/com/galvirex/plugin/Echo.java"));
        // Either alternative can match; find keeps whichever group captured.
        for (String action : find("Echo (\\w+)|echo\\('(\\w+)'", page)) {
            assertTrue("Echo " + action, actions.contains(action));
        }
        for (String callback : find("callJSFunction\\(\"(\\w+)\"|\"javascript:(\\w+)\\(", sources(new File("src/main/java")))) {
            // Word boundaries stop a callback name from matching inside a longer identifier.
            assertTrue(callback, Pattern.compile("\\b" + callback + "\\b").matcher(page).find());
        }
    }

    private static Set<String> find(String regex, String text) {
        Set<String> found = new HashSet<String>();
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) {
            // When the second alternative matched, group 1 is null, so the last group is taken
            // instead.
            found.add(m.group(1) != null ? m.group(1) : m.group(m.groupCount()));
        }
        return found;
    }

    private static String sources(File dir) throws Exception {
        StringBuilder all = new StringBuilder();
        for (File f : dir.listFiles()) {
            // Recurses into subdirectories and concatenates the text of every file.
            all.append(f.isDirectory() ? sources(f) : read(f.getPath()));
        }
        return all.toString();
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }
}
