/*
 * Capitalizes the first letter of each space-separated word after deleting newlines, so "hello
 * world" becomes "Hello World " with a trailing space; one-character words are uppercased whole.
 */
package com.zenmelor.app.helpers;

public class TextHelper {

    public static String capitalizeWord(String string){
        String[] strArray = string.replace("\n", "").split(" ");
        StringBuilder builder = new StringBuilder();
        for (String s : strArray) {
            String cap;
            if(s.length()>1){
                cap = s.substring(0, 1).toUpperCase() + s.substring(1);
            } else {
                cap = s.toUpperCase();
            }
            builder.append(cap + " ");
        }
        return builder.toString();
    }

}
