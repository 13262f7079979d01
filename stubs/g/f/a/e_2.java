/*
 * Stand-in for the callback context of the page's bridge, which the bridge hands to
 * RequestTask.execute: it carries each result back to the page.
 */
package g.f.a;

public interface e_2 {
    /**
     * @param keepCallback true while more results follow, false for the last one
     */
    void sendResult(int status, String message, boolean keepCallback);
}
