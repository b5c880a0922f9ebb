// Stand-in for Crosswalk's XWalkJavascriptResult: the answer to a page's dialog.
package org.xwalk.core;

public interface XWalkJavascriptResult {
    void confirm();

    void cancel();
}
