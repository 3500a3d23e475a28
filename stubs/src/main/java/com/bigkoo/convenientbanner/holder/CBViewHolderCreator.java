/* Stand-in for bigkoo's ConvenientBanner 2.0 (com.bigkoo.convenientbanner), written from this
 * app's calls: CBViewHolderCreator makes one Holder per banner page (createHolder()). */
package com.bigkoo.convenientbanner.holder;

public interface CBViewHolderCreator<Holder> {
    Holder createHolder();
}
