// Replacement for FunDapter's ChildExtractor: gives the children of one group item.
package com.fennolio.fundapter.extractors;

public interface ChildExtractor<G, C> {
    C extractChild(G group, int childPosition);

    int getChildrenCount(G group);
}
