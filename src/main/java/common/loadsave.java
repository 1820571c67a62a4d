package common;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class loadsave {

    // Text of a class-path resource such as "/bilder/kanji_0.svg", or "" if it is missing.
    public String get_ressource(String path) {
        try (InputStream in = getClass().getResourceAsStream(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.out.println(path + " not found");
            return "";
        }
    }
}
