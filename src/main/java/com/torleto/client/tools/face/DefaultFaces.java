package com.torleto.client.tools.face;

import java.util.List;

/**
 * The built-in faces of default group 0. A face is written "[code]" in text, where the code is two
 * base-36 characters; its picture is assets/emoji/{code}.png.
 */
public class DefaultFaces {
    static final String[] CODES = {
            "01", "02", "03", "04", "05", "06", "07", "08", "09", "0A",
            "0B", "0C", "0D", "0E", "0F", "0G", "0H", "0I", "0J", "0K"
    };

    public static void addNames(List<String> names) {
        for (String code : CODES) {
            names.add(code);
        }
    }
}
