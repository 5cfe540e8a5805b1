// Stand-in for authlib-injector (the -javaagent jar the launcher adds for Ely.by accounts): a valid agent whose
// premain does nothing.
package moe.yushi.authlibinjector;

import java.lang.instrument.Instrumentation;

public class Premain {
    public static void premain(String arg, Instrumentation instrumentation) {
    }
}
