package org.calbenex.nowhere.tweet2gif;

public class Tools {

    /**
     * Compares dotted versions and returns -1, 0 or 1. Either string with fewer than two parts
     * gives 0. Examples: "3.4.3" vs "3.10" compares 4 with 10, giving -1; "3.4" vs "3.4.1" gives
     * -1 by length. A differing non-numeric part throws NumberFormatException.
     */
    public static int versionCompare(String str1, String str2) {
        String[] vals1 = str1.split("\\.");
        String[] vals2 = str2.split("\\.");

        if (vals1.length < 2 || vals2.length < 2) {
            return 0;
        }

        int i = 0;
        /* set index to first non-equal ordinal or length of shortest version string */
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
            i++;
        }

        // compare first non-equal ordinal number
        if (i < vals1.length && i < vals2.length) {
            int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
            return Integer.signum(diff);
        }
        else { /* the strings are equal or one string is a prefix of the other; the longer one is newer */
            return Integer.signum(vals1.length - vals2.length);
        }
    }

    public static String capitalize(String str) {
        // Null or empty returns "", never null.
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }
}
