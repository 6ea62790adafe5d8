package com.ibm.jsse2;

import java.util.Locale;

// Tracing set by the javax.net.debug system property: a list of options, or "all".
final class Debug {

    private Debug() {
    }

    // An instance when the property names the option, null when it is unset or empty or does not.
    static Debug getInstance(String option) {
        return isOn(option) ? new Debug() : null;
    }

    static boolean isOn(String option) {
        String args = System.getProperty("javax.net.debug");
        if (args == null || args.isEmpty()) {
            return false;
        }
        for (String named : args.toLowerCase(Locale.ENGLISH).split("[,:\\s]+")) {
            if (named.equals("all") || named.equals(option.toLowerCase(Locale.ENGLISH))) {
                return true;
            }
        }
        return false;
    }
}
