/*
 * Receives the result of building a dynamic link: the link text, or a bare failure notice.
 */
package com.zenmelor.app.helpers;

public interface DynamicLinkSubscriber {
    void onDynamicLinkSuccess(String dynamicLink);
    void onDynamicLinkError();
}
