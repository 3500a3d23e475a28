/* Stand-in for Fresco's DraweeController (com.facebook.drawee.interfaces): this app only hands
 * null to SimpleDraweeView.setController, to clear a row's picture, so it has no members. */
package com.facebook.drawee.interfaces;

public interface DraweeController {
}
